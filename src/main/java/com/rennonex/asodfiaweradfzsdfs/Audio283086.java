/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, shuffle and repeat requests to a bound AudioService, mostly as
 * intents passed to startService. Loading goes through Audio283086_PlaylistManager, a service
 * whose results come back as broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver
 * copies the player's state into the seek bar, time labels, title and play/pause buttons. Repeat
 * and shuffle modes are stored in a named SharedPreferences file and pushed to both the local
 * playlist and the service's playlist. Most player actions reach the service only when
 * isPlayingThisPlaylist finds the service holding a matching playlist; otherwise they move only
 * the local list. Context menu actions set ringtones through a write-settings then storage
 * permission chain, open track info dialogs and manage cached downloads.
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
 * The activity is its own click, item-click and item-context-menu listener for the control buttons
 * and the PlaylistAdapter. Its fields are shared by lifecycle callbacks, ServiceConnection
 * callbacks and receivers registered with registerReceiver(receiver, filter), and all of these run
 * on the main thread; only CacheSyncTask.doInBackground runs elsewhere.
 */
public class Audio283086 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One static checker is shared by every instance; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;

    /**
     * The item whose track info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), saved as "GettingTrackInfo" so that a recreated
     * activity knows a lookup was under way, and cleared when the lookup finishes, fails or is
     * cancelled, and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * The lookup that is running now. The progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo and prepareTrackInfoDialog drop it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URL equals this value skips the metadata fetch and gets empty metadata
     * (see isDifferentFromLastBad). It is saved under the key "LastBad7Html". Because it is
     * volatile, a value written on another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is open. OK and cancel clear it. It is saved so that
     * onCreate can tell a restart during the dialog and skip the one-day max age when loading.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next onServiceConnected or refreshList starts track 0 and then clears it.
     * onCreate always resets it to false.
     */
    private boolean refreshPending;
    /**
     * Remembers a request for the refresh spinner made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between
     * loading through the playlist manager and building from resources, and it decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * The empty body means whatever AndromoActivity does for this hint is not invoked here.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * The list shown and played. It is null until it is built or loaded, so nearly every use
     * checks it first. onServiceConnected may replace it with the service's own instance, and
     * PlaylistManagerReceiver replaces it with the manager's result.
     */
    private Playlist playlist;

    /**
     * The named preferences file is the source of truth: setRepeatMode writes "REPEAT_MODE" there,
     * and the default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String existingMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(existingMode);
        }

        // Enum.valueOf either returns a constant or throws IllegalArgumentException for an unknown
        // name, so this fallback chain runs only when prefs is null.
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

    /**
     * Same scheme as getRepeatMode, reading "PLAYLIST_MODE", which setShuffleMode writes; the
     * default is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String existingMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(existingMode);
        }

        // Reached only when prefs is null, for the same valueOf reason as in getRepeatMode.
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
     * onStart replaces this with the value from PodcastPreferences.
     */
    private PlayerType playerType =
            PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and reapplied in onCreate,
     * and AudioServiceReceiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Ends in setRingtoneFromItem at once when storage permission is already granted, or later
     * through onRequestPermissionsResult. The code and position are stored first because the
     * asynchronous paths (rationale dialog, system prompt) get them back only from these fields.
     */
    private void checkStoragePermission(int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale should be shown, a confirm dialog comes first; only its OK button
            // asks the system, and it reuses pendingRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Cancel, any other button and the cancel listener all reset
                                    // both pending fields to -1, so a later permission result does
                                    // not act on a stale position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio283086.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {
                // No rationale needed, so the system prompt opens at once; its answer arrives in
                // onRequestPermissionsResult with this requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already held: the request code picks the tone type, for example
            // PERMISSION_REQUEST_ALARM (3) gives RingtoneManager.TYPE_ALARM. Any other code does
            // nothing here.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action ran synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Bound in onStart and playTrackAt and unbound in onStop. When it connects, it makes the
     * activity and the service agree on the playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast assumes the service's onBind returns a ServiceBinder; its serviceReference
            // is read to reach the AudioService.
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // updateSeekBar needs audioService, so the controls are refreshed only after it is
            // assigned.
            updateSeekBar();

            AudioService.PlaybackState playbackState = audioService.getState();
            // A paused player starts the time label blinking, as AudioServiceReceiver does for a
            // Paused broadcast.
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Three cases. If the service has no tracks, it takes this playlist without autoplay.
            // If it holds a matching list, the activity adopts the service's instance so both
            // share one index and state, and the adapter is pointed at it. A different list is
            // left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A play deferred until the service was available happens now, once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from preferences because the service's modes may differ
            // from what onCreate drew.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps a reference to the cache service and switches it to this screen's cache
     * file, "Audio283086_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio283086_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // cacheSession is dropped along with the connection.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindStarted stops
     * a second bindService call while a first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindStarted = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the
     * handling in onContextItemSelected; they all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blink tick, so the label alternates between visible and invisible.
     */
    private boolean currentTimeVisible = false;
    /**
     * Each tick toggles the current time label. It is started while paused and stopped on
     * Preparing, Playing, Stopped and onDestroy, with each stop except onDestroy also making the
     * label visible again.
     */
    private BlinkController progressBlinker = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (currentTimeVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        currentTimeVisible = !currentTimeVisible;
                    }
                }
            });

    /**
     * Created when the activity is constructed, on the main thread. It is used to post dialog
     * changes out of dialog and listener callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms only while isPlaying is true, so the chain ends on pause or
     * stop and restarts when updateSeekBar runs during playback. It also ends if the service or
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is still given -1 and the
                    // label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Group ids for the context menu; the item id carries the playlist position. They share one
     * switch with MENU_TRACK_INFO_ID and the ids declared at the end, so group ids must stay
     * distinct.
     */
    static final int MENU_SET_RINGTONE = 1;
    static final int MENU_SET_NOTIFICATION = 2;
    static final int MENU_SET_ALARM = 3;
    static final int MENU_SHARE = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Request codes for the storage prompt, also kept in pendingRequestCode. Their values equal
     * the MENU_SET_* group ids, but the two sets are never compared with each other.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Looked up lazily. onStop clears seekBar and trackTitleView so the next use looks them up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * -1 means not chosen yet; onCreate replaces it with DisplayNames.getDefaultId, and sharing
     * uses it for the app name in its fallback text.
     */
    int appId = -1;
    private int toolbarColor;

    /**
     * Cached buttons; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton, pauseButton;

    /**
     * -1 means nothing pending. They carry the tone request across the system permission prompt or
     * the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The inflated track info layout. It is null until DIALOG_TRACK_INFO is created and is read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved on rotation and reapplied in
     * onPrepareDialog; a fresh result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog. showTrackInfo fills them, and they are saved and restored with
     * the instance state; a null or empty value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity candidates come from the string array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio283086_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before any findViewById for the buttons,
        // and the playlist is loaded or built only after the RecyclerView and layout manager
        // exist, because refreshList uses both.
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio283086_activity_title);

        // The music controls are inflated into the stub's place. NO_ID lets the inflated root keep
        // the id from its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every button is optional in the layout and gets this activity as its listener only if it
        // is found.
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

        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size; the
        // linear layout manager is also kept for savePlaylistState and refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = DisplayNames.getDefaultId(this);
        }

        // true when track info was showing or being fetched before the restart
        boolean restoringTrackInfo;
        // The keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrack != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the saved title back on the track title view before any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // Three cases. If the manager is idle and the list is expandable, a load is requested. If
        // the list is not expandable, it is built from resources now. If the manager is already
        // loading or expanding, no new request is made and its broadcast will deliver the result.
        if (!Audio283086_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283086_track_types,
                    R.array.Audio283086_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 (24 × 60 × 60 × 1000, a day in milliseconds) on a normal
                // start, and 0 when track info was showing or being fetched.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else {
                // Built synchronously from the four parallel resource arrays, then shown at once
                // through refreshList with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio283086/playlist_768836_703316_283086";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio283086_track_files,
                        R.array.Audio283086_track_titles,
                        R.array.Audio283086_track_descriptions,
                        R.array.Audio283086_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after a restart, playlistExpandable and
            // needRefreshAction were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283086_track_types,
                        R.array.Audio283086_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion is running, so the spinner is shown (or deferred until the menu
            // exists).
            if (Audio283086_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.attach(this, contentAdLayout);

        // The display rotation at creation is recorded in lastRotation.
        Display display =
                (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no override colour, so colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dlg = (new AlertDialog.Builder(this)).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog in either way clears the flag, so the dialog
                                // is not treated as showing when the state is saved.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate spinner shown while a track info lookup runs.
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);

                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog builds a fresh one. Without a task, cancelling only closes
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dlg = pdlg;
                break;
            }

            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Content is written only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (heading, divider line and text) is shown only when its string is
                // non-empty. For example, showTrackInfo sets artist, album and year to "", so a
                // stream's dialog shows only the title, stream status and description.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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

                // The saved scroll offset is applied only inside the description branch; a dialog
                // with no description keeps its default scroll position.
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending track is read once into a final local.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams are fetched by MetadataFetchTask unless the URL matches
                // lastBadHtml, in which case empty metadata is shown at once. Stored tracks go to
                // AssetTrackInfoTask when they are assets and to RemoteInfoTask otherwise.
                if (track.type.isLive()) {
                    if (isDifferentFromLastBad(track.uri)) {
                        pendingTrack = track;
                        MetadataFetchTask.Listener listener = new Audio283086MetadataListener(this, track);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        // The task gets the stream URL; its listener reports back to the activity.
                        fetchTask.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    // One listener is shared by both stored-track lookups; only the task that
                    // feeds it differs.
                    TrackInfoListener listener = new Audio283086TrackInfoListener(this, track);

                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = track.uri;
                            // A non-empty folder is prefixed to the file name, so folder "f" and
                            // file "a.mp3" open asset "f/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing, which leads to
                            // the basic-info fallback below.
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // Both fields are cleared so a later save or cancel does not refer to
                            // a task that never started.
                            trackInfoTask = null;
                            pendingTrack = null;
                            // The fallback goes through the handler, so the dialogs change only
                            // after onPrepareDialog has returned.
                            if (handler != null) {
                                handler.post(new Audio283086BasicTrackInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                        trackInfoTask = urlTask;
                        // Items that are not assets are looked up by their URI.
                        urlTask.execute(track.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio283086TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * The same listener handles both buttons, so callers switch on which. cancelListener covers
     * back or an outside tap, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Builds a share line for an item. Title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A remote item then gets " " plus its URI. With no title, the URI alone is
     * used, or "" if the URI is empty too. The text is finally put into the listening_to format
     * string.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String tname = item.artist;
                boolean haveTname = tname != null && tname.length() > 0;

                String albumName = item.album;
                boolean haveAlbumName = albumName != null && albumName.length() > 0;

                String year = item.year;
                boolean haveYear = year != null && year.length() > 0;

                text = title;
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and the present ones are joined with ", ".
                if (haveTname || haveAlbumName || haveYear) {
                    text += " (";
                    if (haveTname) {
                        text += tname;
                        if (haveAlbumName) {
                            text += ", " + albumName;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbumName) {
                        text += albumName;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items also carry their URI so the share text contains a link to the
                // track.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // No title: the URI stands in; an empty or null URI leaves the text empty.
                text = "";
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    text = item.uri;
                }
            }
        }
        else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * -1 means no override, so an override value equal to -1 also falls back to the toolbar theme.
     * When the theme attribute is missing, activeColor keeps its previous value.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            activeColor = overrideColor;
        }

        // inactiveColor defaults to activeColor and is replaced by a secondary colour from the
        // toolbar theme when that theme exists.
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor =
                    ThemeUtils.getSecondaryColor(
                            ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Transport buttons and both time labels use the active colour.
        ImageView ivw = (ImageView) findViewById(R.id.play);
        if (ivw != null) {
            ivw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ivw = (ImageView) findViewById(R.id.pause);
        if (ivw != null) {
            ivw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvw = (TextView) findViewById(R.id.track_title);
        if (tvw != null) {
            tvw.setTextColor(activeColor);
        }

        tvw = (TextView) findViewById(R.id.time_current);
        if (tvw != null) {
            tvw.setTextColor(activeColor);
        }

        ivw = (ImageView) findViewById(R.id.prev);
        if (ivw != null) {
            ivw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ivw = (ImageView) findViewById(R.id.next);
        if (ivw != null) {
            ivw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start inactive; updateShuffleIndicator and updateRepeatIndicator
        // recolour them for the current modes.
        ivw = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivw != null) {
            ivw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ivw = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivw != null) {
            ivw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tvw = (TextView) findViewById(R.id.time_total);
        if (tvw != null) {
            tvw.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from audio_list_options_menu and keeps only the share and
        // refresh items that apply.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, share sits in the toolbar as an icon; otherwise the item is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is needed. A spinner request made
        // before the menu existed (startProgressWhenReady) is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The super overload receives the inflater and false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off"; every other mode checks "on".
                MenuItem subMenuItem = subMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatMenuItemId;
                // An unexpected repeat mode falls back to checking "off".
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(repeatMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Repeat items count as handled only when a playlist exists; otherwise super gets
            // them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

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

            case R.id.refresh: {
                // The scroll position and playback state are saved before the expansion, which
                // replaces the list.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                // The stop request goes to whatever class the bound service is, through its own
                // stop action.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            }

            case R.id.share: {
                // Share text is built from the best source available: the service's now-playing
                // text if it is prepared, else this playlist's current item, else the app name.
                String msg = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote current item adds its URI, separated by a space when text precedes
                    // it.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    msg = formatTrackText(currentTrack);
                }

                // With nothing else to say, the message names the app instead.
                if (msg.length() == 0) {
                    String programName = DisplayNames.getName(this, appId);
                    msg = getString(R.string.listening_to, programName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context menu items carry their action in the group id and the playlist position in the item
     * id (see onCreateItemContextMenu). An item id of -1 goes to super. A group not listed here returns
     * super's answer directly; every listed group counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the playlist position set in onCreateItemContextMenu.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_SET_RINGTONE: {
                    // Tone actions check write-settings first and storage second; each path ends
                    // in setRingtoneFromItem if the user grants both.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                        else {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                }

                case MENU_SET_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                        else {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                case MENU_SET_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_ALARM, index);
                        }
                        else {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                }

                case MENU_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        // Missing playlist or item gives an error toast and no intent.
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String msg = formatTrackText(item1);
                                if (msg.length() == 0) {
                                    String programName = DisplayNames.getName(this, appId);
                                    msg = getString(R.string.listening_to, programName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case MENU_TRACK_INFO_ID: {
                    // Setting pendingTrack before showDialog is required, since onPrepareDialog
                    // reads it to start the lookup.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            pendingTrack = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case MENU_DOWNLOAD_AND_PLAY_ID: {
                    Intent intent;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            // Live streams and items that cannot be downloaded are ignored. A
                            // bound cache service is called directly; otherwise the cache service
                            // is started with a DOWNLOAD intent carrying the URI and autoplay
                            // true.
                            if (item2.isDownloadable() && !item2.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true);
                                }
                                else {
                                    intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                }

                case MENU_DOWNLOAD_ID: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            // Same as download-and-play, but autoplay is false in both the direct
                            // call and the intent.
                            if (item2.isDownloadable() && !item2.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case MENU_CANCEL_DOWNLOAD_ID: {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }

                case MENU_PLAY_ID: {
                    // Both play entries start the track at this position the same way as a tap on
                    // the row.
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_PLAY_CACHED_ID: {
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_PAUSE_ID: {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current index; otherwise the service is left alone.
                    boolean playingThisPlaylist = false;

                    if (audioService != null && playlist != null) {
                        playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingThisPlaylist) {
                            playingThisPlaylist = playlist.isCurrentIndex(index);
                        }
                    }
                    if (playingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_STOP_ID: {
                    boolean playingThisPlaylist = false;

                    if (audioService != null && playlist != null) {
                        playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingThisPlaylist) {
                            playingThisPlaylist = playlist.isCurrentIndex(index);
                        }
                    }
                    if (playingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_RESET_PROGRESS_ID: {
                    // If the row is the playing track, the player seeks to 0; stored progress for
                    // the row's URI is reset whenever the cache service is bound. The list is
                    // redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean cacheModified = false;

                        boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingThisPlaylist) {
                            playingThisPlaylist = playlist.isCurrentIndex(index);
                        }

                        if (playingThisPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(index), 0);
                            }

                            cacheModified = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(index), 0);

                                cacheModified = true;
                            }
                        }

                        if (cacheModified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case MENU_DELETE_ID: {
                    // Deletion uses the bound cache service or, when unbound, starts it with a
                    // DELETE intent for the URI.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.uri);
                            }
                            else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups return super's answer at once and skip the handled flag
                    // below.
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist and starts at its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only when audioService is non-null, so the service
                // calls in this branch are reached only with a service.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // Without the service, only the highlighted row moves; nothing is played.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (repeatMode) {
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The index is set on the playlist before the adapter is read, so the highlighted row and the
     * played row agree.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter; with no adapter, no item, or no service, nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view makes updateSeekBar set the title from the service's
            // now-playing text, because it does that only when trackTitleView is null.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind; onServiceConnected then
            // calls updateSeekBar.
            if (!serviceBound) {
                bindStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. With lastBadHtml null, "x" gives
     * true; a null URL gives false, so it is treated like the bad one.
     */
    private boolean isDifferentFromLastBad(String nextUrl) {
        return (nextUrl != null && !nextUrl.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty URL and a file at the service's path for
     * it.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type but
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * The task fields are cleared at once, so a cancel or save after this point does not touch a
     * finished lookup. The dialog changes are posted to the handler and run after the current
     * callback returns.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // StreamMetadata.empty() is compared by identity, so only that exact
                            // instance counts as empty.
                            if (metadata != null && metadata != StreamMetadata.empty()) {
                                String breakString = System.getProperty("line.separator");

                                // Title "Radio" with song "Tune" gives "Radio", two line
                                // separators, then "Tune"; an empty song title leaves just
                                // "Radio".
                                if (metadata.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + breakString + breakString + metadata.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = item.title;
                                }

                                String status = "";
                                // Any non-zero online value shows the online status text.
                                if (metadata.online != 0) {
                                    status = getString(R.string.metadata_status_online);
                                }
                                else {
                                    status = getString(R.string.metadata_status_offline);
                                }

                                // Five lines joined with the system line separator: status,
                                // current and unique listeners, peak, max and bitrate.
                                trackInfoShoutcast =
                                        status + breakString +
                                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                                        metadata.uniqueListeners) + breakString +
                                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + breakString +
                                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + breakString +
                                                getString(R.string.metadata_bitrate, metadata.bitrate);
                            }
                            else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Streams have no artist, album or year here; the empty strings hide
                            // those sections in onPrepareDialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            // The flag must be set before showDialog, because onPrepareDialog
                            // fills the view only when it is true.
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isDifferentFromLastBad(item.uri);
                        }
                    });
        }
    }

    /**
     * Readies the info dialog for a lookup's result: the finished fetch and its pending track are
     * dropped, so a later save does not restart it, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist; in every other case play
        // shows. Exactly one of the two buttons is visible.
        boolean isMatchingPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isMatchingPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isMatchingPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and preferences, in that
     * order. commit writes synchronously, so a getRepeatMode call right after sees the new value.
     * A null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows the write_settings_permission_request dialog; OK opens the system screen for this
     * package, and onActivityResult continues the chain. Cancel, other buttons and dismissal clear
     * the pending fields.
     */
    private void checkWriteSettingsPermission(int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the button with the active colour; SEQUENTIAL and any other mode reset the
        // drawable and use the inactive colour.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored. The Toast is created once with empty text and
        // reused.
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

    /**
     * The local list is shuffled when SHUFFLE is chosen. Then the service's list gets the same
     * mode, and it is shuffled too unless there is a local playlist and hasSameOrder reports the
     * service's list already in its order. Preferences keep the choice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
        // the active colour; OFF and any other mode use the plain drawable in the inactive colour.
        ImageView ivw = (ImageView)findViewById(R.id.indicator_repeat);
        if (ivw != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    ivw.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ivw.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivw.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ivw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    ivw.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ivw.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks only that the service's playlist matches this one, not which track it is on; false
     * when either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Both time setters look up their label lazily and ignore a layout without it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows a spinner as the refresh item's action view. With no menu item yet, the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request. It is package-private, while showRefreshButton
     * is private.
     */
    void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updateSeekBar() {
        // The bar is looked up again on every call and is enabled only while the service holds
        // this playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThisPlaylist = audioService != null && isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                seekBar.setEnabled(true);

                // Max, position and total time are read only from a prepared player; before that
                // the bar just shows 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when trackTitleView is null, which playTrackAt and
                    // onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags act: they seek the
                // service when it plays this playlist and update the time label in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // The play/pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved JSON file no older than maxAgeMillis. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.action.LOAD",
                null, this, Audio283086_PlaylistManager.class);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283086_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio283086_PlaylistManager.class);

        // An empty playlist with this screen's id, modes and class name is handed to the manager
        // as its current playlist; the manager is then asked to fill it from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283086/playlist_768836_703316_283086";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio283086_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283086_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283086_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283086_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283086_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283086_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager is asked to save after expanding, which is
        // why the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshButton();
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, with -1 (no such row) stored as 0, in the activity's
        // own preferences; refreshList scrolls back to it. The playback state and current index
        // are stored too when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to player broadcasts only while the service holds this playlist, so another
         * screen's playback does not change these controls.
         */
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (playingThisPlaylist) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateCode = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);

                    switch (state) {
                        // Preparing shows pause, stops the blink and resets the bar and label to 0
                        // while the new track loads.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        }

                        // Playing refreshes the bar, which also restarts the updater, and stops
                        // the blink.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused: {
                            // Paused shows play and blinks the time label.
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }

                            break;
                        }

                        case Stopped: {
                            // The bar may have been cleared by onStop, so it is looked up again
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // After a stop the title is blanked, unless it already shows the
                            // no_track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // Every state change redraws the list so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast moves the bar and the time label; a missing extra
                    // counts as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. When the player is stopped and the current
                    // title is not no_track, the new text is replaced by "", so a stopped player
                    // with a title shows a blank title.
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                msg = "";
                            }
                        }
                    }
                    setTrackTitle(msg);
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String msg = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setRingtoneFromItem(int index, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for ringtones. Only then is SetRingtoneService started with the
        // item, the playlist folder and the tone type.
        String ext = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(ext)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams cannot become tones; the toast names the requested tone type.
                    if (item.type.isLive()) {
                        String typeString = getTypeName(type);
                        String qualifiedString = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, qualifiedString, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    int errorResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                int errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getTypeName(type);
            String errorString = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for anything else. Callers pass only those three.
     */
    private String getTypeName(int type) {
        String string;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                string = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                string = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                string = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return string;
    }

    @Override
    public void onItemClick(int index) {
        // A negative index is ignored; otherwise the tap plays that row.
        if (index >= 0) {
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Carries the service's current position over to the new playlist and hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // The service is playing some other list, so it is left untouched and nothing
                    // is handed over.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused unchanged as an index into newPlaylist when
                    // newPlaylist's item there is the item the service is playing. Otherwise the
                    // playing item is searched for in newPlaylist, first as an item and then by
                    // URL. If neither search finds it, index stays -1 and newPlaylist keeps its own
                    // current index.
                    int index = svcPlaylist.getCurrentIndex();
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
                // The new list takes the service's playback state, so the rows show the real
                // player state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the activity's playlist,
     * get the stored modes, are synced with the service and redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing this screen must be decided before playlist is
                // replaced; a service with no playlist counts as this screen's.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        playingThisPlaylist = svcPlaylist.matches(playlist);
                    }
                    else {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio283086_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever the loaded list carried.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes and index, is saved back
                    // through the manager.
                    savePlaylist();

                    // playingThisPlaylist can be true only when audioService is non-null, so these
                    // calls always have a service.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // After the bar refresh, a paused player of this list resumes the blinking
                    // label.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built again from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED without the save, and it always ends by hiding the
                // spinner.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 != null) {
                        playingThisPlaylist = playlist1.matches(playlist);
                    }
                    else {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio283086_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshButton();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner; other statuses are
                // ignored.
                String extra = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void savePlaylist() {
        // The manager saves its current playlist, so this one is set there before the SAVE request
        // is sent.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.action.SAVE",
                null, this, Audio283086_PlaylistManager.class);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283086_playlist.json");
        Audio283086_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    void refreshList() {
        // The adapter is created once and afterwards only given the new playlist, which keeps the
        // scroll state and view holders.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio283086);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row stored by savePlaylistState, or row 0 if none was stored.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending autoplay is used once.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingThisPlaylist =
                        playlist.matches(audioService.getPlaylist());

                // don't interrupt a different playlist playing in the background
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onStart() {
        // The player type is read again on each start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor already binding; onServiceConnected then reconciles the
        // playlists.
        if (!serviceBound) {
            if (!bindStarted) {
                bindStarted = true;
                Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, keeping the calls paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio283086.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio283086.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283086.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio283086.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls now; if the bind is still pending, onServiceConnected does it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable list unless the manager is busy saving or expanding,
        // cancels the cache sync, unbinds, unregisters the receivers and drops cached views.
        super.onStop();

        if (playlistExpandable && !Audio283086_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindStarted is reset as well, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindStarted = false;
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

        // Views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is cleared; onRestart may start a new expansion, which shows it again.
        hideRefreshButton();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped, and the blinker is
        // stopped.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    @Override
    protected void onPause() {
        // Stores the scroll position on every pause.
        super.onPause();

        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio283086_PlaylistManager.loadState(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reconciles cache records with the playlist and player on a background thread, then redraws
     * the list in onPostExecute if anything changed. It checks for cancellation before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio283086 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // Nothing is done without a playlist and a cache service; the result is then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean retainDownloads = false;
                retainDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownLoad = false;
                autoDownLoad = CacheSettings.isAutoDownloadEnabled();

                boolean modded = false;

                if (activity.audioService != null) {
                    // svcCurrentItem is the service's current item only when the service plays
                    // this list, and AudioItem.empty() otherwise.
                    boolean currentPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem svcCurrentItem = (currentPlaying) ?
                        activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean matchingItem = item.matches(svcCurrentItem);
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A downloaded flag is cleared unless caching is on and the file
                                // still exists, so a disabled cache or a missing file both mark
                                // the item not downloaded.
                                if (cacheItem.downloaded
                                        && !(retainDownloads && activity.cachedFileExists(fromUri))) {
                                    activity.cacheService.setItemDownloaded(fromUri, false);
                                    modded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only with auto-download on and only if
                                // downloadable and not live.
                                if (autoDownLoad && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING for an item the service
                                    // is not playing is reset to STOPPED.
                                    if (!currentPlaying || !matchingItem) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        modded = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (currentPlaying && matchingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        modded = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        modded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    modded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.containsItem(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(retainDownloads && activity.cachedFileExists(fromUri))) {
                                activity.cacheService.setItemDownloaded(fromUri, false);
                                modded = true;
                            }
                        }
                    }
                }

                result = modded;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object outcome) {
            boolean result = (Boolean)outcome;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Replaced by applyThemeColors, which runs at the end of onCreate and from
     * onToolbarSwatchReady.
     */
    private int inactiveColor = -536870913;

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Non-null exactly while the receiver is registered (see onStart and onStop).
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed.
     */
    private MenuItem refreshMenuItem;
    private int activeColor = -536870913;
    /**
     * Context menu group ids that share one switch with MENU_SET_RINGTONE to MENU_SHARE, so their
     * values must stay distinct from 1 to 4.
     */
    static final int MENU_TRACK_INFO_ID = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int MENU_DOWNLOAD_ID = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int MENU_PLAY_ID = 14;
    private static final int MENU_PLAY_CACHED_ID = 15;
    private static final int MENU_PAUSE_ID = 16;
    private static final int MENU_STOP_ID = 17;
    private static final int MENU_RESET_PROGRESS_ID = 18;
    private static final int MENU_DELETE_ID = 19;
    private int lastRotation = -1;
}
