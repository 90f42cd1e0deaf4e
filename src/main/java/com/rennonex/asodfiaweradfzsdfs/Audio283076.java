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

// Shows the tracks of a playlist and plays them through AudioService.
public class Audio283076 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    ////////// begin nested classes //////////
    // Updates the player controls when the audio service broadcasts a change.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the bound service's playlist matches this activity's,
            // so broadcasts about a playlist started from another screen leave these controls as
            // they are; before the service connects, audioService is null and every broadcast is
            // dropped.
            if (isPlayingThisPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // The STATE extra must carry the exact name of a PlaybackState constant:
                    // Enum.valueOf throws NullPointerException for a missing extra and
                    // IllegalArgumentException for any other string, and nothing here catches
                    // either.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button (true is passed, and the playlist match
                        // already holds), takes the title from the service and zeroes the progress
                        // before the new track's duration is known.
                        case Preparing:
                            // Set title string
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // Update play/pause button
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            // Reset progress bar and time
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // resetProgress looks the seek bar up again when onStop has dropped
                            // the reference, which the Preparing branch does not do.
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked only when it currently holds something other
                            // than the no_track message; a null statusText, or the no_track text
                            // itself, is left in place.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;
                        case Playing:
                            shouldUpdateSeekBar();
                            // updateSeekBar re-reads duration and position from the service and,
                            // because the service is now playing, schedules progressRunnable to
                            // tick once per second.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused is the only state that starts the blinking time display;
                            // Preparing, Stopped and Playing each stop it and make the time
                            // visible again.
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Either way, we want to refresh the view's display.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The adapter is null until refreshList first runs, which can come after the
                    // first broadcast when the playlist is still being loaded by the manager.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra defaults to 0, so a broadcast without it rewinds the bar and
                        // shows zero time.
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        // Formatted the same way as in progressRunnable and updateSeekBar, so
                        // broadcast and timer updates show the position alike.
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                        isSeekBarPending();
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String nowPlaying = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // Three outcomes: a null or empty text becomes the no_track message; a
                    // non-empty text while the service is Stopped and the title shows anything
                    // other than no_track becomes an empty string; otherwise the text is shown as
                    // sent. Example: stopped service, title "Song A", incoming "Song B" gives an
                    // empty title.
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        // Keep an already set title while the player is stopped.
                        if ((audioService != null)
                          && (audioService.getState() == AudioService.PlaybackState.Stopped)
                          && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else
                        nowPlaying = getString(R.string.no_track);
                    // setTrackTitle also stores the text in statusText, which onSaveInstanceState
                    // saves and onCreate restores.
                    setTrackTitle(nowPlaying);
                } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                  && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action reaches this branch. A null message leaves the current
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }
    ////////// end nested classes //////////

    ////////// constants //////////
    private final static String AUDIO_ITEM = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extra key for the playlist's folder, sent to SetRingtoneService alongside AUDIO_ITEM and
     * RINGTONE_TYPE; all three keys are put only in setAsSound.
     */
    private final static String AUDIO_FOLDER = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER";
    private final static String RINGTONE_TYPE = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Request code for the system write-settings screen opened by
     * requestWriteSettingsWithPermission; onActivityResult matches on it. It differs from the
     * three storage codes below, which return through onRequestPermissionsResult instead.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Each storage-permission code also names the sound type: setAsSoundWithPermission and
     * onRequestPermissionsResult map 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM, and the code is kept in pendingRequestCode across the asynchronous steps.
     */
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    ////////// static variables //////////
    private static boolean firstRun = true;
    // Static so that it persists across activity instances.
    private static ParentChecker parentChecker =
      new ParentChecker();
    ////////// static methods //////////
    private static String getEventName() {
        // Lower-cases the fixed type word and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase()+"_event";
    }

    // Always false in this build; cache status refreshing is not active.
    private static boolean isCacheActive() {
        return false;
    }

    // Always true in this build.
    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    // Always false in this build.
    private static boolean isSeekBarPending() {
        return false;
    }

    // Always true in this build.
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }
    ////////// instance methods //////////

    private String getTypeName(int type) {
        // Maps a RingtoneManager type to the localized label placed inside setAsSound's toasts.
        // Only the three sound types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return typeName;
    }

    /**
     * Records the request code and row in pendingRequestCode and pendingPosition first, because
     * the rationale dialog, the permission callback and onActivityResult all finish later and read
     * them back. With the storage permission granted it sets the sound at once; otherwise it asks,
     * through a confirmation dialog first when Android reports that a rationale should be shown.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so the request is explained before it is made a second time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Verify user action
                showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode rather than the method parameter
                                // because the listener runs later; onRequestPermissionsResult then
                                // takes the row from pendingPosition.
                                ActivityCompat.requestPermissions(Audio283076.this,
                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  pendingRequestCode);
                                // See onRequestPermissionsResult for result.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button value, abandons the request so a
                                // later permission result or onActivityResult finds no pending
                                // row.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside touch abandons the request
                        // the same way as the negative button.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Request permissions
                ActivityCompat.requestPermissions(this,
                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  requestCode);
            }
        } else {
            // Granted path: the request code alone selects the sound type; an unknown code sets
            // nothing but still clears the pending values below.
            switch (requestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no asynchronous step follows on this path.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row index is valid,
     * the item is not a live stream and, for ringtones only, that the device has phone service;
     * the first failed check shows a long toast and stops. When all pass, SetRingtoneService is
     * started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index, such as a pendingPosition of -1, leaves item null and
                // ends in the could-not-get-item toast rather than an exception.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // A live stream cannot be saved as a sound.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                          getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                          Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // The phone-service check applies only to ringtones; notification and
                        // alarm sounds are allowed on devices without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Run service to save sound file to storage and set it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(AUDIO_ITEM, item);
                        intent.putExtra(AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; clicks from views with none of these ids are ignored.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service even if another playlist
                    // was playing there, then asks it to play the current row, or row 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                      null, this, audioService.getClass());
                    if (playlist != null)
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    else
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", 0);
                    // The same PLAYER_TYPE 0 is sent with the start intent in onStart.
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If another playlist is playing, move back in our own playlist only.
                if (isPlayingThisPlaylist()) {
                    // With the service on this playlist, the service moves between tracks and
                    // reports through broadcasts; otherwise only this list's current index changes
                    // and nothing starts playing.
                    startService(new Intent(audioService.getPreviousAction(),
                      null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // previous() changes only the local current index; notifying the adapter
                    // redraws the rows so the new current one shows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // If another playlist is playing, move forward in our own playlist only.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                      null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells Playlist the move came from the user; how shuffle and repeat
                    // modes affect the step is decided inside Playlist.advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL goes to SHUFFLE and any other value to
                // SEQUENTIAL, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the current mode is read
                // from preferences, so it matches what setRepeatMode last stored.
                Playlist.RepeatMode mode = getRepeatMode();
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
                          getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283076_activity_title);
        // Inflate the container for the player controls and set up the buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
            // instead of taking one from the stub.
            stub.setInflatedId(-1);
            // If inflation yields no view the stub is hidden; the button lookups below then return
            // null and are skipped.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often;
        // prev, next and the mode indicators are only wired to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleState = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleState != null)
            shuffleState.setOnClickListener(this);
        ImageButton repeatState = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatState != null)
            repeatState.setOnClickListener(this);
        // Initialize our list view and layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView must be in the layout: it is used without a null check here, in
        // playTrack and in onServiceConnected.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // We do not set up the adapter until the first call of refreshList(), which occurs
        // after we have loaded (or started loading) the playlist.
        if (accentColor == -1)
            accentColor = DisplayNames.getDefaultId(this);
        // Becomes true when the saved state had a pending lookup or an open info dialog; it makes
        // the playlist file load with a zero maximum age below instead of the one-day limit.
        boolean needNonNullInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState, including the "LastBad7Html"
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // onSaveInstanceState writes this key only when a lookup was pending, so a missing key
            // yields null here.
            needNonNullInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring through setTrackTitle both stores the text and shows it in the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Both flags are restored so onCreateOptionsMenu, which runs after onCreate, can keep
            // the refresh item and start its spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            needNonNullInfo = false;
        // pendingRefresh starts false on every creation; refreshList and onServiceConnected only
        // start row 0 when it is set.
        pendingRefresh = false;
        // When the playlist manager is loading our playlist, don't try to load it here as well.
        if (!Audio283076_PlaylistManager.isLoading(this)) {
            // Decided from the track-type and track-file arrays; when true, the playlist comes
            // from the manager's file instead of straight from resources.
            playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio283076_track_types, R.array.Audio283076_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. Zero is passed instead when a
                // track-info dialog was open or pending in the restored state.
                if (!showingTrackInfo && !needNonNullInfo)
                    // After a day, consider the information in our playlist file stale.
                    maxAgeMillis = 24L * 60L * 60L * 1000L;
                else
                    maxAgeMillis = 0L;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id and class name are the same values expandPlaylist gives the manager, so
                // playlists built here and there carry the same id and class name.
                expander.playlistId = "Audio283076/playlist_768836_703316_283076";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                  R.array.Audio283076_track_files, R.array.Audio283076_track_titles,
                  R.array.Audio283076_track_descriptions, R.array.Audio283076_track_types);
                // Modes come from the shared preferences, so a rebuilt list keeps the user's last
                // shuffle and repeat choice.
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                // On this first call refreshList creates the adapter.
                refreshList();
            }
        } else {
            // While the manager is already loading, a fresh start still works out expandability,
            // while a recreated activity keeps its restored values; the playlist then arrives
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio283076_track_types, R.array.Audio283076_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner, or defers it until the options menu exists.
            if (Audio283076_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        // Redirect the volume hard buttons to music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Pass -1 to take the control colors from the toolbar theme.
        applyTheme(-1);
    }
    
    /**
     * Builds the two managed dialogs the first time showDialog asks for each id; onPrepareDialog
     * then fills the info dialog or starts the lookup for the wait dialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Get and inflate our track info layout.
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Both ways of closing the dialog clear showingTrackInfo, so
                            // onSaveInstanceState no longer saves it as open.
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
            case TRACK_INFO_WAIT_DIALOG_ID:
                // An indeterminate spinner that stays until showTrackInfo removes it or the user
                // cancels.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel while no task is running only dismisses the dialog; with a
                        // task, the task is cancelled with interruption and the lookup state
                        // cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog drops the managed instance, so the next showDialog
                            // builds a fresh one and onPrepareDialog starts a new lookup.
                            removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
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

    // Dialog showing the track information.
    final static int TRACK_INFO_DIALOG_ID = 2;
    // Progress dialog shown while the track information is retrieved.
    final static int TRACK_INFO_WAIT_DIALOG_ID = 3;
    /**
     * Inflated content of the track-info dialog; null until that dialog is first created.
     */
    private View infoView;

    // The item whose track info is being retrieved.
    AudioItem pendingItem;
    // The task retrieving the track info.
    TrackInfoTask trackInfoTask;

    // The stream address that last failed to deliver metadata.
    volatile String lastBadHtml;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Whether the playlist goes through Audio283076_PlaylistManager; it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start row 0 and reset the flag.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheActive();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts; SAVED is
            // part of the filter but needs no work here.
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because matches(playlist) must compare
                // the service's list with the old playlist. True when the service has no list or
                // is on this screen's list.
                boolean hadAutomaticPlaylist = (audioService != null)
                  && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // Change our playlist according to preferences and data in the playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes from preferences override whatever modes the loaded file carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded playlist in a static slot, which is read here.
                Playlist loadedPlaylist = Audio283076_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before the adapter refresh so the current index already
                    // points at the track the service plays.
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeButtons();
                    // Save the current playlist back to disk so that our revisions take effect.
                    savePlaylist();
                    // Only a service that had no list or this screen's list is switched to the new
                    // one; another screen's playlist keeps playing.
                    if (hadAutomaticPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateSeekBar();
                    updateSeekBar();
                    isSeekBarPending();
                    // If we are paused, start blinking the timer.
                    if ((audioService != null) && isPlayingThisPlaylist()
                      && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheActive();
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file: the list is rebuilt from resources, and expandPlaylist asks the
                // manager to save it afterwards.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that savePlaylist is not called, since
                // the expand request set SAVE_AFTER_EXPANDING, and the spinner is hidden
                // afterwards.
                boolean hadAutomaticPlaylist = (audioService != null)
                  && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // Change our playlist according to preferences and data in the playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio283076_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeButtons();
                    if (hadAutomaticPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheActive();
                }
                // Hidden even when no playlist was delivered, so the spinner does not keep
                // turning.
                hideRefreshItem();
            } else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant; valueOf throws for any other string.
                String statusString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(
                      statusString);
                    switch(status) {
                        // Only an expansion error stops the spinner; other statuses leave it as it
                        // is.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }                    
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Refreshes the cache states of the playlist items in the background.
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Audio283076 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread over every row of the playlist, stopping early when cancelled,
         * and returns TRUE when any cache entry was changed so onPostExecute knows to rebind rows.
         * It needs both the playlist and the cache service; with either missing it returns FALSE.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateDisplay = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean entireFileCaching = CacheSettings.isCacheEnabled();
                boolean streamQueuing = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With another playlist on the service, AudioItem.empty() is the item every
                    // row is compared against, so the comparisons below have a non-null target.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    if (playingThisPlaylist)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    // The size is read once; the loop also ends as soon as cancel() has been
                    // called.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromPath = item.uri;
                            boolean isPlayingThisItem = item.matches(playingItem);
                            // Look for the associated cache item.
                            if (activity.cacheService.containsItem(fromPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromPath);
                                // Make sure it was not deleted outside of the app.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // Existence is checked only with whole-file caching on; with
                                    // it off fileExists stays false, so every entry marked
                                    // downloaded is marked not downloaded.
                                    if (entireFileCaching) {
                                        if (activity.cacheService != null) {
                                            if ((fromPath != null) && (fromPath.length() > 0)) {
                                                File fileObj = new File(activity.cacheService.getItemPath(fromPath));
                                                fileExists = fileObj.exists();
                                            }
                                        }
                                    }
                                    // Each flip sets updateDisplay so the rows are redrawn after
                                    // the run.
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(fromPath, false);
                                        if (!updateDisplay)
                                            updateDisplay = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry starts downloading only when auto-download is on
                                // and the item is downloadable and not live.
                                if (streamQueuing && (status == CacheItem.CacheState.QUEUED)) {
                                    // Live streams are not downloaded.
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                  (status == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is reset to STOPPED.
                                    if (!playingThisPlaylist || !isPlayingThisItem) {
                                        activity.cacheService.setItemStatus(fromPath, 
                                          CacheItem.CacheState.STOPPED);
                                        if (!updateDisplay)
                                            updateDisplay = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThisPlaylist && isPlayingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStream = activity.audioService.isStreaming();
                                    if (isStream) {
                                        activity.cacheService.setItemStatus(fromPath,
                                          CacheItem.CacheState.STREAMING);
                                        if (!updateDisplay)
                                            updateDisplay = true;
                                    } else {
                                        activity.cacheService.setItemStatus(fromPath,
                                          CacheItem.CacheState.PLAYING);
                                        if (!updateDisplay)
                                            updateDisplay = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromPath,
                                      CacheItem.CacheState.PAUSED);
                                    if (!updateDisplay)
                                        updateDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-file check runs; play states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromPath = item.uri;
                            // Look for the associated cache item.
                            if (activity.cacheService.containsItem(fromPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromPath);
                                // Make sure it was not deleted outside of the app.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (entireFileCaching) {
                                        if (activity.cacheService != null) {
                                            if ((fromPath != null) && (fromPath.length() > 0)) {
                                                File fileObj = new File(activity.cacheService.getItemPath(fromPath));
                                                fileExists = fileObj.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(fromPath, false);
                                        if (!updateDisplay)
                                            updateDisplay = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed into an Object because the task is a raw AsyncTask.
            return new Boolean(updateDisplay);
        }
    
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; rows are rebound only when the run was not cancelled and
            // something changed.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && (needUpdate)) {
                if (activity.recyclerView != null) {
                    // Rebind all views.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Builds the row menu: the group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the list index, which onContextItemSelected
     * reads back. A missing playlist or invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row's item exists; the sound and share
                    // entries are added either way.
                    menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry is hidden on devices without phone service, matching the
                // check in setAsSound.
                if (ringtoneEnabled && hasCellularService())
                    menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Return true if the context item was something we processed instead of passing on.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // intent is set only by the share and unbound cache branches, and handled is assigned in
        // every case that does not return super's answer directly.
        Intent intent = null;
        AudioItem audioItem;
        boolean handled;
        // The item id carries the list position set in onCreateItemContextMenu; -1 means the item is
        // not a row entry and goes to super.
        int menuIndex = item.getItemId();
        if (menuIndex != -1) {
            // Groups 1 to 4 and 6 are the entries added by onCreateItemContextMenu; groups 11 to
            // 19 drive playback and the audio cache.
            switch (item.getGroupId()) {
                case 1:
                    handled = true;
                    if (ringtoneEnabled) {
                        // Without the write-settings permission the user is sent to the system
                        // settings first; onActivityResult then continues with the
                        // storage-permission step for the same row.
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, menuIndex);
                        else
                            requestWriteSettingsWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, menuIndex);
                    }
                    break;
                case 2:
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuIndex);
                        else
                            requestWriteSettingsWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuIndex);
                    }
                    break;
                case 3:
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, menuIndex);
                        else
                            requestWriteSettingsWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, menuIndex);
                    }
                    break;
                case 4:
                    handled = true;
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                // The share text names the selected row's track, not what the
                                // service plays; the fallback uses the display name looked up with
                                // accentColor.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to,
                                      DisplayNames.getName(this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                  Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    handled = true;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // pendingItem is set before showDialog because onPrepareDialog for the
                            // wait dialog reads it to choose and start the lookup.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_WAIT_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    handled = true;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are cached. With the cache service
                            // bound the call goes straight to it; otherwise a DOWNLOAD intent
                            // carries the uri, and group 11 asks for autoplay where group 12 does
                            // not.
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                // The cache service may not have been bound yet.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", 
                                      null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    handled = true;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                // The cache service may not have been bound yet.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", 
                                      null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    handled = true;
                    // Cancelling needs the bound cache service; while it is unbound nothing
                    // happens.
                    if ((playlist != null) && (cacheService != null)) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                    handled = true;
                    // Groups 14 and 15 both play the row.
                    playTrack(menuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    handled = true;
                    playTrack(menuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop (groups 16 and 17) act only when the row is the
                            // current track of the playlist the service holds; autoplay is
                            // switched off first.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(),
                                  null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(),
                                  null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 18:
                    handled = true;
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh;
                        // Group 18 on the current track rewinds the service to 0 and, when the
                        // cache is bound, clears the stored progress; on any other row it only
                        // clears the stored progress, and only when the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            // Stop and rewind.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(menuIndex), 0);
                            refresh = true;
                        } else if (cacheService != null) {
                            // Clear the progress.
                            cacheService.setItemProgress(playlist.getUri(menuIndex), 0);
                            refresh = true;
                        } else
                            refresh = false;
                        if (refresh) {
                            // Refresh the view.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    handled = true;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            // The cache service may not have been bound yet.
                            if (cacheService != null) {
                                // Deleting works bound or unbound, the unbound path through a
                                // DELETE intent to AudioCacheService.
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                  null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's result directly, so handled stays unassigned
                    // on that path.
                    return super.onContextItemSelected(item);
            }
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }
    
    /**
     * Last toolbar swatch color, painted as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from DisplayNames.getDefaultId and the share
     * fallbacks pass it to DisplayNames.getName.
     */
    int accentColor = -1;
    /**
     * True while the track-info dialog is showing; saved across recreation and cleared by both
     * ways of closing the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Refresh menu item whose action view is swapped for a progress layout; null when no menu
     * exists or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Shows the spinner at once when the menu item exists; otherwise sets the flag so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    void hideRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Bound cache service; null until onServiceConnected sets it, and the cache actions in
     * onContextItemSelected fall back to intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
          IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference holds the service; a
            // binder of another type fails the cast.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file.
            cacheService.switchCache("Audio283076_cache.dat");
            isCacheActive();
        }
 
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the bound flag and the session are cleared; cacheService keeps its last
            // reference.
            cacheSession = null;
            isCacheActive();
        }
    };

    /**
     * Used by savePreferences to find the first fully visible row and by refreshList to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Looked up lazily by setTrackTitle and cleared in onStop and playTrack; updateSeekBar treats
     * null as a sign that the title must be taken from the service again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    // Track progress
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blink runnable and stopBlinking do nothing while
     * it is null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set when the player binding connects and cleared in onDestroy; handlers check it for null
     * because clicks and broadcasts can come before the connection.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceStarting together keep onStart from binding twice; onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * May be swapped for the service's own instance in onServiceConnected or for the manager's in
     * PlaylistManagerReceiver; comparisons with the service's list go through matches.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * Text last given to setTrackTitle; saved across recreation.
     */
    private String statusText;

    /**
     * These flags gate the context-menu entries and the handlers behind them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Request code and list position of a pending set-as-sound request; -1 when none.
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int newActivityColor) {
        // -1 means no swatch color was found; the controls' background is then left as it is.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        // newActivityColor may itself be -1, in which case applyTheme falls back to the toolbar
        // theme's text color.
        applyTheme(newActivityColor);
    }

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private void applyTheme(int newAccentColor) {
        // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
        if (newAccentColor == -1) {
            // Take the control color from the toolbar theme.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else
            activeColor = newAccentColor;
        // The shuffle and repeat indicators use a blend of the active color and the toolbar theme.
        inactiveColor = activeColor;
        // The secondary color is derived from the active one, so the indicators follow the accent.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
              activeColor);
        }
        // Change the colors on the main player screen.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, title and both time texts get the active color; shuffle and
        // repeat get the inactive one until updateShuffleButton or updateRepeatButton recolor them
        // for their mode.
        if (playButtonView != null)
            playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null)
            pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null)
            prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null)
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    /**
     * Created with the activity on the UI thread, so runnables posted from lookup callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped on every blink tick.
     */
    private boolean blinkOn = false;

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if blinkOn is set and hides it otherwise, then flips the
            // flag; starting from false, the first tick hides the time.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlinking() {
        // The controller is stopped only once currentTimeView has been looked up; before that the
        // call does nothing.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            // Stopping may leave the view invisible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283076_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities used for navigation are listed in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so its state is shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here; every result, this one
        // included, still goes to super below.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both pending values must be set; the flow resumes with the
                    // storage-permission step for the same request code and row.
                    if((pendingRequestCode != -1) && (pendingPosition != -1))
                        setAsSoundWithPermission(pendingRequestCode, pendingPosition);
                } else {
                    // Still no write-settings permission, so the request is dropped.
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Ends a running lookup, drops the pending item and the service reference, and stops the
        // blink ticks.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed decides whether super also sees the item.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Scroll position and playback state are saved before the manager rebuilds the
                // list, and refreshList scrolls back to the saved row.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // consumed stays false for both shuffle entries, so super also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.share:
                // Built from a prepared service's now-playing text plus, for remote items, the
                // item's uri; otherwise from this playlist's current item; otherwise a generic
                // text with the display name. Example: now playing "Song" with a remote item gives
                // the listening_to text for "Song", a space, then the uri.
                String shareText = "";
                // A prepared service is used even when it plays another screen's playlist.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0)) {
                        // The no_track message is never shared as a track name.
                        if (!track.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, track);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Append the link of the current track.
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // buildNowPlayingText already wraps its result in the listening_to string.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                      DisplayNames.getName(this, accentColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        // Unhandled ids and the two shuffle entries go to super.
        return (consumed || super.onOptionsItemSelected(item));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon; with sharing disabled the item is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable playlists; a spinner requested earlier through
        // showRefreshItem is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } else {
            // With refreshItem null, later showRefreshItem calls only set the deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload with the inflater.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item for the user's shuffle mode.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu is shown, so the checked entries follow the preferences even
        // after changes made with the on-screen indicators.
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        // Check the item for the user's repeat mode.
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                // Unknown modes check the off entry, matching the default case.
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled from the trackInfo fields; the wait dialog instead starts the
        // lookup for pendingItem.
        if (id == TRACK_INFO_DIALOG_ID) {
            // Fill the info view with the stored track info.
            if (showingTrackInfo && (infoView != null)) {
                // Filled only while showingTrackInfo is set; a missing or empty title shows the
                // no-title message.
                TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, rule and text when its value is non-empty and hides all three
                // with GONE otherwise.
                View labelTextView = infoView.findViewById(R.id.artist_heading);
                View horizontalRuleView = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.VISIBLE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.GONE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelTextView = infoView.findViewById(R.id.album_heading);
                horizontalRuleView = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.VISIBLE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.GONE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelTextView = infoView.findViewById(R.id.year_heading);
                horizontalRuleView = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.VISIBLE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.GONE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelTextView = infoView.findViewById(R.id.shoutcast_heading);
                horizontalRuleView = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.VISIBLE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.GONE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelTextView = infoView.findViewById(R.id.description_heading);
                horizontalRuleView = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.VISIBLE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out;
                            // trackInfoScrollY is 0 for a fresh lookup and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelTextView != null)
                        labelTextView.setVisibility(View.GONE);
                    if (horizontalRuleView != null)
                        horizontalRuleView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_WAIT_DIALOG_ID) {
            // Copied to a final local because the metadata callbacks capture it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless isNewHtml rejects the uri (null, or
                // the uri that failed last), in which case empty metadata is shown at once without
                // a request; other items use an asset or a remote lookup.
                if (item.type.isLive()) {
                    // Retrieve the stream metadata in the background, unless this stream
                    // failed last time.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener callbacks = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata resultInfo) {
                                // Success clears the failure mark; a null result records this uri,
                                // so the next request for the same stream skips the fetch and
                                // shows title-only info.
                                if (resultInfo != null) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, resultInfo);
                                } else {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The result that follows tells success from failure.
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callbacks);
                        // Stored so that cancelling the wait dialog or onDestroy can cancel the
                        // task.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else
                        showTrackInfo(item, StreamMetadata.empty());
                } else {
                    pendingItem = item;
                    TrackInfoListener callbacks = new Audio283076TrackInfoListener(this, item);
                    // Assets are opened as file descriptors from the app package; any other
                    // non-live item is looked up by its uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        trackInfoTask = assetTask;
                        try {
                            String path = null;
                            String rawPath = item.uri;
                            // playlist is still null while a restored dialog waits for the load.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as is.
                            if ((folder == null) || "".equals(folder))
                                path = rawPath;
                            else
                                path = folder + "/" + rawPath;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing or stored compressed.
                            assetTask.execute(getAssets().openFd(path));
                        } catch(IOException e) {
                            e.printStackTrace();
                            // On failure the lookup state is cleared and basic info built from the
                            // item is shown on the next loop pass.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio283076BasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item (e.g. after cancel), the wait dialog is closed with a
                // message on the next loop pass, not during its own preparation.
                handler.post(new Audio283076TrackInfoErrorRunnable(this));
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
        // Handles the three storage requests using the row in pendingPosition; an empty
        // grantResults, as after an interrupted request, or a denial sets nothing.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if ((grantResults.length > 0)
                 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0)
                 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0)
                 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload: EXPANDED triggers a fresh expansion, SAVED a reload of
        // the file if under a day old, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio283076_PlaylistManager.readStatus(
              this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                // Make sure we do not load data that is more than a day old.
                loadPlaylistFile(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when non-null; onCreate reads a missing key as null.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is taken from the live dialog view; without a showing dialog the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && (infoView != null)) {
            View scrollViewRef = infoView.findViewById(R.id.scrollview);
            if (scrollViewRef != null) {
                trackInfoScrollY = scrollViewRef.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info fields are saved even when no dialog is showing; onCreate restores all of them.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the service.
        if (!serviceBound && !serviceStarting) {
            // Set before bindService so another onStart before the connection does not bind again.
            serviceStarting = true;
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null,
              this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE travel on the binding intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none is in place, so repeated onStart
        // calls do not register twice.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Monitor the progress of the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // With the service not yet connected the bar is disabled here, and onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persist the playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Audio283076_PlaylistManager.isSaving(this)) {
            // Saved unless the manager is already saving, so two saves are not queued.
            savePlaylist();
        }
        // Shut down the cache refresh task if it has not yet finished.
        if (cacheRefreshTask != null) {
            // Cancelled with interruption; a cancelled AsyncTask does not call onPostExecute, so
            // no rows are rebound.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            // Unbinding and resetting both flags lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // The view references are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        // Also drops any deferred spinner request.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    private void applyPlaylist(Playlist playlist) {
        // Aligns the new playlist's current index with the track the service plays, copies the
        // service state and hands the list over. The callers pass the field itself after assigning
        // it, so this.playlist and the parameter are the same object.
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            // With no service playlist there is nothing to align; the list is handed over
            // directly.
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list already equals the new one, the index search is skipped.
                if (!serviceList.isEqualTo(this.playlist)) {
                    // Leave lists changed externally alone.
                    if (!serviceList.matches(playlist))
                        return;
                    // Preserve the current track if the new list contains it.
                    int currentTrack = serviceList.getCurrentIndex();
                    // If the service's current index is missing or the new list's item there is not
                    // the one the service is playing, the item is searched in the new list. The
                    // search tries the item first, then its uri.
                    if ((currentTrack == -1)
                      || !playlist.isValidIndex(currentTrack)
                      || !playlist.getItem(currentTrack).matches(audioService.getCurrentItem())) {
                        // Example: the service plays item X at its index 3 while the new list
                        // holds X at index 5; index 3 of the new list does not match X, so indexOf
                        // finds 5 and that becomes the current index. If neither the item nor its
                        // uri is found, the index is -1 and the current index is left unchanged.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1)
                                currentTrack = playlist.indexOf(currentItem.uri);
                        } else
                            currentTrack = -1;
                    }
                    if (playlist.isValidIndex(currentTrack))
                        playlist.setCurrentIndex(currentTrack);
                }
                // The service state is copied so savePreferences records it with the list.
                playlist.playbackState = audioService.getState();
            }
            // Reached both after alignment and when the service had no list; only a list from
            // another screen returns early above.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }
    
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever of the three parts are non-empty,
        // appends the uri for remote items, and wraps the result in the listening_to string.
        // Example: title "Song", artist "A", no album, year "1999" on a local item gives "Song (A,
        // 1999)". Without a title the uri alone is used, and without either an empty string is
        // wrapped.
        String result = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                result = item.title;
                boolean itemHasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean itemHasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean itemHasYear = (item.year != null) && (item.year.length() > 0);
                if (itemHasArtist || itemHasAlbum || itemHasYear) {
                    // Append artist, album and year.
                    String artistAlbum = result+" (";
                    if (itemHasArtist) {
                        artistAlbum += item.artist;
                        if (itemHasAlbum)
                            artistAlbum += ", "+item.album;
                        if (itemHasYear)
                            artistAlbum += ", "+item.year;
                    } else if (itemHasAlbum) {
                        artistAlbum += item.album;
                        if (itemHasYear)
                            artistAlbum += ", "+item.year;
                    } else if (itemHasYear) {
                        artistAlbum += item.year;
                    }
                    artistAlbum += ")";
                    result = artistAlbum;
                }
                // Append the link of the track.
                if (item.isRemote()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0))
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }
    
    private void setTrackTitle(String track) {
        // statusText is stored even when no view exists, so the text survives until a view or the
        // saved state uses it.
        statusText = track;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(track);
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Ask the playlist manager to load the playlist file.
    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager gets the file name and the oldest data it should accept, in milliseconds.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.action.LOAD", 
          null, Audio283076.this, Audio283076_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", 
          "Audio283076_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fill in the track info on the UI thread and show it as a dialog.
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The lookup state is cleared at once, before the dialog work runs on the handler's
        // thread, so a cancel in between finds no task to cancel.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            final StreamMetadata fMetadata = metadata;
            final AudioItem fItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed rather than dismissed, so the next lookup creates
                    // it again.
                    Audio283076.this.removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                    String textToAppend = null;
                    String newLine = System.getProperty("line.separator");
                    // Compared by reference with StreamMetadata.empty(); that value falls through
                    // to title-only info.
                    if ((fMetadata != null) && (fMetadata != StreamMetadata.empty())) {
                        textToAppend = fMetadata.getSongTitle();
                        // Example: title "Radio One" and song "Tune" give "Radio One", two line
                        // separators, then "Tune".
                        if (textToAppend.length() > 0)
                            trackInfoTitle = fItem.title +newLine+newLine+ textToAppend;
                        else
                            trackInfoTitle = fItem.title;
                        // A non-zero online value selects the online label; current and unique
                        // listeners, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = ((fMetadata.online != 0)
                          ? Audio283076.this.getString(R.string.metadata_status_online)
                          : Audio283076.this.getString(R.string.metadata_status_offline)) +
                          newLine +
                          Audio283076.this.getString(R.string.metadata_current_listeners, 
                            fMetadata.currentListeners, fMetadata.uniqueListeners) + newLine +
                          Audio283076.this.getString(R.string.metadata_peak_listeners, fMetadata.peakListeners) + newLine +
                          Audio283076.this.getString(R.string.metadata_max_listeners, fMetadata.maxListeners) + newLine +
                          Audio283076.this.getString(R.string.metadata_bitrate, fMetadata.bitrate);
                    } else {
                        trackInfoTitle = fItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;
                    // A new info dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // This will cause onPrepareDialog to be called with the appropriate dialog.
                    Audio283076.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio283076.this.isNewHtml(fItem.uri);
                }
            });
        }
    }
   
    /**
     * Readies the track info dialog for a finished lookup, as showTrackInfo does: the lookup is
     * dropped, so a cancel or a recreation starts no other, and the dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    private boolean isNewHtml(String html) {
        // Example: with lastBadHtml holding uri U, isNewHtml(U) is false while any other non-null
        // uri is true; null is false.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Filled by showTrackInfo and the track-info listener, read by onPrepareDialog and kept across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    // Updates the seek bar and time every second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops on its own when the service reference or the seek bar reference is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // -1 means no position; ProgressBar clamps the value to its range, so the
                        // bar shows the start.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules only while playing; after a pause the loop ends until a Playing
                    // broadcast calls updateSeekBar again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else
                    isSeekBarPending();
            }
        }
    };

    private void updateSeekBar() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only for this screen's playlist; for any other the user cannot
            // seek.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, as after playTrack or onStop, means the title is
                    // refreshed from the service.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else 
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        // Use a runnable to update at regular intervals.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else
                    seekBar.setProgress(0);
                // A new listener replaces the old one on each call; the touched flag separates
                // user drags from setProgress calls made by the code.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean touched) {
                        if (touched && (audioService != null)) {
                            if (isPlayingThisPlaylist()) 
                                audioService.seekTo(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) 
    {
        // Toggle play and pause buttons depending on state.
        boolean playing = ((isPlaying) && isPlayingThisPlaylist());
        // Pause shows only while playing this screen's playlist; play shows in every other case.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is completely visible; 0 is saved then.
            int currentFirstCompletelyVisiblePosition = 
            layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentFirstCompletelyVisiblePosition == -1)
                currentFirstCompletelyVisiblePosition = 0;
            // getPreferences is this activity's private file, separate from the shared file that
            // holds the modes.
            SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
            if (mainPrefs != null) {
                SharedPreferences.Editor editor = mainPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentFirstCompletelyVisiblePosition);
                    if (playlist != null) {
                        // Playback state and current index are stored with the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Set the mode on our playlist, on the service's playlist and in the preferences.
        if (playlist != null) {
            // This screen's list is reshuffled on every switch to SHUFFLE.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is shuffled only when its order differs from ours, or when
                    // this screen has no playlist.
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                } else
                    servicePlaylist.shuffle();
            }
        }
        // Set the visual indicator.
        updateShuffleButton(mode);
        // Register the change in our preferences.
        SharedPreferences mainPrefs = getSharedPreferences(
          "com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads.
        if (mainPrefs != null) {
            SharedPreferences.Editor editor = mainPrefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE_NAME, mode.name());
                editor.commit();
            }
        }
        // Menu calls pass null and show no toast.
        if ((toastString != null) && (toastString.length() > 0))
            showToast(toastString);
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(mode) {
                // SHUFFLE only recolors, keeping the drawable already set.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // Update the repeat mode through service reference, then through playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // The service gets the mode through its setter, this screen's list through the field.
        if (playlist != null)
            playlist.repeatMode = mode;
        // Set the visual indicator.
        updateRepeatButton(mode);
        // Register the change in our preferences.
        SharedPreferences mainPrefs = getSharedPreferences(
          "com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (mainPrefs != null) {
            SharedPreferences.Editor editor = mainPrefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE for getRepeatMode.
                editor.putString(PREFERENCE_REPEAT_MODE_NAME, mode.name());
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(mode) {
                // ALL_TRACKS and OFF share the plain repeat icon and differ only in color;
                // ONE_TRACK uses the repeat-one icon.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                      R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, 
                      R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                      R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                      R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // off
                    repeatButton.setImageDrawable(getResources().getDrawable(
                      R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeButtons() {
        // Both modes come from preferences, so the indicators match the user's last choice.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    // Ask the playlist manager to expand the playlist from the resource arrays and
    // save it. Shows the refresh progress while this is happening.
    private void expandPlaylist() {
        // Seeds the manager's static slot with a playlist built from the expander's id, source,
        // modes and class name, then sends the four resource array ids and the file name.
        Intent intent = new Intent(
          "com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.action.EXPAND", null,
          getApplicationContext(), Audio283076_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283076/playlist_768836_703316_283076";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Stored before startService so it is in place when the manager handles the intent.
        Audio283076_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio283076_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio283076_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio283076_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio283076_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
          "Audio283076_playlist.json");
        // Asks the manager to write the file afterwards, which is why PLAYLIST_EXPANDED handling
        // does not call savePlaylist.
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh progress.
        showRefreshItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
          "com.rennonex.asodfiaweradfzsdfs.Audio283076.PlaylistManager.action.SAVE", null,
          Audio283076.this, Audio283076_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
          "Audio283076_playlist.json");
        // The playlist to save travels through the manager's static slot, not the intent; the file
        // name matches the one loadPlaylistFile reads.
        Audio283076_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Show the current playlist in the list view.
    void refreshList() {
        // With no RecyclerView this does nothing.
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its item-click and
            // context-menu listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                  R.layout.audio_list_row_audio283076));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Restore scroll position.
            SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
            if (mainPrefs != null) {
                // Restores the row saved by savePreferences, or row 0 when none was saved.
                int currentFirstCompletelyVisiblePosition = mainPrefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(currentFirstCompletelyVisiblePosition);
            }
            // With a pending refresh, row 0 starts when the service is stopped, or paused on
            // another playlist.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean listsAreEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private final static String PREFERENCE_PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
    /**
     * Reads the mode from the shared file with SEQUENTIAL as default; the fallback below applies
     * only if the preferences object is null. A stored string naming no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences mainPrefs = getSharedPreferences(
          "com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (mainPrefs != null) {
            result = Playlist.ShuffleMode.valueOf(mainPrefs.getString(
              PREFERENCE_PLAYLIST_MODE_NAME, 
              Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private final static String PREFERENCE_REPEAT_MODE_NAME = "REPEAT_MODE";
    /**
     * Same lookup as getShuffleMode, with OFF as default and the same valueOf rule.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences mainPrefs = getSharedPreferences(
          "com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (mainPrefs != null) {
            result = Playlist.RepeatMode.valueOf(mainPrefs.getString(
              PREFERENCE_REPEAT_MODE_NAME, 
              Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;    
        }
        return result;
    }
    
    /**
     * Stores the pending code and row, then sends a confirmed user to the system settings screen
     * for this package; onActivityResult continues under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Verify user action and open the system settings if confirmed.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
            @Override 
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        // See onActivityResult for result.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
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

    private void showConfirmDialog(String message,
          DialogInterface.OnClickListener listener, 
          DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean canWriteSettings() {
        boolean result = false;
        // From API 23 the user grants this permission at run time, so it is checked; below that
        // the code treats it as granted.
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    private boolean hasCellularService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE counts as
            // none.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    private boolean isPlayingThisPlaylist() {
        // Compared with matches, so the service's playlist can be a different instance of the same
        // list.
        return ((audioService != null) && 
          (playlist != null) && 
          playlist.matches(audioService.getPlaylist()));        
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    @Override
    public final void onItemClick(int which) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (which >= 0) {
            playTrack(which);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
          IBinder service)
        {
            // Same binder form as the cache connection.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Reset the UI.
            updateSeekBar();
            isSeekBarPending();
            // If we are currently paused, start blinking the timer.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            // Pass the service our track list.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours is adopted, so this screen and the
                // service share one instance; a non-empty list from another screen is left
                // playing; a null or empty service list is replaced by ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy of our playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheActive());
                        isCacheActive();
                        // recyclerView must exist here, as set in onCreate.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheActive());
                }
                isCacheActive();
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Mode indicators are redrawn from preferences once connected.
            updateModeButtons();
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here.
            serviceBound = false;
        }
    };

    // Tell the service to play the track at the given list position.
    private void playTrack(int position) {
        // The index is set before the adapter lookup so the highlighted row moves even when
        // nothing is played.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        // Nothing is sent when the adapter has no item at the position or the service is not
        // connected.
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if ((item != null) && (audioService != null)) {
            // This list replaces whatever the service held, autoplay is turned off, and the play
            // intent names the row.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, 
              this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar take the title from the
            // service.
            trackTitleView = null;
            // Make sure the service connection exists.
            if (!serviceBound) {
                // When not bound, the same play intent is used to bind and onServiceConnected
                // refreshes the seek bar; when bound, the bar is refreshed now.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the Toast is created once with empty text and
        // reused.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
