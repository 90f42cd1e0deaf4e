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
import android.graphics.drawable.Drawable;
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
import com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode;
import com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click listener for the music controls and the item-click and
 * context-menu listener passed to PlaylistAdapter in refreshPlaylistView, so list taps arrive in
 * onItemClick and row long-presses arrive in onCreateItemContextMenu.
 */
public class Audio283083 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    // Parameters from intent extras
    int themeIndex = -1;
    /**
     * Code of the sound request in progress: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu group ids; -1 means none. It outlives the trip to the system write-settings
     * screen, so onActivityResult can resume the request.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; it is paired with
     * permissionRequestCode and reset to -1 with it when a request finishes, is declined or is
     * cancelled.
     */
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // Cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Audio service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops; onStop calls
     * unbindService only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so a second onStart before the
     * connection arrives does not bind again.
     */
    private boolean bindRequested = false;

    // Music controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while track-info dialog 2 is showing. It is saved and restored with the instance state
     * so onCreate knows a dialog is being restored, and the dialog's OK button or cancel clears
     * it.
     */
    boolean showingTrackInfo;
    /**
     * These six strings hold the content of track-info dialog 2. onPrepareDialog shows a row only
     * when its string is non-empty, and all six are saved and restored so the dialog can be
     * refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null while its receiver is registered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Data
    private Playlist playlist;
    private CacheSession cacheSession;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one already shown instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Refresh action item, captured in onCreateOptionsMenu only when refreshNeeded is set. While
     * it is null, showRefreshAction records progressRequested instead of showing the spinner.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is read from the view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 for each newly fetched
     * track.
     */
    int infoScrollY;
    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the handling of
     * those entries in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept as an always-visible icon or
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinker: each run shows the current-time text when this is true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Last text passed to setTitleText. It is saved with the instance state and compared against
     * the no_track string to decide whether a stop or a now-playing change should blank the title.
     */
    private String statusText;

    // Misc
    private int primaryColor = -536870913;
    /**
     * Track whose info lookup is pending. It is set before showDialog(3), read by onPrepareDialog
     * to choose the lookup, parcelled in onSaveInstanceState, and cleared when the lookup
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrack;
    private int toolbarColor;
    private int secondaryColor = -536870913;
    /**
     * Compared by isNewStatus against a live item's uri: when the two are equal, dialog 3 shows
     * empty stream metadata instead of starting a fetch. Volatile, so a write from another thread
     * is seen by the next read. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastErrorHtml;
    /**
     * Handler created with the activity on the main thread. It is used to post dialog and toast
     * changes that follow a lookup.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one ParentChecker. isParentReachable
     * passes it the key "material".
     */
    private static ParentChecker themeHelper = new ParentChecker();
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows the spinner. It is saved across recreation.
     */
    private boolean progressRequested;
    /**
     * When true, the next service connection or playlist display starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable for the track resources. True routes the playlist through
     * Audio283083_PlaylistManager to load, expand and save it; false builds it directly from
     * resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The running info lookup, which fetches metadata, reads asset info or reads remote info. It
     * is cancelled by the progress dialog's cancel and in onDestroy, and it is cleared when the
     * lookup reports back.
     */
    TrackInfoTask trackInfoTask;

    // Handles when the activity is bound to the player service
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when the bind from onStart or playTrack completes. It stores the service, refreshes
        // the seek bar and blinker from the service's state, reconciles the service's playlist
        // with the local one, and syncs the shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Cast the IBinder to ServiceBinder and get the service from it
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service object, so the activity can call the
            // service directly and not only through intents.
            Audio283083.this.audioService = (AudioService)binder.serviceReference.get();
            Audio283083.this.serviceBound = true;

            // Update the seek bar
            updateSeekBar();

            // If track is paused, make time view blink
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player is shown by blinking the current-time text.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the audio service has no playlist yet, the local playlist is applied; if it
            // already holds the same playlist, the service's copy is used locally.
            if ((playlist != null) && (audioService != null)) {
                Playlist apl = audioService.getPlaylist();
                if ((apl == null) || (apl.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Start index 0 and autoplay off hand the list over; no play intent is sent
                    // here.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(apl)) {
                    // After this swap the local field and the service refer to the same Playlist
                    // object, so index and mode changes made here are seen by the service as well.
                    playlist = apl;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(apl);
                    }
                }
                // A pending refresh starts the first track once the service exists; clearing the
                // flag makes this happen only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Shuffle and repeat controls
            Playlist.ShuffleMode shuffle = loadShuffleMode();
            // The indicators are set from the modes saved in shared preferences, not from the
            // service's list.
            updateShuffleIndicator(shuffle);
            Playlist.RepeatMode repeat = loadRepeatMode();
            updateRepeatIndicator(repeat);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. audioService keeps its last value, so code that tests
            // audioService for null still sees the old service.
            Audio283083.this.serviceBound = false;
        }
    };


    // Handles when the activity is bound to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Cast the IBinder to ServiceBinder and get the service from it
            ServiceBinder binder = (ServiceBinder)service;
            // Stores the cache service from the binder. The service then loads the cache file
            // Audio283083_cache.dat.
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio283083_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // A dropped connection also discards the cache session.
            cacheBound = false;
            cacheSession = null;
        }
    };



    /**
     * Toggles the current-time text each time BlinkController runs it. It is started for the
     * Paused state, and it is stopped for the other states and in onDestroy, with the text made
     * visible again.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    // The time view is found lazily by setCurrentTimeText, so it can still be null
                    // here.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Seek-bar ticker. It reads the service position, updates the bar and the time text, and
     * reposts itself one second later while the service is playing, so the loop ends by itself at
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    // ************************************************************
    // Activity methods
    // ************************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283083_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Names of the activity classes this screen can return to, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled here; it is the code requestWriteSettingsPermission uses
        // when it opens the system write-settings screen.
        switch (requestCode) {

            // Returned when this activity requested permission to modify system settings ( to set ringtone )
            case 50:
                // The result code is not consulted; the permission itself is checked again. If it
                // is now granted and a sound request is still pending, the flow moves on to the
                // storage-permission step. Otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingSoundType != -1)) {
                        requestStoragePermission(permissionRequestCode, pendingSoundType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }
            break;
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Prev and next act on the service only when it holds the
     * local playlist, and otherwise move the local playlist's cursor. Play, pause and stop send
     * command intents whenever the service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            // Play button
            if (buttonId == R.id.play) {
                if (audioService != null) {

                    // Tell service to play as a started service rather than as a bound service;
                    // this is so the player will keep running after this activity is destroyed.
                    audioService.setPlaylist(playlist);
                    // With start index 0, the TRACK_INDEX extra chooses the track: the local
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value onStart uses when binding.
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }

            // Pause button
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as intents that carry the service's own action
                    // strings and are addressed to the service's runtime class, not made as direct
                    // calls.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            // Stop button
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            // Prev button
            } else if (buttonId == R.id.prev) {

                // If user is controlling AudioService, let the service control the prev button
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                // If user is not currently controlling service, control the playlist
                } else {
                    if (playlist != null) {
                        // Only the local cursor moves; notifyDataSetChanged redraws the rows with
                        // the new current index.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            // Next button
            } else if (buttonId == R.id.next) {

                // If user is controlling AudioService, let the service control the next button
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                // If user is not currently controlling service, control the playlist
                } else {
                    if (playlist != null) {
                        // Advances the local playlist with reason MANUAL and then redraws the
                        // rows.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            // Shuffle mode button
            } else if (buttonId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other saved
                // mode becomes SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            // Repeat mode button
            } else if (buttonId == R.id.indicator_repeat) {
                RepeatMode repeatMode = loadRepeatMode();
                // Each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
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
                }
           }
        }
    }


    /**
     * Runs the context-menu actions for a playlist row. The item id is the row's playlist position
     * and the group id selects the action, as set up by onCreateItemContextMenu. Each listed group
     * reports the item handled even when a flag or a null check stops it; other groups fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;
        int position = item.getItemId();
        // An item id of -1 is treated as no position, so nothing is handled here and the
        // superclass receives the item.
        if (position != -1) {
            switch (item.getGroupId()) {

                // Set ringtone
                case 1:
                    if (ringtoneAllowed) {
                        // Setting a system sound needs write-settings access first, checked by
                        // canWriteSettings, and then storage access. The request code 1, 2 or 3
                        // travels through both steps and names the sound type.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                break;

                // Set notification sound
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                break;

                // Set alarm sound
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                break;

                // Share
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            // A null item shows the could-not-get-selected-item toast, and no
                            // share starts.
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // buildNowPlayingText wraps the title, the details and a remote
                                // uri in the listening_to string. The empty-text branch falls back
                                // to the name DisplayNames gives for themeIndex.
                                String shareText = buildNowPlayingText(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            DisplayNames.getName(this, themeIndex));
                                }
                                String mimeType = "text/plain";
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType(mimeType);
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                break;

                // Track info
                case 6:

                    // Get the selected track
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        // The lookup does not start here. The track is stored in pendingTrack and
                        // showDialog(3) shows the progress dialog, whose onPrepareDialog picks and
                        // starts the lookup for it.
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLive();

                            // Attempt to get the track info while showing "Getting track info..."
                            pendingTrack = item2;
                            showDialog(3);
                        }
                    }
                    handled = true;
                break;

                // Download
                case 11:

                    // Get the selected track
                    playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Only downloadable, non-live items are fetched. With the cache
                            // service bound it is called directly; otherwise a DOWNLOAD intent
                            // starts the service with the uri. Download passes AUTOPLAY true and
                            // precache passes false, matching the last argument of the direct
                            // call.
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                                if (cacheService != null) {

                                    // AudioCacheService was previously bound
                                    cacheService.download(selectedItem.uri, false, true);
                                } else {

                                    // Start the cache service
                                    Intent intent = new Intent(
                                            "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                break;

                // Precache
                case 12:

                    // Get the selected track
                    playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                                if (cacheService != null) {

                                    // AudioCacheService was previously bound to this activity
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {

                                    // Start the cache service
                                    Intent intent = new Intent(
                                            "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                break;

                // Remove from cache
                case 13:
                    playlist = this.playlist;
                    // Cancelling needs a bound cache service; without one this action does nothing
                    // but still counts as handled.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                break;

                // Play now
                case 14:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                break;

                // Play next
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                break;

                // Pause
                case 16:
                    if ((audioService != null)) {
                        playlist = this.playlist;
                        // Pause and stop apply only when the service holds a playlist matching the
                        // local one and the chosen row is its current track; otherwise the service
                        // is left alone.
                        if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                break;

                // Stop
                case 17:
                    if ((audioService != null)) {
                        playlist = this.playlist;
                        if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                break;

                // Start over
                case 18:
                    if ((audioService != null)) {
                        playlist = this.playlist;
                        if (playlist != null) {
                            // Start over: if the row is the track the service is on, playback
                            // seeks to 0 and the cached resume position is zeroed. For any other
                            // row only the cached position is zeroed, which needs the cache
                            // service. The list is redrawn only when one of these happened.
                            boolean changed = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                changed = true;
                            } else  if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                break;

                // Remove from device
                case 19:
                    playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Deletes the downloaded copy through the bound cache service, or
                            // starts that service with a DELETE intent carrying the uri when it is
                            // not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }


    /**
     * Builds the controls and the list, restores the saved dialog and refresh state, and then
     * obtains the playlist. Unless a load is already running, an expandable playlist is requested
     * from Audio283083_PlaylistManager and arrives later by broadcast; any other playlist is built
     * from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the activity title
        int activityTitleResId = R.string.Audio283083_activity_title;

        setToolbarTitle(activityTitleResId);

        // Inflate the playback controls ViewStub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of being given a
            // new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get music control views
        if (playButton == null) {
            // Buttons are looked up only if not already cached; updatePlayPauseButtons uses the
            // same lazy lookup.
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

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Get the list and set it up
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the theme index
        if (themeIndex == -1) {
            // -1 means no theme index was set, so the default id from DisplayNames is used.
            themeIndex = DisplayNames.getDefaultId(this);
        }

        // Initialize member data
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // gettingTrackInfo records that a lookup was pending or the info dialog was open when
            // the state was saved. The load below then passes age 0 instead of the one-day limit.
            gettingTrackInfo = (pendingTrack != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // The spinner and refresh-menu flags survive recreation, so onCreateOptionsMenu
            // rebuilds the menu the same way.
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so a recreated activity does not start track 0 on its next
        // connection.
        refreshPending = false;

        // Load the playlist from internal storage in the background; if the playlist is not
        // expandable, build it directly from the track resources.
        if (!Audio283083_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283083_track_types, R.array.Audio283083_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; loadPlaylist sends it to the
                // manager as MAX_AGE_MILLISECS.
                refreshNeeded = true;

                // Load the saved playlist -- unless track info is being shown, load only if the
                // saved playlist is more than a day old.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);

            } else {
                // A non-expandable playlist is built here from the four track resource arrays,
                // with the saved shuffle and repeat modes and this class's name, and it is shown
                // at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio283083/playlist_768836_703316_283083";
                expander = expander.fromResources(this,
                        R.array.Audio283083_track_files,
                        R.array.Audio283083_track_titles,
                        R.array.Audio283083_track_descriptions,
                        R.array.Audio283083_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            // A load is already running, so no new one is started here. Expandability is
            // recomputed only on a fresh start, because restored state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283083_track_types, R.array.Audio283083_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If an expansion is in progress, the refresh spinner is requested; with no menu yet
            // this only sets progressRequested.
            if (Audio283083_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

         // Hardware volume keys adjust the music stream while this activity is in front.
         setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Reset theme colors to defaults
        applyThemeColors(-1);
    }


    /**
     * Creates the managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate
     * getting-track-info progress dialog; other ids go to the superclass. Their contents are
     * filled in onPrepareDialog, which runs each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its rows and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so later saves no longer
                        // record the dialog as showing and onPrepareDialog stops refilling it.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancelling the progress dialog stops the lookup and removes dialog
                            // 3, so the next showDialog(3) creates it afresh. With no task
                            // running, the cancel changes nothing here.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Inflates the menu, then keeps or removes the share and refresh items according to
     * shareMenuEnabled and refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the audio menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            // Captured so showRefreshAction can later swap in the spinner; a spinner requested
            // earlier is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshAction();
            }
        } else {
            // A null refreshMenuItem makes later showRefreshAction calls only record
            // progressRequested.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Stops the lookup and the blinker and drops the service reference; unbinding and receiver
     * cleanup happen earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }



    /**
     * Handles the options-menu items. Repeat items count as performed only when there is a
     * playlist, and the shuffle items do not set performed, so those items also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Perform action
        boolean performed = false;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                performed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                performed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                performed = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.goto_current_track) {
            // Goto-current-track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            performed = true;
        } else if (id == R.id.share) {
            String shareText = "";
            // The share text prefers the service's now-playing title while a track is prepared,
            // skipping the no_track placeholder, and appends the item's uri for remote items; for
            // example, title T and remote uri U give listening_to(T), a space and U. Without a
            // prepared track it uses the local current item, and if the text is still empty, the
            // app name.
            if ((audioService != null) && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item2.uri;
                }

            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        DisplayNames.getName(this, themeIndex));
            }
            String mimeType = "text/plain";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            performed = true;
        } else if (id == R.id.refresh) {

            // Save the playback state (the list index and the current track -- if any)
            savePlaybackState();

            // Start the expander
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            performed = true;

        } else if (id == R.id.stop) {
            // Stop is sent to the service when it is connected; the item counts as performed
            // either way.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);

            }
            performed = true;
        }
        return performed || super.onOptionsItemSelected(item);
    }




    /**
     * Saves the list scroll index and the playlist's state and current track to the activity
     * preferences, and ends the retaining-instance window opened by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list position and playback state so it can be restored
        savePlaybackState();

        // Reset the retaining-instance flag
        retainingInstance = false;
    }


    /**
     * Fills a managed dialog just before it is shown: for id 2 it copies the track-info strings
     * into the dialog rows, and for id 3 it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            // Rows are filled only while showingTrackInfo is set, that is after showTrackInfo has
            // stored the strings.
            if (showingTrackInfo && (trackInfoView != null)) {
                if (trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // follows one rule: a non-empty string shows its heading, divider line and
                    // text, while null or empty hides all three with GONE so no blank gap remains.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                // The scroll is posted rather than done at once, so it runs from
                                // the message queue after the new text is set; infoScrollY is read
                                // when the runnable runs.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, infoScrollY);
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrack;
            if (item != null) {
                // Live items get stream metadata; any other item has its own info read, from the
                // asset file or from its remote uri.
                if (item.type.isLive()) {

                    // Fetch the stream metadata
                    if (isNewStatus(item.uri)) {
                        // The fetch task reports through Audio283083MetadataListener, which holds
                        // the activity and the item. The task is kept in trackInfoTask so a cancel
                        // or onDestroy can stop it.
                        pendingTrack = item;
                        MetadataFetchTask.Listener taskEvents = new Audio283083MetadataListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(taskEvents);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);

                    } else {
                        // isNewStatus returned false, because the uri is null or equal to
                        // lastErrorHtml, so the dialog opens with empty metadata and no fetch.
                        showTrackInfo(item, StreamMetadata.empty());
                    }

                // Read the track's own info
                } else {
                    pendingTrack = item;
                    TrackInfoListener taskEvents = new Audio283083TrackInfoListener(this, item);
                    // Assets are opened through the AssetManager; other items go to RemoteInfoTask
                    // with their uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(taskEvents);
                        trackInfoTask = assetInfoTask;

                        // Get the AssetFileDescriptor for the track filename
                        try {

                            // Construct the file name from the playlist folder and the track
                            String fileName = item.uri;
                            // Asset path: a non-empty playlist folder is put in front with a
                            // slash. For example, folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3", while an empty or null folder opens "a.mp3".
                            String directory = (playlist != null) ? playlist.folder : null;
                            if (directory != null && !"".equals(directory)) {
                                fileName = directory + "/" + fileName;
                            }

                            // Get a file descriptor for the file
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);

                            // Execute the task
                            assetInfoTask.execute(assetFileDescriptor);

                        } catch (IOException e) {
                            // A failed open clears the lookup state and posts the removal of the
                            // progress dialog plus a toast naming the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        String message = getString(
                                                R.string.unable_to_get_info_for, item.title);
                                        Toast.makeText(Audio283083.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskEvents);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending track there is nothing to fetch. A general error toast appears.
                handler.post(new Audio283083TrackInfoErrorRunnable(this));
            }
        }
    }


    /**
     * Each time the menu is about to show, checks the shuffle and repeat radio items that match
     * the saved modes; an unexpected repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the appropriate shuffle mode radio button
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu sm = submenuItem.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int subItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem smi = sm.findItem(subItemId);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        // Set the appropriate repeat mode radio button
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu sm = submenuItem.getSubMenu();
            if (sm != null) {
                RepeatMode mode = loadRepeatMode();
                int subItemId = 0;
                switch (mode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                    break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                    break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem smi = sm.findItem(subItemId);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        // Proceed
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the result of the storage-permission request: codes 1, 2 and 3 map to ringtone,
     * notification and alarm, and a grant sets the pending position as that sound. The pending
     * fields are cleared afterwards, whatever the code or the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform gives for an interrupted
                // request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }


    /**
     * When the activity returns from being stopped with an expandable playlist, the ads are
     * refreshed and the manager's saved status picks the next step: EXPANDED runs the expansion
     * again, SAVED reloads with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Resume a previous expansion or load depending on the playlist status
            PlaylistStatus status = Audio283083_PlaylistManager.readStatus(this);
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


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live scroll
     * view and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track that's being queried for info
        if (pendingTrack != null) {
            // The pending track is stored as a Parcelable, so AudioItem must implement Parcelable;
            // the key is left out when no lookup is pending.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Save the last status html
        outState.putString("LastBad7Html", lastErrorHtml);

        // Save the track info dialog title and text, and scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Reads the player type, binds to AudioService once per start-stop cycle, registers the three
     * receivers, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel with the bind intent.
            bindRequested = true;
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register a receiver for AudioService broadcasts
        if (audioReceiver == null) {
            final String action1 = "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED";
            final String action2 = "com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED";
            final String action3 = "com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED";
            final String action4 = "com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED";
            final String action5 = "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR";
            IntentFilter filter = new IntentFilter(action1);
            filter.addAction(action2);
            filter.addAction(action3);
            filter.addAction(action4);
            filter.addAction(action5);
            // Each filter adds CATEGORY_DEFAULT, so a broadcast matches when it carries no
            // categories or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register a receiver for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            final String action1 = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET";
            final String action2 = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR";
            IntentFilter filter = new IntentFilter(action1);
            filter.addAction(action2);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a receiver for playlist manager broadcasts
        if (playlistReceiver == null) {
            final String action1 = "com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String action2 = "com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String action3 = "com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String action4 = "com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String action5 = "com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.ERROR";
            IntentFilter filter = new IntentFilter(action1);
            filter.addAction(action2);
            filter.addAction(action3);
            filter.addAction(action4);
            filter.addAction(action5);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the seekbar and display the total track time (might not have been displayed if
        // the service was not connected the last time it was queried).
        updateSeekBar();
    }



    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds, unregisters the receivers, forgets the title view and the seek bar, and hides the
     * refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist in a background service
        if (playlistExpandable && !Audio283083_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop any background tasks whose results are no longer needed
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread; clearing the field lets a later
            // start create a new task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the receivers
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

        // Release UI resources
        titleView = null;
        // Nulling these makes setTitleText and updateSeekBar look the views up again after the
        // next start.
        seekBar = null;

        // Hide the refresh progress
        hideRefreshAction();
    }


    /**
     * Receives the swatch colours for the toolbar. A background of -1 means none and keeps the
     * control strip's colour. The alternate swatch becomes the control tint, and -1 there makes
     * applyThemeColors use the theme's contrast colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgSwatchColor, int alternateSwatchColor) {
        if (bgSwatchColor != -1) {
            toolbarColor = bgSwatchColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(alternateSwatchColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // ************************************************************
    // Private methods
    // ************************************************************

    private String buildNowPlayingText(AudioItem track) {

        // Get the now-playing label
        String nowPlaying;
        // Composes the now-playing line for sharing. With a title, the details present go in
        // parentheses in the order artist, album, year, separated by commas: title T, artist A, no
        // album and year Y give "T (A, Y)". A remote item then gets a space and its uri. Without a
        // title the uri alone is used, or an empty string, and the result is wrapped in
        // listening_to.
        if ((track != null) && (track.title != null) && (track.title.length() > 0)) {
            nowPlaying = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) {
                        nowPlaying += ", " + album;
                    }
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) {
                        nowPlaying += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }
            if (track.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += track.uri;
            }
        } else {
            nowPlaying = ((track != null) &&
                    (track.uri != null) && (track.uri.length() > 0)) ?
                            track.uri : "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }


    /**
     * Write-settings access is a runtime grant only from Android 6.0 (M); on older versions it is
     * treated as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }


    /**
     * True when the service is connected and holds a playlist that matches the local one. The
     * controls and AudioServiceReceiver use it to decide whether they may drive or mirror the
     * service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }


    /**
     * Hands apl to the audio service without losing the service's current track. If the service
     * already holds a list that is the same playlist (matches) but not equal to the local one,
     * the current index is carried over to apl. If it holds a different playlist, the method
     * returns and the service is left untouched. If it holds none, apl is applied as is. In the
     * carried-over case apl also takes the service's playback state.
     */
    private void applyPlaylist(Playlist apl) {
        // Needs both a connected service and a non-null apl; otherwise nothing happens.
        if ((audioService != null) && (apl != null)) {
            Playlist services_apl = audioService.getPlaylist();
            if (services_apl != null) {
                Playlist.prepare();
                // The comparison is against the playlist field, not apl. When the service already
                // holds a list equal to it, the index transfer is skipped and only the playback
                // state is copied.
                if (!services_apl.isEqualTo(playlist)) {
                    if (services_apl.matches(apl)) {

                        // Get the current index and check to see if the track's been changed
                        int newPos = -1;
                        // Worked case: the service is at index 3 and apl's item 3 matches the
                        // playing item, so 3 is kept. If apl's item 3 differs and the playing item
                        // sits at 5 in apl, 5 is used. If neither the item nor its uri is found,
                        // newPos stays -1 and apl's index is left as it was.
                        int oldPos = services_apl.getCurrentIndex();
                        // The service's own index counts only if apl's item at that index is
                        // the item the service is playing. Otherwise the playing item is looked up
                        // in apl, first as an item and then by its uri, so a reloaded or reordered
                        // list still points at the same track.
                        if ((oldPos == -1) || !apl.isValidIndex(oldPos) || !apl.getItem(oldPos).matches(
                                audioService.getCurrentItem())) {
                            AudioItem oldTrack = audioService.getCurrentItem();
                            if (oldTrack != null) {
                                newPos = apl.indexOf(oldTrack);
                                if (newPos == -1) {
                                    newPos = apl.indexOf(oldTrack.uri);
                                }
                            }
                        } else {
                            newPos = oldPos;
                        }

                        // Set the new index if it is valid
                        if (apl.isValidIndex(newPos)) {
                            apl.setCurrentIndex(newPos);
                        }

                    } else {
                        // A service list for some other playlist is not replaced, so applying a
                        // loaded list does not disturb what the service is playing.
                        return;
                    }
                }

                // Set the playlist's state to the service's current state
                apl.playbackState = audioService.getState();
            }

            // Apply the new playlist
            audioService.setPlaylist(apl);
            // Reached when the service had no list or a related one; apl replaces that list with
            // start index 0.
            audioService.startIndex = 0;
        }
    }


    /**
     * Computes the control colours and applies them: the primary colour goes to play, pause, prev,
     * next, the title and both times, and the secondary colour, an inactive tone derived from the
     * toolbar theme colour, goes to the shuffle and repeat indicators. A swatchColor of -1 means
     * the primary colour is taken from the theme's contrast colour.
     */
    private void applyThemeColors(int swatchColor) {

        // Get the primary color
        if (swatchColor == -1) {
            int colorPrimary = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // An attribute id of 0 means toolbar_theme did not resolve; the primary colour then
            // keeps its previous value and the secondary colour equals it.
            if (colorPrimary != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, colorPrimary));
            }
        } else {
            primaryColor = swatchColor;
        }

        // Get the secondary color
        secondaryColor = primaryColor;
        int colorPrimary = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorPrimary != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, colorPrimary),
                    primaryColor);
        }

        // Set the color of the music-control views
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }


    /**
     * Asks Audio283083_PlaylistManager to load Audio283083_playlist.json with the given maximum
     * age in ms (callers pass 0 or one day). PlaylistManagerReceiver listens for the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED results.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.action.LOAD", null,
                this, Audio283083_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283083_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    private Playlist.RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        // Mode 0 is MODE_PRIVATE. The stored name defaults to OFF, and setRepeatMode writes the
        // same file and key. valueOf throws IllegalArgumentException if the stored name is not a
        // RepeatMode constant.
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }
        // The playlist and service fallbacks apply only when no preferences object was returned.
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    ((audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF);
        }
        return mode;
    }


    private Playlist.ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // Same scheme as loadRepeatMode: the name stored under PLAYLIST_MODE, defaulting to
            // SEQUENTIAL and written by setPlaylistMode.
            mode = ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    ((audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }


    /**
     * Shows the playlist field in the list: the first call creates the adapter with this activity
     * as its listeners, and later calls swap the playlist in. It then scrolls to the saved list
     * index and, if a refresh is pending, starts track 0.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio283083));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the current scroll position of the playlist
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row saved by savePlaybackState, or 0 if
                // none was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start the selected track
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean reloaded = playlist.matches(audioService.getPlaylist());
                // Track 0 starts if the service is stopped, or if it is paused on a playlist that
                // does not match this one; a service paused on this same list stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !reloaded)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }


    /**
     * Applies a shuffle mode to both the local playlist and the service playlist, and reshuffles
     * for SHUFFLE.
     */
    private void applyShuffleModeChange(Playlist.ShuffleMode newPlaylistMode) {
        if (playlist != null) {
            playlist.shuffleMode = newPlaylistMode;
            if (newPlaylistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newPlaylistMode;
            if (newPlaylistMode == ShuffleMode.SHUFFLE) {
                // The service can hold the same object as the local field (onServiceConnected may
                // assign it), and then it was just shuffled. hasSameOrder skips a second shuffle
                // in that case, while a service list in a different order gets its own shuffle.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
    }


    /**
     * Changes the shuffle mode on both playlists, updates the indicator, stores the mode name
     * under PLAYLIST_MODE, and shows insult as a toast when it is non-empty; the menu items pass
     * null, so they show no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode newPlaylistMode, String insult) {
        applyShuffleModeChange(newPlaylistMode);
        updateShuffleIndicator(newPlaylistMode);

        // Save the preference
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                // commit writes the preferences synchronously on this thread.
                editor.commit();
            }
        }

        if ((insult != null) && (insult.length() > 0)) {
            showToast(insult);
        }
    }


    /**
     * The service gets the repeat mode through a direct call and the local playlist through its
     * field; either one may be absent.
     */
    private void applyRepeatModeChange(Playlist.RepeatMode newRepeatMode) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
    }


    /**
     * Same pattern as setPlaylistMode, for repeat: apply the mode, update the indicator, store it
     * under REPEAT_MODE, and show the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String insult) {

        // Change the repeat mode of the service and the local playlist
        applyRepeatModeChange(newRepeatMode);
        updateRepeatIndicator(newRepeatMode);

        // Save the preference
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if ((insult != null) && (insult.length() > 0)) {
            showToast(insult);
        }
    }


    /**
     * Second step of setting a sound. It records the request, then acts at once when
     * WRITE_EXTERNAL_STORAGE is already granted, or else requests it, first showing an explanation
     * when the system says a rationale should be shown. The result arrives in
     * onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int buttonId) {
                                switch (buttonId) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request sends permissionRequestCode, read when OK is
                                        // clicked, so onRequestPermissionsResult receives 1, 2 or
                                        // 3.
                                        ActivityCompat.requestPermissions(Audio283083.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request.
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio283083.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set now and the pending fields
            // cleared, because no permission callback follows.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }


    /**
     * First step on Android 6.0 and later: asks the user, then opens the system screen where this
     * app can be granted write-settings access; onActivityResult with code 50 continues to the
     * storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingSoundType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int buttonId) {
                        switch (buttonId) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }


    /**
     * One listener serves both OK and Cancel, and callers tell them apart by the button id
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch goes to
     * onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {

        // Show a two-button alert dialog that has no title
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        dlg.show();
    }


    /**
     * Shows exactly one of play and pause: pause while this playlist is playing in the service,
     * and play otherwise, even if the service is playing a different list.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Hide the Play button if playing
        playing = playing && isPlayingPlaylist();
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

        // Hide the Pause button if not playing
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


    /**
     * Starts a playlist expansion in Audio283083_PlaylistManager. The manager gets a playlist
     * built with only the id, source, modes and class name through setCurrentPlaylist, plus the
     * four track resource ids and the save-after-expanding flag through extras, and the refresh
     * spinner is shown until a broadcast hides it.
     */
    private void expandPlaylist() {

        // Start Audio283083_PlaylistManager to manage the playlist
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio283083_PlaylistManager.class);

        // Create a playlist expander that will create the new playlist
        ShuffleMode shuffleMode = loadShuffleMode();
        RepeatMode repeatMode = loadRepeatMode();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283083/playlist_768836_703316_283083";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.className = getClass().getName();
        // Set before startService, so the playlist is already in place when the EXPAND intent is
        // sent.
        Audio283083_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283083_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283083_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283083_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283083_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283083_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress
        showRefreshAction();
    }


    /**
     * Returns true for a non-null string that differs from lastErrorHtml; null or an equal string
     * gives false.
     */
    private boolean isNewStatus(String html) {
        return (html != null) && !html.equals(lastErrorHtml);
    }


    private void savePlaybackState() {
        // Needs the layout manager; without it nothing is saved, including the playback state.
        if (layoutManager != null) {

            // Save the current list index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // N.B.: This is -1 if no item is completely visible; in this case 0 is saved.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state is stored by its enum name and the current track as an
                    // index, -1 included.
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString("playerState", stateName);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Sets the track at anchorPosition as the given RingtoneManager sound type through
     * SetRingtoneService. It refuses with a toast when external storage is not mounted, there is
     * no playlist, the index is invalid, the item is a live stream, or a ringtone is asked for on
     * a device without telephony.
     */
    private void setAsSound(int anchorPosition, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(anchorPosition) ? playlist.getItem(anchorPosition) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType));
                        Toast.makeText(Audio283083.this, message, Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio283083.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type as
                        // extras; the activity registers SetRingtoneReceiver for the RINGTONE_SET
                        // and ERROR actions.
                        Intent ringtoneIntent = new Intent(Audio283083.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio283083.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio283083.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType));
            Toast.makeText(Audio283083.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to save the
     * playlist to Audio283083_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.action.SAVE", null,
                this, Audio283083_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283083_playlist.json");
        Audio283083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the track-title text and keeps it in statusText for onSaveInstanceState; the view is
     * found lazily, and found again after onStop or playTrack clear it.
     */
    private void setTitleText(String s) {

        // Remember the value in case the activity is destroyed
        statusText = s;

        // Set the text
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }


    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The Toast is created once with empty text and then reused by changing its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {

        // Get the telephony manager
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Check if the device has a telephony stack. If tm is null return true.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the spinner layout into the refresh item when that item exists; otherwise sets
     * progressRequested so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    /**
     * Removes the spinner if the item exists and drops any deferred request for it.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRequested = false;
    }


    private void setTotalTimeText(String timeString) {

        // Set the text
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }


    /**
     * Handles a finished lookup: it clears the lookup state at once, then on the handler's thread
     * removes the progress dialog, fills the track-info strings from the item and the metadata,
     * and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(AudioItem item,
            StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // Display the track info in our dialog box
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // For live metadata, the title is the item title, two line breaks, then
                        // the song title when one is reported; a station titled S playing song X
                        // shows S, a blank line, and X.
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero online value reads as online. The status block then lists
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        final int status = metadata.online;
                        sb.append((status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();

                    } else {
                        trackInfoTitle = item.title;
                        // Without metadata the stream section is empty, so onPrepareDialog hides
                        // it.
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked in both branches, so their rows stay
                    // hidden; only the title, the stream status and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Use the track's own description
                    trackInfoDescription = item.description;

                    // Display the track info dialog
                    infoScrollY = 0;
                    // Set before showDialog, so onPrepareDialog fills the rows.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }


    /**
     * Readies dialog 2 for a lookup's result: the finished lookup and its track are dropped, so a
     * cancel or a recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrack = null;
        infoScrollY = 0;
    }


    /**
     * Background cache check; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns a
     * Boolean that is true if any record changed. The activity field must be set before execute,
     * because both the background code and onPostExecute read through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio283083 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Get the playlist
            Playlist apl = activity.playlist;
            AudioCacheService service = activity.cacheService;
            // Needs a playlist and a cache service; otherwise the task returns false.
            if ((apl != null) && (service != null)) {

                // Get the cache settings
                boolean deleteWhenSpaceNeeded = CacheSettings.isCacheEnabled();
                // The two settings steer the loop: with caching disabled every downloaded flag of
                // a listed track is cleared, and with auto-download on, QUEUED items are
                // downloaded.
                boolean queue = CacheSettings.isAutoDownloadEnabled();

                // Get the current states
                AudioService localService = activity.audioService;
                if (localService != null) {
                    // With the audio service connected, the playing item is known: it is the
                    // service's current item when the service holds this playlist, and
                    // AudioItem.empty() otherwise.
                    boolean playingList = apl.matches(localService.getPlaylist());
                    AudioItem current = playingList ? localService.getCurrentItem() : AudioItem.empty();
                    int numTracks = apl.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Checked on each pass, so a cancel stops the walk between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = apl.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            boolean isCurrentTrack = item.matches(current);
                            if (service.containsItem(track)) {
                                CacheItem cacheItem = service.getItem(track);

                                // Clear the cached flag if the cached file is missing
                                if (cacheItem.downloaded) {
                                    // The downloaded flag stays only when caching is enabled and a
                                    // file exists at the item's cache path; otherwise it is
                                    // cleared.
                                    boolean haveSpace = deleteWhenSpaceNeeded &&
                                            (service != null) &&
                                            (track != null) && (track.length() > 0) &&
                                            (new File(service.getItemPath(track)).exists());
                                    if (!haveSpace) {
                                        service.setItemDownloaded(track, false);
                                        changed = true;
                                    }
                                }

                                // Cache if necessary
                                final CacheState state = cacheItem.state;
                                if (queue && (state == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(
                                                item.uri, false, false);
                                    }

                                // Correct state if necessary
                                } else if ((state == CacheState.PLAYING) ||
                                        (state == CacheState.STREAMING)) {
                                    // A record left at PLAYING or STREAMING for a track that is
                                    // not the one playing in this list is reset to STOPPED.
                                    if (!playingList || !isCurrentTrack) {
                                        service.setItemStatus(track, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Reflect the correct state of the current or playing track
                            if (playingList && isCurrentTrack) {
                                // The playing track's record is set from the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused; a stopped service
                                // leaves it unchanged.
                                if (localService.isPlaying()) {
                                    if (localService.isStreaming()) {
                                        service.setItemStatus(track,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        service.setItemStatus(track,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (localService.isPaused()) {
                                    service.setItemStatus(track,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag check runs.
                    int numTracks = apl.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = apl.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            if (service.containsItem(track)) {
                                CacheItem cacheItem = service.getItem(track);

                                // Clear the cached flag if the cached file is missing
                                if (cacheItem.downloaded) {
                                    boolean haveSpace = deleteWhenSpaceNeeded &&
                                            (service != null) &&
                                            (track != null) && (track.length() > 0) &&
                                            (new File(service.getItemPath(track)).exists());
                                    if (!haveSpace) {
                                        service.setItemDownloaded(track, false);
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
            Boolean changed = (Boolean)result;
            // Redraws the list only when the task was not cancelled and something changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    // ************************************************************
    // Event listeners
    // ************************************************************

    @Override
    public final void onItemClick(int index) {
        // Taps on rows arrive here from PlaylistAdapter; a negative index is ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Makes index the local current track. If the adapter has a track there and the service is
     * connected, it hands the playlist to the service and starts it with a play intent for that
     * index; when the service is not connected, nothing is sent.
     */
    private void playTrack(int index) {

        // Remember the playlist's current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Start playing
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if ((track != null) && (audioService != null)) {

            // Apply the playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the playlist
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the title view
            titleView = null;
            // titleView is dropped so the next title update finds the view again. If the activity
            // is not bound, the play intent is reused to bind; otherwise the seek bar is refreshed
            // at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * Builds the long-press menu for a row. The header shows the track title, and each entry uses
     * its action as the group id and the row's position as the item id, which
     * onContextItemSelected reads back. The track-info entry is added only when the item exists,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {

            // Get the selected item
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {

                // Set menu name to track name
                menu.setHeaderTitle(item.title);

                // Track info
                final int groupId = 6;
                menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_track_info);

            } else {

                // Set menu name so we know there was a problem
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // Ringtone only on devices with telephony
            boolean allow = ringtoneAllowed;
            allow = allow && hasTelephony();
            if (allow) {
                final int groupId = 1;
                menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            allow = notificationAllowed;
            if (allow) {
                final int groupId = 2;
                menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            allow = alarmAllowed;
            if (allow) {
                final int groupId = 3;
                menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            allow = shareAllowed;
            if (allow) {
                final int groupId = 4;
                menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    // ************************************************************
    // Inner classes
    // ************************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the RINGTONE_SET and ERROR actions of SetRingtoneService; onStart registers it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    // Handles playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the manager's results. LOADED and EXPANDED replace the local playlist with the
         * manager's static current playlist and push it to the service, NOT_LOADED starts an
         * expansion, and ERROR with ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decided before the local playlist is replaced, so it compares the service's list
            // with the old local one.
            boolean applyPlaylist = false;
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Apply the loaded playlist to the audio service only if the service has no
                // playlist or is playing the same playlist.
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist))) {
                    applyPlaylist = true;

                }

                // Recover the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the loaded playlist
                Playlist newPlaylist = Audio283083_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen and the service as they were.
                if (newPlaylist != null) {

                    // Set the local playlist to the loaded playlist
                    playlist = newPlaylist;

                    // Set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    // The modes saved in preferences replace whatever modes the loaded playlist
                    // carried.
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service's playlist
                    applyPlaylist(playlist);

                    // Display the playlist and set the current track
                    refreshPlaylistView();

                    // Show the Shuffle and Repeat toggles adjusted to the current modes
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Apply the new playlist to the audio service if it's the one being played
                    if (applyPlaylist) {
                        // After applyPlaylist, this sets the list on the service again, with start
                        // index 0, when the service had no list or a matching one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }

                    // Update the seek bar
                    updateSeekBar();

                    // If track is paused, make time view blink
                    if (isPlayingPlaylist()) {
                        // Paused playback of this list restarts the blinker, as onServiceConnected
                        // does.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // There was no saved playlist so expand it
                expandPlaylist();

            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Apply the expanded playlist to the audio service only if the service has no
                // playlist or is playing the same playlist.
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist))) {
                    applyPlaylist = true;
                }

                // Recover the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the expanded playlist
                Playlist newPlaylist = Audio283083_PlaylistManager.getCurrentPlaylist();
                // Same sequence as LOADED, without the save, the seek-bar update or the blinker.
                if (newPlaylist != null) {

                    // Set the local playlist to the expanded playlist
                    playlist = newPlaylist;

                    // Set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service's playlist
                    applyPlaylist(playlist);

                    // Display the playlist and set the current track
                    refreshPlaylistView();

                    // Show the Shuffle and Repeat toggles adjusted to the current modes
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Apply the new playlist to the audio service if it's the one being played
                    if (applyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was delivered.
                hideRefreshAction();

            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283083.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; statuses other than ERROR_EXPANDING change nothing.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                        break;

                        default:
                        break;
                    }
                }
            }
        }
    }


    // Handles when the player service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors player broadcasts in the controls, but only while the service holds this
         * playlist; otherwise the event is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the local playlist is the one being played, respond to the event...
            if (isPlayingPlaylist()) {

            // If the local playlist is not the one being played, leave the controls alone!
            } else {
                return;
            }

            // Apply the change of state
            if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                // The STATE extra carries the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:

                        // Blank the current time and seek handle
                        if (seekBar == null) {
                            // seekBar is null after onStop, so it is looked up again here.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stop blanks the title unless it already shows no_track.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                    break;
                    case Preparing:

                        // Show the track title
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button at once, before a
                            // position exists.
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Change the Play button to Pause
                        updatePlayPauseButtons(true);

                        // Turn off the current-time blinker
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Zero the seek handle
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    break;
                    case Playing:
                        // updateSeekBar also restarts the one-second progress updates for the
                        // playing track.
                        updateSeekBar();

                        // Turn off the current-time blinker
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // Paused keeps the position and blinks the time.
                            blinker.start();
                        }
                    break;
                }

                // For state changes, always update the entire list

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // Display the player's progress
            } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing; the broadcast is
                    // ignored while the seek bar has been released.
                    int position = intent.getIntExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            // Display the NOW-PLAYING text
            } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and the title is not already no_track, so a stopped player shows no
                // leftover title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() ==
                            AudioService.PlaybackState.Stopped) && (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);

            // Track changes need no handling here
            } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {

            // Display the error message
            } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // ************************************************************
    // Helper methods
    // ************************************************************

    private String getSoundTypeLabel(int soundType) {
        // Maps a RingtoneManager type to its label for toasts, and any other value throws
        // IllegalArgumentException; setAsSound passes only the three RingtoneManager types.
        String s = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
            break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return s;
    }


    // Set the current playback time text
    private void setCurrentTimeText(String timeString) {

        // Set the text
        if (currentTimeView == null) {
            // The view is found lazily and cached; until the layout has it, calls do nothing.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }


    /**
     * Finds the seek bar again and syncs it with the service. It is enabled only while the service
     * holds this playlist; for a prepared track it sets the maximum to the duration, shows
     * position and total time (0:00 for -1), starts the progress updates when playing and installs
     * the drag listener, and it then updates the play/pause buttons.
     */
    private void updateSeekBar() {

        // Get the seekBar and set up the event listener
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Enable the seek bar only if this playlist is being played
            if ((audioService != null) && isPlayingPlaylist()) {

                // Set the seek bar
                seekBar.setEnabled(true);

                // Set the maximum elapsed-time value
                if (audioService.isPrepared()) {

                    // Set the maximum and start updating the seek bar
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when no title view is cached, as
                    // after onStop or playTrack.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Get the current seek position
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If it's playing, start the progress updates
                    if (audioService.isPlaying()) {
                        // Starts the ticker, which keeps reposting itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while the service is playing this list;
                        // the time text follows the drag either way.
                        if (fromTouch && (audioService != null)) {
                            if (isPlayingPlaylist()) {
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    private static String getAnalyticsEventName() {
        // Returns "audio_event", the lower-cased "Audio" followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows the repeat mode: OFF uses the repeat icon in the inactive colour, ONE_TRACK uses the
     * repeat-one icon in the primary colour, and ALL_TRACKS uses the repeat icon in the primary
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE only recolours the current
     * icon in the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }


}
