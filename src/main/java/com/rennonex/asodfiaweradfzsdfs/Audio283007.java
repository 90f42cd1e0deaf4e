/*
 * Drives a music player screen that lists a playlist in a RecyclerView, controls a bound
 * AudioService (play, pause, seek, shuffle, repeat) and offers per-track actions such as track
 * info, sharing and setting a track as a system sound. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by Audio283007_PlaylistManager, whose
 * broadcasts swap the playlist field and pass it on to the service. onStart binds the service and
 * registers three broadcast receivers that onStop releases; service broadcasts touch the controls
 * only while the service plays this screen's playlist. Modes persist in shared preferences, list
 * position in the activity's preferences, and track-info state in the saved Bundle.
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

public class Audio283007 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Length of a day in milliseconds, 24 × 60 × 60 × 1000 = 86400000; passed as the maximum age
     * when the playlist manager is asked to load the saved playlist file.
     */
    private static final int MILLISECONDS_PER_DAY = 86400000;
    /**
     * Request codes for the storage permission request, one per sound type.
     * applyRingtoneWithPermission and onRequestPermissionsResult each map a code back to its
     * RingtoneManager type, and the code is also kept in pendingRequestCode while a request is
     * open.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it to resume
     * a pending sound request, and its value is kept apart from 1, 2 and 3 so the two flows cannot
     * be confused.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs built in onCreateDialog: a progress dialog shown while track
     * info is fetched, and the dialog that then shows the info.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Keys in the shared preferences file named by PREF_NAME. They hold the enum names of the
     * repeat and shuffle modes, which getRepeatMode and getShuffleMode read back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own preferences (getPreferences), written together by
     * savePlaylistPosition. PREF_LIST_INDEX is read back by setupAdapter to scroll the list to the
     * same row.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Bundle keys for state that must survive recreation: the track whose info is being fetched,
     * the contents of the info dialog and its scroll offset, the last stream URI whose metadata
     * fetch failed, the refresh-action flags and the title line text. onSaveInstanceState writes
     * them and onCreate reads them back.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String STATE_BAD_PAGE_HASH = "LastBad7Html";
    private static final String STATE_REFRESH_ACTION_ENABLED = "NeedRefreshAction";
    private static final String STATE_SHOW_PROGRESS_INDICATOR = "StartProgressWhenActionReady";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean initialized = true;

    /**
     * String resource id of the name used in share text when nothing else is available; -1 until
     * onCreate fills it from DisplayNames.getDefaultId.
     */
    int brandTextId = -1;

    /**
     * Name of the preferences file that holds shuffle and repeat modes. It is opened by name, so
     * unlike getPreferences it is not tied to this activity's own preferences file.
     */
    private static final String PREF_NAME = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";

    /**
     * The sound request in progress: the PERMISSION_REQUEST_* code and the playlist index it
     * applies to, or -1 for none. They carry the request across the write-settings screen, the
     * permission dialog and their callbacks, and every path that finishes or cancels the request
     * sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set when playerConnection connects and cleared in onDestroy. The service binds
     * asynchronously after onStart, so code that uses it checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a lost connection;
     * cacheServiceBound tracks the same for the cache service connection.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    /**
     * When set, track 0 is played as soon as both the playlist and the service are at hand, in
     * onServiceConnected or setupAdapter; onCreate clears it on every creation.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * two match, or by a new one from the playlist manager, so a reference taken earlier may no
     * longer be the current list.
     */
    private Playlist playlist;
    private CacheSession cacheConnectionState;

    /**
     * Views looked up lazily with findViewById and cached. onStop nulls trackTitleText and seekBar
     * so they are found again on the next start.
     */
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView trackTitleText;
    /**
     * Last text put on the title line. It is saved in the Bundle so the title survives recreation,
     * and state broadcasts compare it with the no-track text before blanking it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quickly repeated toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * accentColor tints active controls and defaultIconColor inactive indicators. Both start at
     * the same fallback value until applyToolbarTheme sets them from the toolbar theme or a swatch
     * color.
     */
    private int accentColor = -536870913;
    private int defaultIconColor = -536870913;
    private int toolbarBackgroundColor;

    /**
     * Set when bindService is issued and cleared in onStop, so onStart does not bind a second time
     * while a connection is still on its way.
     */
    private boolean serviceBindRequested = false;
    /**
     * Switches for the per-track context menu entries and for the toolbar share action; each entry
     * is both offered and handled only while its flag is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility phase of the blinking current-time label; titleBlinker shows or hides the label
     * according to it and then flips it.
     */
    private boolean titleVisible = false;

    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task listeners run their UI work on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the screen: inflates the player controls into their stub, wires each control button
     * to onClick, sets up the list, restores track-info and refresh state from the Bundle and then
     * obtains a playlist. If the playlist manager is already loading or expanding, nothing new is
     * started and the result arrives through PlaylistManagerReceiver; an expandable playlist is
     * requested from the manager; otherwise the playlist is built from resource arrays right away
     * and the adapter is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283007_activity_title);

        // The stub is replaced by R.layout.music_controls. View.NO_ID keeps whatever id the
        // inflated layout's root already has instead of assigning a new one; a stub that inflates
        // nothing is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility often; the other buttons are only wired up here.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with its content, which lets it skip
        // resizing itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandTextId == -1) {
            brandTextId = DisplayNames.getDefaultId(this);
        }

        // showTrackInfo records that the info dialog was open, haveTrackInfo that a fetch was
        // pending. Either one makes the playlist load below use a maximum age of 0 instead of a
        // day.
        boolean showTrackInfo = false;
        boolean haveTrackInfo = false;

        if (savedInstanceState != null) {
            // These fields are restored before the framework restores managed dialogs, because
            // onPrepareDialog reads them when a dialog is shown again after recreation.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_BAD_PAGE_HASH);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            haveTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            // Putting the saved title back right away keeps the title line from staying blank
            // until the service reports again.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_SHOW_PROGRESS_INDICATOR);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_ENABLED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;
        // If a load or expansion for this screen is already running, no second one is started; its
        // result still reaches PlaylistManagerReceiver, which onStart registers.
        boolean playlistManaged = Audio283007_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistManaged) {
            // Whether the playlist is expandable is decided from the track types and files arrays;
            // an expandable playlist is loaded asynchronously and gets the refresh action in the
            // menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283007_track_types, R.array.Audio283007_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Example: a fresh start asks for maxAge 86400000; if the Bundle says the info
                // dialog was showing or a fetch was pending, maxAge is 0.
                if (!showTrackInfo && !haveTrackInfo) {
                    maxAge = MILLISECONDS_PER_DAY;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes, so the list can be shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist gives its playlist, so both paths describe the
                // same playlist.
                expander.playlistId = "Audio283007/playlist_768836_703316_283007";
                expander = expander.fromResources(
                        this,
                        R.array.Audio283007_track_files,
                        R.array.Audio283007_track_titles,
                        R.array.Audio283007_track_descriptions,
                        R.array.Audio283007_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // After recreation the flags restored from the Bundle stand; they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio283007_track_types, R.array.Audio283007_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion is shown with the refresh spinner; if the menu is not built yet,
            // startRefreshAnimation only sets progressPending and onCreateOptionsMenu starts the
            // spinner later.
            if (Audio283007_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color is known yet, so the colors come from the toolbar theme;
        // onToolbarSwatchReady calls this again with a real color.
        applyToolbarTheme(-1);
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * the activity's preferences. It runs in onPause and before a refresh, so setupAdapter can
     * scroll back to the same row after the list is rebuilt.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int savePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, as with an empty list; 0 is stored instead so the restore
            // scrolls to the top.
            if (savePos == -1) {
                savePos = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, savePos);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service's playlist
     * matches it. Controls and broadcasts use it to tell whether the service's state belongs to
     * this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event": the lower-cased word "Audio" followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager sound types to display names for messages. Any other type
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * From API 23 (Build.VERSION_CODES.M) writing system settings needs a grant checked with
     * Settings.System.canWrite; below that there is no runtime check and true is returned.
     */
    private boolean canWriteSystemSettings() {
        boolean haveWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveWrite = Settings.System.canWrite(this);
        }
        return haveWrite;
    }

    /**
     * Returns true unless the device reports PHONE_TYPE_NONE, so GSM, CDMA and SIP phone types all
     * count; a missing TelephonyManager also gives true. It decides whether the ringtone entry is
     * offered and whether a ringtone request is refused.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the track is not a live stream and, for ringtones only, that isGsmPhone holds; each
     * failed check shows its own toast. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type, and its replies are broadcasts that
     * SetRingtoneReceiver is registered for.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type, for example
                    // the ringtone text for TYPE_RINGTONE.
                    if (item.type.isLive()) {
                        String displayName = getSoundTypeName(type);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, displayName),
                                Toast.LENGTH_LONG).show();
                    } else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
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
            String displayName = getSoundTypeName(type);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, displayName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Step after write-settings access is settled: records the request in the pending fields and
     * makes sure WRITE_EXTERNAL_STORAGE is granted. With the grant the sound is set at once and
     * the pending fields cleared; without it the system permission request is made, possibly after
     * a rationale dialog, and onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio283007.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog comes first. Its OK button asks again
            // with pendingRequestCode; Cancel, another button or cancelling the dialog clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio283007.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio283007.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the system dialog is requested directly; requestCode
                // comes back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio283007.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: requestCode 2 (PERMISSION_REQUEST_SET_NOTIFICATION) calls setTrackAsSound
            // with TYPE_NOTIFICATION; an unknown code sets nothing but still clears the pending
            // fields.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Confirmation dialog whose OK and Cancel buttons share one listener, which tells them apart
     * by its which argument; cancelListener runs when the dialog is cancelled, for example with
     * the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio283007.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system screen for this package
     * with request code 50, after which onActivityResult checks the grant and continues with the
     * stored request; Cancel or cancelling the dialog clears the request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Handles only the return from the write-settings screen. The result code is not used; the
     * grant is checked directly with canWriteSystemSettings. With access and a complete pending
     * request the flow resumes at the storage-permission step; without access the request is
     * dropped. Other request codes go only to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the title line and remembers the text in statusText even when the view is missing, so
     * the text is still saved with the instance state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Looks the label up once and does nothing if the layout lacks it; unlike the title, the text
     * is not remembered for recreation.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Reads the repeat mode from the PREF_NAME preferences, defaulting to OFF when nothing is
     * stored. The stored text must be a RepeatMode constant name, since valueOf throws
     * IllegalArgumentException otherwise. If no preferences object is returned, the playlist's
     * mode, then the service's, then OFF is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode: the stored name with SEQUENTIAL as the
     * default, and the playlist, the service and SEQUENTIAL as fallbacks when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The activity playlist is shuffled when shuffle is turned on. The service's playlist is
     * shuffled too, unless it has the same order as the activity's. The new mode is stored under
     * PREF_PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle off only changes the mode; the current order of the list is left
                // as it is.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleServicePlaylist;
                // This check matters when both fields hold the same instance, as after
                // onServiceConnected adopts the service's list: the activity's list was just
                // shuffled, so a second shuffle is skipped when the orders already agree.
                if (playlist != null) {
                    shuffleServicePlaylist = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffleServicePlaylist = true;
                }
                if (shuffleServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the stored mode are updated even when neither playlist exists, so the
        // choice also applies to the next playlist built from it.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass a null text and show no toast; the indicator buttons in onClick pass a
        // message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffle on tints the icon with accentColor; off and any other mode restore the shuffle
     * drawable with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat off and unknown modes show the plain repeat icon in the inactive color; ONE_TRACK
     * switches to the repeat-one drawable and ALL_TRACKS to the plain one, both ending with
     * accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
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
                    image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies the repeat mode to the service and to this playlist, updates the indicator and
     * stores the mode name under PREF_REPEAT_MODE, where getRepeatMode and the next playlist build
     * read it; a non-empty text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Creates the toast on first use and afterwards only changes its text before showing it again,
     * so a new message replaces the old one; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Syncs seek bar, time labels, title and play/pause buttons with the service, but only while
     * it plays this playlist; otherwise the bar is disabled. For a prepared track the bar's range
     * is the duration and the position is shown, with -1 from getPosition or getDuration shown as
     * 0:00. While playing, progressUpdater is scheduled for one second later, and a new listener
     * lets drags seek the service.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean showProgress = audioService != null && this.isPlayingCurrentPlaylist();
            if (showProgress) {
                seekBar.setEnabled(true);
                boolean isReady = audioService.isPrepared();
                if (isReady) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleText marks that the title must be refreshed from the
                    // service; playTrack and onStop clear the field for that reason, and
                    // setTrackTitleText fills it again.
                    if (trackTitleText == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek: setProgress calls from progressUpdater and
                // broadcasts arrive with fromUser false, so they do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The seek reaches the service only while it still plays this
                            // playlist; the time label follows the thumb either way.
                            if (Audio283007.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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

    /**
     * Blinks the current-time label while paused: each run shows or hides the label according to
     * titleVisible and then flips the flag, so consecutive runs alternate. It is started on a
     * Paused state and ended by stopBlinking.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (titleVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    // Stops the blinking of the current time and leaves it visible.
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. The argument counts only while the service plays this
     * playlist; for example, isPlaying true while another playlist plays leaves play visible and
     * pause gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ticks once a second while the service plays: puts the position on the seek bar and time
     * label and posts itself again; once isPlaying is false it stops rescheduling. A -1 position
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Receives colors picked for the toolbar, with -1 meaning none. A background color is copied
     * to the controls panel so it matches the toolbar; the foreground color, or the theme when it
     * is -1, recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    /**
     * Derives accentColor from the given foreground color, or from the text color of the toolbar
     * theme when it is -1, and defaultIconColor as the theme's secondary color for that accent.
     * Buttons and time and title texts get the accent; shuffle and repeat get the inactive color
     * here, and updateShuffleIndicator and updateRepeatIndicator turn them to the accent when
     * their mode is on.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = 0;
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = foregroundColor;
        }
        // Without a toolbar theme attribute the inactive color equals the accent, so the
        // indicators look the same on and off apart from the repeat-one drawable.
        defaultIconColor = accentColor;

        int toolbarTheme = 0;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            defaultIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio283007_activity_title);
        return title;
    }

    /**
     * Inflates the menu, pins share as an always-visible action with its icon, and keeps the
     * refresh item only when needRefreshAction is set. refreshMenuItem is remembered so a spinner
     * can be attached; a spinner asked for before the menu existed (progressPending) is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries matching the stored shuffle and
     * repeat modes; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                boolean shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem checkedItem = null;
                checkedItem = subMenu.findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = 0;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = null;
                checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refreshMenuItem is the refresh action, null when absent or not yet created; progressPending
     * says a spinner should run but could not be attached yet; needRefreshAction keeps the refresh
     * item in the menu; playlistExpandable says the playlist comes from the playlist manager. The
     * three flags are saved in the Bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Replaces the refresh icon with the progress layout; before the menu exists it only records
     * progressPending, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending request, so a spinner asked for before the
     * menu existed does not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Handles stop, shuffle and repeat choices, share, refresh and go-to-current; anything not
     * handled goes to the base class. Repeat choices need a playlist, and the shuffle cases still
     * pass the item on to the base class after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String toast = null;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // The service is controlled through startService intents carrying the action
                    // names it supplies, not through direct method calls.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, toast);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share text comes from, in order: the service's now-playing text unless it is the
                // no-track text, plus a remote track's URI; otherwise the playlist's current item;
                // otherwise a listening-to line with the display name. Example: a remote track
                // titled "Song" gives the listening_to text for "Song", a space and its URI.
                String status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, DisplayNames.getName(this, brandTextId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(i);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because the expansion replaces the playlist
                // and setupAdapter then restores the saved row.
                savePlaylistPosition();

                expandPlaylist();

                Audio283007.getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                // Answers with the no-current-track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Finishes a storage permission request: if the first result is granted, the pending track is
     * set as the sound type matching the request code. The pending fields are cleared whatever
     * happened, and unknown codes go to the base class. An empty grantResults, which the platform
     * delivers when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Dispatches the player controls. Play gives the service this playlist and starts it at the
     * playlist's current index; pause and stop only send actions. Prev and next go to the service
     * only while it plays this playlist, otherwise they move this playlist's own selection and
     * redraw the list. Shuffle toggles; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0; otherwise the playlist's current
                    // index, which can be -1 when no track is current.
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio283007.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service playing this list, prev and next only change which row
                    // is current; playback does not start.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * On connect, takes the service from the binder, syncs the controls, starts blinking if paused
     * and reconciles playlists: a service with no or an empty playlist receives this one without
     * auto-play, while a service whose playlist matches lends its instance, which the activity and
     * adapter adopt. A pending refresh then plays track 0, and both indicators are refreshed from
     * the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over a reference to the service object itself, which only works for
            // a service running in this process.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateProgressUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // From here on the activity and the service share one Playlist object, so the
                    // current index and state either side sets are seen by the other.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
                    PlaylistAdapter adapter = null;
                    if (tempAdapter != null) {
                        adapter = (PlaylistAdapter) tempAdapter;
                    }
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh plays track 0 now that both the playlist and the service are
                // known.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * When a cache service connects it is stored and switched to this screen's cache file,
     * Audio283007_cache.dat; on disconnect the bound flag and the cache session state are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio283007_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheConnectionState = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the activities that may act as this screen's parent, read from a string array
     * resource.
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds each managed dialog once per id; onPrepareDialog runs before every showing. The info
     * dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels a running fetch, forgets the pending item so it is
     * not restored, and removes the dialog so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels any running track-info task and stops the blinker so neither keeps acting on the
     * destroyed activity; the pending item is dropped here, after onSaveInstanceState has already
     * stored it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the framework asked for a retained instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback details each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On returning to a stopped screen with an expandable playlist, ads are refreshed and the
     * playlist brought up to date from the manager's status: EXPANDED triggers a new expansion,
     * SAVED a load with a maximum age of one day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus loadStatus = Audio283007_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_PER_DAY);
            }
        }
    }

    /**
     * Reads the player type, binds AudioService once, and registers receivers for service,
     * ringtone and playlist-manager broadcasts. Each receiver field is null exactly while its
     * receiver is unregistered, so the null checks pair each registration with the unregistration
     * in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it
                // asynchronously, and serviceBindRequested keeps a second bind from being issued
                // meanwhile.
                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        IntentFilter filter = null;
        if (audioReceiver == null) {
            filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the service's state right away if audioService is still set; otherwise the
        // controls update when the connection arrives.
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service and unregisters all three receivers. Resetting
     * serviceBindRequested lets the next onStart bind again, and clearing trackTitleText and
     * seekBar forces fresh lookups and a title refresh; the refresh spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio283007_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Runs before each showing of a managed dialog, including dialogs restored after recreation.
     * For the info dialog it fills title, artist, album, year, stream status and description from
     * the trackInfo fields, hiding the heading, line and text of each empty one. For the progress
     * dialog it starts a fetch for pendingTrackInfoItem, so each showDialog call and each restore
     * begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // Example: a null or empty trackInfoTitle shows the track_has_no_title
                        // text instead of hiding the field, unlike the other fields.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text has been laid out; scrolling earlier would be limited
                            // by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch depends on the item: live streams read stream metadata, packaged assets
            // read tags from the asset file, and other items read tags from their URI.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream whose URI equals lastBadHtml skips the fetch and shows only the
                    // item's own title and description.
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // Runs when the metadata fetch ends; showTrackInfo moves the dialog update
                        // to the main thread through the handler.
                        final MetadataFetchTask.Listener onStream = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The flagged URI is kept so later requests for the same stream
                                // skip the fetch; only a page that is not a status page (-1, -3)
                                // flags it.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = item.uri;
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(onStream);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // File tracks: the listener clears the loader and pending item, then posts the
                    // dialog update to the handler so it runs on the main thread.
                    final TrackInfoListener onFileInfo = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo fileInfo) {
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFileTrackInfo(item, fileInfo);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(onFileInfo);
                        trackInfoLoader = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens the uri as it is.
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(Audio283007.this.getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFileTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(onFileInfo);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // Nothing to fetch: the progress dialog is removed in a posted runnable, so the
                // removal happens after the current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    // Shows the track info dialog for a file track, using the tags read from the file when available.
    private void showFileTrackInfo(AudioItem item, TrackInfo fileInfo) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        trackInfoTitle = item.title;
        if (fileInfo != null) {
            trackInfoArtist = fileInfo.artist;
            trackInfoAlbum = fileInfo.album;
            trackInfoYear = fileInfo.year;
        } else {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }
        // Files have no stream status, so that section is blanked and onPrepareDialog hides it;
        // the scroll offset starts at the top for the new track.
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called by the metadata listener. The loader and pending item are cleared at once and the
     * dialog work is posted to the handler for the main thread. Without metadata only the item
     * title is shown; with it the song title goes under the item title after a blank line, and a
     * status block lists online state, current and unique listeners, peak, maximum and bitrate,
     * one per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // On Android line.separator is "\n", so a title reads as "Station", a
                        // blank line, then "Song".
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + newLine
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Formats a track for sharing: the title, then whichever of album, artist and year are present
     * in parentheses in that order, comma-separated, then the URI for remote items, all wrapped in
     * the listening_to text. Example: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". Without a title only the URI is used; a null item leaves an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                status = title;
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    status = item.uri;
                }
            }
        }
        status = getString(R.string.listening_to, status);
        return status;
    }

    /**
     * Gives the playlist manager a playlist built from the id, stored modes and class name, plus
     * the resource ids of the four track arrays, and asks it to expand them and then save the
     * result to Audio283007_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR
     * through PlaylistManagerReceiver, which ends the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283007_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283007/playlist_768836_703316_283007";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = Audio283007.this.getClass().getName();
        // The playlist itself travels through a static setter on the manager, while the track
        // arrays travel in the intent as resource ids.
        Audio283007_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283007_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283007_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283007_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283007_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283007_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age: a day or 0 from
     * onCreate, a day from onRestart. Success comes back as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED
     * makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.action.LOAD", null, Audio283007.this, Audio283007_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283007_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the manager's static setter and asks it to write
     * Audio283007_playlist.json, the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.action.SAVE", null, this, Audio283007_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283007_playlist.json");
        Audio283007_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, so the
     * RecyclerView keeps one adapter instance; then scrolls to the row saved by
     * savePlaylistPosition. A pending refresh plays track 0 when the service is stopped, or paused
     * on a different playlist; it stays pending while the playlist or the service is missing.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283007));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savePos = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savePos);
                }
            }

            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean settingNewPlaylist = false;
                    settingNewPlaylist = !playlist.matches(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && settingNewPlaylist)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Selects trackIndex in the playlist and, if the adapter has an item there and the service is
     * known, gives the service this playlist and sends its play action with the index.
     * trackTitleText is cleared so updateProgressUi reloads the title; without a live connection
     * the same intent is used to bind, and the controls update when it connects.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter tempAdapter = recyclerView.getAdapter();
        PlaylistAdapter adapter = null;
        if (tempAdapter != null) {
            adapter = (PlaylistAdapter) tempAdapter;
        }
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((item != null) && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected when the tracks match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers store newPlaylist in the playlist field before calling, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a list that does not match is left alone: the method
                    // returns before any index is copied or setPlaylist is called, so the service
                    // keeps its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's saved index is kept only while the new playlist's item at that
                    // index is the track the service reports as current. Otherwise the current item
                    // is looked up in the new playlist, first by item and then by its URI. The
                    // result is -1 when there is no current item or the lookup fails.
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    if (savedIndex == -1 || !newPlaylist.isValidIndex(savedIndex) || !newPlaylist.getItem(savedIndex).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            savedIndex = newPlaylist.indexOf(currentItem);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // Copied even when the lists were equal, so the new object carries the service's
                // current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the pending fetch item when set, the last failing stream URI, whether the info dialog
     * is open, its contents and the refresh flags. The scroll offset is read from the live dialog
     * view only while the dialog is showing; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_BAD_PAGE_HASH, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_SHOW_PROGRESS_INDICATOR, progressPending);
        outState.putBoolean(STATE_REFRESH_ACTION_ENABLED, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Contents of the info dialog, filled by showFileTrackInfo or showTrackInfo and read by
     * onPrepareDialog; they are saved in the Bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingTrackInfoItem is the track whose info is being fetched, null when none;
     * trackInfoLoader is the running fetch task, cancelled when the progress dialog is cancelled
     * or the activity destroyed; showingTrackInfo is true while the info dialog is open.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoLoader;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * URI of the last stream whose metadata fetch reported a flagging failure. volatile because
     * the failure listener may set it from a thread other than the main one that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the cache service is bound, the uri is non-empty and the path the cache service
     * gives for it exists. Static with the activity passed in, so the background task can call it.
     */
    private static boolean isCachedFileOnDisk(Audio283007 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getItemPath(uri)).exists();
    }

    private PlaylistCacheTask cacheTask;

    /**
     * Background pass that brings each playlist item's cache entry in line with the disk and the
     * player: entries marked downloaded lose the mark when caching is off or the file is gone,
     * queued entries are downloaded when auto-download is on, and play states follow the service.
     * It returns whether anything changed so onPostExecute, on the main thread, can redraw the
     * list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground uses it immediately.
         */
        Audio283007 activity;
        @Override
        protected Boolean doInBackground(Object... items) {
            boolean itemStateChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays some other list, AudioItem.empty() stands in as the
                    // current item, so no playlist item counts as the same track.
                    AudioItem serviceItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for each item so cancelling the task in onStop ends
                    // the pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.matches(serviceItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: a downloaded entry with caching turned off, or whose
                                // file is no longer on disk, is marked not downloaded.
                                if (cacheItem.downloaded && (!keepFiles || !isCachedFileOnDisk(activity, uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    itemStateChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isSameTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemStateChanged = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING by how it
                            // is being played, or PAUSED; a stopped service leaves its entry
                            // unchanged.
                            if (playingPlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        itemStateChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        itemStateChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemStateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked; play states are
                    // left as they are.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded && (!keepFiles || !isCachedFileOnDisk(activity, uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    itemStateChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(itemStateChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean itemStateChanged) {
            // The redraw is skipped after cancellation and when no entry changed.
            if (!isCancelled() && itemStateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for a non-null URI other than the last one whose metadata fetch failed; a null URI
     * returns false and so skips the fetch.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as its item id and
     * an action as its group id, which onContextItemSelected reads back. Track info appears only
     * for a non-null item, and the ringtone entry also needs isGsmPhone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            if (ringtoneMenuEnabled && isGsmPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids of the context menu actions; onContextItemSelected also handles groups 11 to 19
     * separately.
     */
    final static int MENU_GROUP_TRACK_INFO = 6;

    final static int MENU_GROUP_SET_RINGTONE = 1;
    final static int MENU_GROUP_SET_NOTIFICATION = 2;
    final static int MENU_GROUP_SET_ALARM = 3;
    final static int MENU_GROUP_SHARE = 4;

    /**
     * Takes the row from the item id and the action from the group id; an item id of -1 or an
     * unknown group goes to the base class. Sound entries pass through write-settings access first
     * and the storage permission second. Track info records the item and shows the progress
     * dialog, whose onPrepareDialog starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;
        int position = item.getItemId();
        boolean handled = position != -1;
        if (handled) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Without system-settings access the user is sent to grant it first;
                        // onActivityResult then resumes with the same request code and position.
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            showWriteSettingsDialog(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        } else {
                            showWriteSettingsDialog(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                        } else {
                            showWriteSettingsDialog(PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String status = buildNowPlayingText(audioItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, DisplayNames.getName(this, brandTextId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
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
                // Groups 11 to 19 are not added by onCreateItemContextMenu; they are handled here
                // whenever items with those group ids reach this method.
                case 11:
                    // download the track and play it when done
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // A bound cache service downloads directly; otherwise an intent starts
                            // AudioCacheService with the URI and the auto-play flag.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            Audio283007.getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // download the track without playing it
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                // break leaves the switch, so the intent fallback below runs only
                                // without a bound cache service.
                                break;
                            }
                            Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    Audio283007.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    Audio283007.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause the track when it is the one the service is playing
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop the track when it is the one the service is playing
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // rewind the track to its start
                    if (audioService != null && playlist != null) {
                        boolean positionReset;
                        // For the track the service is on, the service also seeks to 0; for any
                        // other row only the cache's saved progress is reset, and with no cache
                        // service nothing changes.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete the downloaded copy of the track
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                // As in the download case, break skips the intent fallback when
                                // the cache service is bound.
                                break;
                            }
                            Intent deleteIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * A tap plays the tapped row; negative positions, such as -1 for a row no longer bound to the
     * adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            Audio283007.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * playlist; broadcasts about another list are ignored. State changes adjust buttons, seek bar,
     * time, title and blinking and then redraw the list; position, now-playing text and error
     * broadcasts each update one control; TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf needs the exact PlaybackState name; a missing or unknown extra makes
                    // it throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE"));
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it shows the no-track text,
                            // which stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }

                            break;
                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows the no-track text; a real title arriving while
                    // the service is stopped and the line is not the no-track text blanks the
                    // line, as the Stopped case does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitleText(text);
                } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, sync it to the service and rebuild adapter and indicators; LOADED also
     * saves it and refreshes progress and blinking, EXPANDED ends the spinner. NOT_LOADED falls
     * back to expanding from resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceUsesPlaylist = false;
                // Decided before the playlist field is replaced: false with no service, true when
                // the service has no playlist or one matching the old list. Only then is the new
                // list set on the service below.
                serviceUsesPlaylist = audioService == null ? false : audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio283007_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = false;
                serviceUsesPlaylist = audioService == null ? false : audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio283007_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = null;
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
}
