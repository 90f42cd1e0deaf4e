/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and track downloads through AudioCacheService. The
 * playlist is built straight from resource arrays, or it is loaded, expanded and saved by
 * Audio283025_PlaylistManager, which hands the list over through a static slot and reports
 * progress by broadcasts that PlaylistManagerReceiver turns into attachPlaylist and refreshList
 * calls. Playback changes come back the same way: AudioServiceReceiver updates the title, seek
 * bar, play/pause buttons and blinking time, but only while the service's playlist matches this
 * one. The service binding and the three broadcast receivers are set up in onStart and released in
 * onStop. Long-pressing a row can set the track as a ringtone, notification or alarm sound after a
 * write-settings and then a storage permission step, share it, or open a track-info dialog that a
 * background lookup fills in.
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

public class Audio283025 extends AndromoActivity
               implements
                    View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys for the instance state. onSaveInstanceState writes them and onCreate reads them
     * back, so each key must stay the same on both sides or the restored dialog and flags come
     * back empty.
     */
    private static final String BAD_7HTML_KEY                   = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY          = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY          = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY            = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY           = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY            = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY             = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY      = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY        = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y_KEY         = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY       = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY         = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY      = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY                 = "StatusText";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. It is sent as the MAX_AGE extra by
     * loadPlaylist from onCreate and onRestart; onCreate sends 0 instead when it is bringing back
     * a track-info dialog.
     */
    private static final long PLAYLIST_EXPIRY_MILLISECS         = 1000L * 60L * 60L * 24L;

    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them to
     * build and fill the info dialog and the progress dialog.
     */
    static final int DIALOG_TRACK_INFO                          = 2;
    static final int PROGRESS_GETTING_TRACK_INFO                = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and, if
     * access was granted, moves on to the storage permission step.
     */
    private static final int WRITE_SETTINGS_RINGTONE_REQUEST    = 50;
    /**
     * Storage request codes. Each one is passed to ActivityCompat.requestPermissions as the
     * request code and is also kept in pendingTrackRequest. onRequestPermissionsResult and
     * requestStoragePermission map each to a RingtoneManager type.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST  = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST  = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM_REQUEST  = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds items under groups 1, 2, 3, 4 and 6,
     * using the list position as the item id, and onContextItemSelected picks its action from the
     * group.
     */
    private static final int RINGTONE_MENU_GROUP_ID             = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID         = 2;
    private static final int ALARM_MENU_GROUP_ID                = 3;
    private static final int SHARE_MENU_GROUP_ID                = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID           = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID    = 11;
    private static final int DOWNLOAD_ONLY_MENU_GROUP_ID        = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID      = 13;
    private static final int STREAM_AND_PLAY_MENU_GROUP_ID      = 14;
    private static final int STREAM_ONLY_MENU_GROUP_ID          = 15;
    private static final int PAUSE_PLAYBACK_MENU_GROUP_ID       = 16;
    private static final int STOP_PLAYBACK_MENU_GROUP_ID        = 17;
    private static final int CLEAR_PROGRESS_MENU_GROUP_ID       = 18;
    private static final int DELETE_STREAM_MENU_GROUP_ID        = 19;

    /**
     * File names passed to the cache service through switchCache and to the playlist manager
     * through the FILENAME extra for load, expand and save.
     */
    private static final String CACHE_FILENAME                  = "Audio283025_cache.dat";
    private static final String PLAYLIST_FILENAME               = "Audio283025_playlist.json";

    private static boolean sEnabled = true;

    /**
     * Static and shared by every instance of the activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate puts DisplayNames.getDefaultId there. The share actions use it to
     * get the fallback name when no track text is available.
     */
    int themeId = -1;
    /**
     * Holds a ringtone-style request while permission dialogs are open, with -1 meaning none. The
     * request methods put the request code in pendingTrackRequest and the list position in
     * pendingTypeRequest, and onRequestPermissionsResult reads the position back from
     * pendingTypeRequest.
     */
    private int pendingTrackRequest = -1;
    private int pendingTypeRequest = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text being shown and quick taps on
     * shuffle or repeat don't stack toasts.
     */
    private Toast toast = null;
    /**
     * Default tints until applyThemeColors runs. tintColor marks active controls and modes, and
     * accentTint marks an inactive shuffle or repeat indicator.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    private int accentTint = 0xdfffffff;
    /**
     * serviceBound is set once onServiceConnected runs. serviceBinding is set as soon as
     * bindService is called and stays set until onStop, so onStart doesn't bind a second time
     * while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * When set, the next service connection or refreshList starts track 0 and clears it. onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so that a background pass can't touch the list after the
     * activity has stopped.
     */
    private CacheSyncTask cacheTask;
    private CacheSession cacheInfo;
    /**
     * Created along with the activity, so it posts to the looper of the thread that built the
     * activity. showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Asks for the refresh spinner to be shown once the options menu exists. showRefreshAction
     * sets it when the menu item isn't ready yet, and it is saved across recreation.
     */
    private boolean progressAction;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * The info dialog's contents are kept in fields rather than only in views, so
     * onSaveInstanceState can store them and a recreated activity can redraw the same dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, non-null while the progress dialog is working. It
     * is saved as a Parcelable, so after recreation the progress dialog's prepare step starts the
     * lookup again.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile so that a write made on another thread is seen by the UI thread. isNewHtml
     * compares a uri against it to decide whether to fetch stream metadata.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the receiver
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each run flips the elapsed-time view between visible and invisible, and blinkOn records
     * which state the next run sets, so runs in a row make the time blink. It does nothing until
     * currentTimeView has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = blinkOn ? false : true;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Takes the service out of the ServiceBinder's reference, refreshes the seek bar, and then
     * makes the service and the activity agree on one playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // When the service is paused, the blinking is stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }
            // Attach our playlist to the audio service.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist gets this one, starting at index 0 without
                // autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else {
                    // When the lists match, the activity takes the service's own instance and
                    // points the adapter at it, so that rows show the service's live index and
                    // state. When they don't match, the service keeps what it is playing.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;  // Keep in sync.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending start is handled here once the service exists: track 0 plays and the
                // flag is cleared so it happens only once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateSeekBarAndIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService still refers to the last service object.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is switched to this activity's cache file so that lookups
     * and progress use its records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // cacheInfo is cleared along with the flag.
            cacheBound = false;
            // Clear cached session info.
            cacheInfo = null;
        }
    };

    /**
     * Reads the service position, moves the seek bar and updates the elapsed text, then posts
     * itself again one second later while the service is playing. The chain ends once isPlaying is
     * false, or when onStop has cleared seekBar, because the null check then returns early.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 means the service has none, so the elapsed text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update again after a second.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", and a remote item then gets " " and its uri added. An item
     * without a title uses its uri alone, or "". The result is always passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem ai) {
        String nowPlaying = "";
        if (ai != null) {
            nowPlaying = ai.title;
            // Without a title, the uri is used and no details or remote uri are added.
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                if (ai.uri != null && ai.uri.length() > 0) {
                    nowPlaying = ai.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                final String artist = ai.artist;
                final String album = ai.album;
                final String year = ai.year;
                final boolean haveArtist = artist != null && artist.length() > 0 ? true : false;
                final boolean haveAlbum = album != null && album.length() > 0 ? true : false;
                final boolean haveYear = year != null && year.length() > 0 ? true : false;
                // The parentheses are added only when at least one of artist, album and year is
                // present. The parts go in that order, separated by ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Remote items also get their uri, after a space if there is text before it.
                if (ai.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Before Android M there is no runtime check to make, so it returns true. From M on, the
     * system's current grant for this app decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks the user to confirm. OK opens the system
     * write-settings screen for this app with request code 50, and onActivityResult carries on
     * from there. Cancel or dismissing the dialog resets both pending fields to -1.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackNumber) {
        pendingTrackRequest = requestType;
        pendingTypeRequest = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface di, final int which) {
                        // showConfirmDialog attaches this listener to both buttons, so which one
                        // was pressed decides whether to go on or to drop the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                       Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri points the settings screen at this app's own
                                // toggle.
                                intent.setData(Uri.parse(
                                        "package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(intent, WRITE_SETTINGS_RINGTONE_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackRequest = -1;
                                pendingTypeRequest = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface di) {
                        pendingTrackRequest = -1;
                        pendingTypeRequest = -1;
                    }
                });
    }

    /**
     * Three paths. If storage access is already granted, the sound is set at once and the pending
     * fields are cleared. If it is denied and a rationale should be shown, a confirm dialog comes
     * first. Otherwise the system request is made directly. In the last two cases the result
     * arrives in onRequestPermissionsResult under requestType.
     */
    private void requestStoragePermission(final int requestType, final int trackNumber) {
        pendingTrackRequest = requestType;
        pendingTypeRequest = trackNumber;
        if (ContextCompat.checkSelfPermission(Audio283025.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio283025.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface di, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingTrackRequest still holds requestType here, so the
                                        // system reply carries the same code that
                                        // onRequestPermissionsResult matches on.
                                        ActivityCompat.requestPermissions(Audio283025.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingTrackRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingTrackRequest = -1;
                                        pendingTypeRequest = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface di) {
                                pendingTrackRequest = -1;
                                pendingTypeRequest = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio283025.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted.
            switch (requestType) {
                // Each storage request code maps to the RingtoneManager type it stands for; an
                // unknown code sets nothing.
                case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
                    setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
                    setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
                    setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No system reply is pending on this path, so the stored request is cleared right
            // away.
            pendingTrackRequest = -1;
            pendingTypeRequest = -1;
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The same listener is used for OK and Cancel, so callers must switch on the button id. Back
     * or a touch outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onOkListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, onOkListener).setNegativeButton(android.R.string.cancel, onOkListener)
        .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, and saves it
     * under REPEAT_MODE, which getRepeatMode reads first. Because of that, the saved value wins
     * over any list's own mode later on. The toast shows only for a non-empty message, and the
     * menu callers pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save setting.
        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the mode on the local list and the service's list. SHUFFLE reorders them, and
     * SEQUENTIAL only changes the mode field without reordering here. It then redraws the
     * indicator, saves under PLAYLIST_MODE and shows the message if there is one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's list is shuffled only when its order differs from the local list's, so
        // when both fields refer to the list just shuffled above, it isn't shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Check if service playlist is the same but without shuffle.
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        // If so, don't shuffle.
                    } else {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // If there is no playlist in the activity, but there is in the service, shuffle.
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save setting.
        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets new text and is shown
     * again.
     */
    private void showToast(final String message) {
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
     * statusText is set even when the view can't be found, so the saved state still has the text.
     * The view is looked up once and cached; playTrackAt and onStop clear the cache so it is
     * looked up again.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily and caches it; the blinker and startBlinker also depend on this
     * field being set.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The total-time view is looked up the same lazy way.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Does nothing until the elapsed-time view has been found. It makes the time visible as
     * blinking starts.
     */
    private void startBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path for that uri.
     */
    private boolean cachedFileExists(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Gives newList to the service while keeping the service's current track. If the service has
     * no list, newList is handed over as is. If the service's list differs from the activity's and
     * doesn't match newList, the service keeps its own list and the method returns early.
     * Otherwise newList's index is moved to the service's current track and it takes the service's
     * playback state.
     */
    private void attachPlaylist(final Playlist newList) {
        if (audioService != null && newList != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newList)) {
                        // The service is playing some other playlist, so it is left alone.
                        return;
                    }
                    // Make sure service's current track is the same as the activity playlist.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only if newList's item at it matches
                    // what the service is actually playing. Otherwise the current item is looked up
                    // in newList, first by item and then by uri.
                    if (itemIndex == -1 || !newList.isValidIndex(itemIndex) ||
                            !newList.getItem(itemIndex).matches(
                                    audioService.getCurrentItem())) {
                        // Look the service's current item up in the new list.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        // For example, if the service is playing an item that sits at position 5
                        // in newList, indexOf returns 5. When the item isn't found, matching by
                        // uri is tried; when it isn't there either, the result is -1.
                        if (currentItem != null) {
                            itemIndex = newList.indexOf(currentItem);
                            // Try once more by matching uris.
                            if (itemIndex == -1) {
                                itemIndex = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newList's own current index as it
                    // was.
                    if (newList.isValidIndex(itemIndex)) {
                        // Set newList's index to the current track in the service's list.
                        newList.setCurrentIndex(itemIndex);
                    }
                }
                // Copy service's PlaybackState to newList.
                newList.playbackState = audioService.getState();
            }
            // The handoff always starts from index 0 here; autoplay isn't changed.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
     * item and, for ringtones, a phone radio. It then starts SetRingtoneService with the item, the
     * playlist folder and the type. Each failed check shows a long toast instead.
     */
    private void setRingtone(final int itemIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        final String name;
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

    /**
     * SEQUENTIAL puts back the plain icon and tints it accentTint; SHUFFLE keeps the icon and
     * tints it tintColor. Because default sits above SEQUENTIAL and falls into it, any other mode
     * looks like shuffle off.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(mode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF gets the plain icon in accentTint, ONE_TRACK gets the repeat-one icon, and ALL_TRACKS
     * gets the plain icon. The last color filter set leaves ALL_TRACKS tinted tintColor, which
     * tells it apart from OFF. Unknown modes fall into OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Moves the local index, then plays only if the adapter has an item at that index and the
     * service is connected. It hands the list to the service, starts it with TRACK_INDEX and
     * either binds or refreshes the seek bar right away.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem clickedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets updateSeekBar set the title again, because it
            // only sets it when this field is null.
            trackTitleView = null;
            // startService keeps the service running on its own; binding is what gives back the
            // reference through onServiceConnected.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Need to manually update the seekbar, etc.
                updateSeekBar();
            }
        }
    }

    /**
     * The intent carries only the file name. The list itself goes through the manager's static
     * slot, so setCurrentPlaylist must be called before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.action.SAVE", null, this,
                Audio283025_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio283025_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and gives it the current list after that. It then scrolls
     * to the listIndex stored by savePlaylistState and handles a pending start. For example, with
     * the service stopped, or paused on a different list, track 0 plays; paused on this same list,
     * nothing starts. The flag is cleared either way.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio283025));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's private file, separate from the shared shuffle and
            // repeat file.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int previousListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(previousListIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, with 0 when none is, together with the playback state
     * name and current index, so refreshList can scroll back later.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Store previous scroll position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and its list matches this one. Seeking, the receivers and
     * prev/next all use it to decide whether the service is playing this screen's tracks.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() !=  TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * its list is this one.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
     * recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clearing progressAction as well stops a later onCreateOptionsMenu from showing the spinner
     * again.
     */
    void hideRefreshAction() {
        // Hide the refresh in progress icon if shown.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressAction = false;
    }

    /**
     * When the menu item exists, the spinner is shown now and the flag is cleared. Otherwise the
     * flag waits, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshAction() {
        // Show the refresh in progress icon if menu is ready.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressAction = false;
        } else {
            // Otherwise, set a flag to show it in onCreateOptionsMenu().
            progressAction = true;
        }
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; for
     * PLAYLIST_NOT_LOADED the receiver calls expandPlaylist.
     */
    private void loadPlaylist(final long expiryMillisecs) {
        // Ask the playlist manager to load the playlist if not expired.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.action.LOAD",
                null, this, Audio283025_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryMillisecs);
        startService(intent);
    }

    /**
     * Puts a list built from the saved modes and this class name into the manager's static slot,
     * then asks the manager to expand it from the track resource arrays and save the result. The
     * refresh spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio283025_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used for the direct resource build in onCreate.
        expander.playlistId = "Audio283025/playlist_768836_703316_283025";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio283025_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283025_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283025_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283025_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283025_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh progress.
        showRefreshAction();
    }

    /**
     * True for a non-null uri that isn't the one stored in lastBadHtml; a null uri gives false.
     * When it is false, onPrepareDialog skips the metadata fetch and shows empty metadata instead.
     */
    private boolean isNewHtml(final String uri) {
        return uri !=null && !uri.equals(lastBadHtml) ? true : false;
    }

    /**
     * Fills the info fields from the item and any stream metadata. For example, title "Radio X"
     * with song "Tune" gives "Radio X", two line separators, then "Tune". The status block lists
     * online state, listeners, peak, maximum and bitrate. Artist, album and year are set to "", so
     * onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The comparison is by reference, so only the exact object returned by empty() counts as
        // having no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = metadata.online != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + separator + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared at once on the calling thread. The dialog work is
     * posted, so it runs on the handler's looper whichever thread calls this: the progress dialog
     * is removed, the fields are filled and the info dialog opens at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_GETTING_TRACK_INFO);
                    // Parse out metadata for track info dialog.
                    applyTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The saved PLAYLIST_MODE value wins, with SEQUENTIAL as the default. valueOf never returns
     * null, so the fallbacks to the list or the service run only when prefs is null. A stored name
     * that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Get last setting.
        final SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Works the same way as getShuffleMode, using REPEAT_MODE and the default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // Get last setting.
        final SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Looks the seek bar up again on each call, because onStop clears it. The bar is enabled only
     * while the service is playing this list. Once the service is prepared it gets the duration as
     * its maximum, the position and both time texts, and the once-a-second updater starts if
     * playback is running.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which keeps posting itself while the
                        // service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this list is the one playing.
                        // Updates made in code with setProgress report fromUser false and so cause
                        // no seek.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Resets the bar and the elapsed text to zero; the seek bar is looked up if it isn't cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateSeekBarAndIndicators() {
        // Update repeat and shuffle indicators.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * -1 means no color was given, so tintColor comes from the toolbar theme's text color when
     * that theme attribute resolves. accentTint is the theme's secondary color, or tintColor when
     * there is no toolbar theme. onCreate calls it with -1 and onToolbarSwatchReady with the
     * swatch color.
     */
    private void applyThemeColors(final int themeColor) {
        if (themeColor == -1) {
            final int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleResId));
            }
        } else {
            tintColor = themeColor;
        }
        accentTint = tintColor;
        final int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResId),
                    tintColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * A background pass that brings the cache records in line with the list and the service. It
     * returns a Boolean that is true when any record changed, and onPostExecute then redraws the
     * adapter unless the task was cancelled. activity must be set before execute, and its fields
     * are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio283025 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean changedItem;
                // With isCacheEnabled off, validDownloadedFile is always false, so every downloaded
                // flag for items in the list gets cleared.
                final boolean deleteUnreferencedFiles = CacheSettings.isCacheEnabled();
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // With the service connected, play states are fixed as well as downloaded flags;
                // without it, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    changed = false;
                    final boolean samePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is compared
                    // against instead of the service's current item.
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    // Cancellation is checked for each item, so the cancel from onStop ends the
                    // loop early.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            changedItem = false;
                            final String uri = item.uri;
                            final boolean sameItem = item.matches(currentItem);
                            CacheItem.CacheState status;
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Mark as not downloaded unless the cached file can be verified.
                                if (cacheItem.downloaded) {
                                    final boolean validDownloadedFile = deleteUnreferencedFiles
                                            && activity.cachedFileExists(uri);
                                    if (!validDownloadedFile) {
                                        changedItem = true;
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                    }
                                }
                                status = cacheItem.state;
                                // With auto-download off, or a state other than QUEUED, a stale
                                // PLAYING or STREAMING mark on an item that isn't playing becomes
                                // STOPPED. With auto-download on and the item QUEUED, a
                                // downloadable non-live item is sent to download without autoplay.
                                if (!downloadQueued || status != CacheItem.CacheState.QUEUED) {
                                    if ((status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) &&
                                            (!samePlaylist || !sameItem)) {
                                        // If it's marked as playing/streaming but either isn't the
                                        // active playlist or isn't the current item, mark it
                                        // stopped.
                                        changedItem = true;
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                    }
                                }  else if (item.isDownloadable() && !item.type.isLive()) {
                                    // If it's marked as queued and is downloadable, queue it for
                                    // download.
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves the
                            // record as it is.
                            if (samePlaylist && sameItem) {
                                // Update the status of the current item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        changedItem = true;
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        changedItem = true;
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changedItem = true;
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                            }
                            if (changedItem) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            changedItem = false;
                            final String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Mark as not downloaded unless the cached file can be verified.
                                if (cacheItem.downloaded) {
                                    final boolean validDownloadedFile = deleteUnreferencedFiles
                                            && activity.cachedFileExists(uri);
                                    if (!validDownloadedFile) {
                                        changedItem = true;
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                    }
                                }
                            }
                            if (changedItem) {
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so this cast holds and the unboxing below
            // can't meet null.
            final Boolean wasChanged = (Boolean)result;
            if (!isCancelled()) {
                if (wasChanged && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service's list matches this one. STATE_CHANGED sets the
     * title, buttons, blinking and seek bar for the new state and then redraws the rows. The other
     * actions update the position, the title or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for any
                    // other string and for a missing extra.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinker();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinker();
                            break;
                        // A stop resets the seek bar and blanks the title, unless the title
                        // already shows the no_track text.
                        case Stopped:
                            // Clear status.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlinker();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra(
                                "com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. For example, while stopped, a
                    // non-empty title with statusText "Song" is blanked, but if the title already
                    // reads no_track it is shown as sent.
                    String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState()
                            ==  AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the title; a missing message leaves the
                    // title as it is.
                    final String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither action changes
     * anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's
     * list, give it the saved modes, attach it to the service and redraw. PLAYLIST_NOT_LOADED
     * starts an expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or was
                // playing the old one. In that case the new list is handed to the service directly
                // below.
                final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes come from preferences, so the loaded list takes the user's last choice
                // rather than the one stored in the file.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist workingPlaylist = Audio283025_PlaylistManager.getCurrentPlaylist();
                if (workingPlaylist != null) {
                    playlist = workingPlaylist;
                    // Restore saved modes.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Now attach playlist to the service.
                    attachPlaylist(playlist);
                    refreshList();
                    updateSeekBarAndIndicators();
                    // The loaded list is saved again with the modes just applied.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null
                            && isPlaylistPlaying()
                            && audioService.getState()
                                  == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Works like the loaded case, but without a save, since the expand request already
                // asked the manager to save; it hides the spinner at the end.
                final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist workingPlaylist = Audio283025_PlaylistManager.getCurrentPlaylist();
                if (workingPlaylist != null) {
                    playlist = workingPlaylist;
                    // Restore saved modes.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Now attach playlist to the service.
                    attachPlaylist(playlist);
                    refreshList();
                    updateSeekBarAndIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusName = intent.getStringExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws.
                    // Statuses other than ERROR_EXPANDING are ignored.
                    switch(PlaylistStatus.valueOf(statusName)) {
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

    /**
     * Negative positions are ignored; any other row is played through playTrackAt.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each item's id is the row position, so the selection handler knows which track was chosen.
     * The track-info entry needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP_ID, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * On returning from the settings screen the grant is checked again. If it was granted and a
     * request is still pending, the stored request code and position go on to the storage step;
     * otherwise both are cleared. The superclass is called afterwards in every case.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent returnIntent) {
        switch (requestCode) {
            case WRITE_SETTINGS_RINGTONE_REQUEST:
                if (canWriteSettings()) {
                    if (pendingTrackRequest != -1 && pendingTypeRequest != -1) {
                        requestStoragePermission(pendingTrackRequest, pendingTypeRequest);
                    }
                } else {
                    pendingTrackRequest = -1;
                    pendingTypeRequest = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Play gives this list to the service and starts it at the list's current index, or 0 without
     * a list. Pause and stop send service intents. Prev and next go through the service only while
     * this list is playing, and otherwise just move the local index and redraw. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Nothing happens until the service is connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                            playlist!=null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service isn't playing this list, prev and next only move the
                // highlighted row without starting playback.
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * The item id is the list position set in onCreateItemContextMenu; -1 and unknown groups go to the
     * superclass. Ringtone, notification and alarm need write-settings access first, then storage
     * permission, then setRingtone.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handledContextItem = true;
        // onCreateItemContextMenu stored the row position in the item id.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, position);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, position);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP_ID:
                    if (shareEnabled) {
                        // The share text is built from the row's item; if it comes out empty, the
                        // app display name is used instead. A missing item or playlist shows a
                        // toast and sends nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                String nowPlaying = buildNowPlayingText(ai);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            DisplayNames.getName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO_MENU_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            ai.type.isLive();
                            // pendingItem must be set before showDialog, because the progress
                            // dialog's prepare step reads it to start the lookup.
                            pendingItem = ai;
                            showDialog(PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (ai.isDownloadable() && !ai.type.isLive()) {
                                // With the cache service bound, the download is asked for
                                // directly. Otherwise an intent starts the service with the uri
                                // and AUTOPLAY extras, and AUTOPLAY true here matches the true
                                // third argument of the direct call.
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false, true);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_ONLY_MENU_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (ai.isDownloadable() && !ai.type.isLive()) {
                                if (audioCacheService != null) {
                                    // Same as download-and-play, but autoplay is false on both
                                    // paths.
                                    audioCacheService.download(ai.uri, false, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case DELETE_STREAM_MENU_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // Deleting goes to the bound service, or by intent with the item's uri
                            // when it isn't bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(ai.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case STREAM_AND_PLAY_MENU_GROUP_ID:
                    // Both stream entries just play the row, the same as a tap.
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case STREAM_ONLY_MENU_GROUP_ID:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_PLAYBACK_MENU_GROUP_ID:
                    // Pause and stop act only when this list is the service's list and the row is
                    // the current one.
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))) {
                        // The service is reset to start index 0 without autoplay before the pause
                        // intent goes out.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_PLAYBACK_MENU_GROUP_ID:
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current row of the playing list, playback seeks to 0 and any cached
                // progress is reset. For other rows only the cached progress is reset, which needs
                // the cache service. Rows are redrawn only when something was cleared.
                case CLEAR_PROGRESS_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        final boolean progressCleared;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            progressCleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            progressCleared = true;
                        } else {
                            progressCleared = false;
                        }
                        if (progressCleared) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Groups not listed here go to the superclass, and its result is returned
                    // directly.
                    return super.onContextItemSelected(item);
            }
        } else {
            handledContextItem = super.onContextItemSelected(item);
        }
        return handledContextItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After super.onCreate, the controls are inflated and wired up, the list view is set up,
        // saved state is restored, the playlist source is chosen and the theme colors are applied.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283025_activity_title);
        // Inflate now-playing controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares, instead of giving it a
            // new one.
            stub.setInflatedId(View.NO_ID);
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // Setup main list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // onCreate uses R.id.recycler without a null check, so the content view must contain it.
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = DisplayNames.getDefaultId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(BAD_7HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup left running or an open info dialog both count as info to show again, and
            // that choice decides the load expiry below.
            showTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressAction = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        refreshPending = false;
        // When the manager is already loading, no second load starts. The flags come from the
        // saved state or the resources, and the spinner shows if an expansion is running.
        if (!Audio283025_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283025_track_types,
                    R.array.Audio283025_track_files);

            if (playlistExpandable) {
                // Ask the playlist manager to load the playlist if not expired.
                needRefreshAction = true;
                final long expiryMilliseconds;
                // When no info dialog is coming back, the one-day expiry applies. Otherwise 0 is
                // sent, which the existing comment describes as loading the existing playlist.
                if (!showingTrackInfo && !showTrackInfo) {
                    // Normal load with 1 day expiration.
                    expiryMilliseconds = PLAYLIST_EXPIRY_MILLISECS;
                } else {
                    // Load existing playlist.
                    expiryMilliseconds = 0;
                }
                loadPlaylist(expiryMilliseconds);
            } else {
                // If playlist isn't expandable, just load directly from
                // the resources.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio283025/playlist_768836_703316_283025";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio283025_track_files,
                        R.array.Audio283025_track_titles,
                        R.array.Audio283025_track_descriptions,
                        R.array.Audio283025_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio283025_track_types,
                        R.array.Audio283025_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio283025_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, content);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation time is recorded here.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its tint from the toolbar theme.
        applyThemeColors(-1);
     }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar or removed. The refresh item is kept and
        // remembered only when a refresh is possible, and a spinner request that came before the
        // menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            if (progressAction) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position. OK or cancel marks the
                // dialog closed, so it isn't brought back after recreation.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_GETTING_TRACK_INFO:
                // An indeterminate spinner. Cancelling it stops the running lookup, drops the
                // pending item and removes the dialog so that it is built fresh next time. Without
                // a running task, cancelling just closes it.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Stop the current task running in the background.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_GETTING_TRACK_INFO);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled, blinking stops and the service reference is dropped. Unbinding
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingItem = null;
        stopBlinker();
        audioService = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledOptionSelected = false;
        switch (item.getItemId()) {
            // While the service is prepared, the text is listening_to with the service's title,
            // unless that title is the no_track text, followed by the uri for a remote item.
            // Otherwise the list's current item is used, and the app display name is the last
            // resort.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, DisplayNames.getName(this, themeId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handledOptionSelected = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can return to it once the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handledOptionSelected = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledOptionSelected = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handledOptionSelected = true;
                break;
            // handledOptionSelected stays false for the shuffle items, so they are also passed to
            // the superclass below.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items apply only when a playlist is loaded; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledOptionSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledOptionSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledOptionSelected = true;
                }
                break;
            default:
                break;
        }
        // Pass unhandled items up to the super class.
        if (!handledOptionSelected) {
            handledOptionSelected = super.onOptionsItemSelected(item);
        }
        return handledOptionSelected;
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are saved on each pause, and the retained-config
        // flag is reset.
        super.onPause();
        // Store previous scroll position.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For DIALOG_TRACK_INFO, each section (artist, album, year, shoutcast, description) is shown
     * only for non-empty text, and is hidden together with its heading and line. For
     * PROGRESS_GETTING_TRACK_INFO, it starts the fetch for pendingItem: stream metadata for live
     * items, file details for assets, a remote lookup otherwise. Each path ends in the info dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The contents are filled only while the dialog is marked as showing.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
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
                    } else {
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
                    } else {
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
                    } else {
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
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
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
                    } else {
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
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling before that would have no height to move through.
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
        } else if (id == PROGRESS_GETTING_TRACK_INFO) {
            // Without a pending item, for example when state was lost, the error runnable is
            // posted instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose uri isn't the one stored in lastBadHtml gets a metadata
                    // fetch. Otherwise the dialog opens at once with empty metadata.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final MetadataFetchTask.Listener listener = new Audio283025MetadataListener(this, item);
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    final TrackInfoListener listener = new Audio283025TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" with uri "a.mp3" gives "music/a.mp3". A
                            // null or empty folder uses the uri alone.
                            final String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri : uri;
                            // openFd throws when the asset can't be opened as a descriptor, for
                            // example when it is missing or stored compressed. The catch then
                            // drops the task and shows the basic info instead.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio283025BasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are looked up remotely by uri.
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio283025TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Puts the check mark on the submenu entries that match the saved shuffle and repeat
        // modes; an unknown repeat mode checks off.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                int repeatMenuItemId;
                switch (getRepeatMode()) {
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
                final MenuItem item = repeatMenu.findItem(repeatMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // An empty grant array means the request was cancelled and nothing is set. The position
        // comes from pendingTypeRequest. Both pending fields are cleared for every request code,
        // including those passed to the superclass.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTypeRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTypeRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTypeRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrackRequest = -1;
        pendingTypeRequest = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status means expanding again, and SAVED means
        // loading with the one-day expiry. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio283025_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only when non-null, and onCreate then reads null for it.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(BAD_7HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Update scrollY.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, progressAction);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start. BIND_AUTO_CREATE creates the service if needed, and the reference
        // arrives later in onServiceConnected.
        if (serviceBound == false  && serviceBinding == false) {
            serviceBinding = true;
            final Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so registration and unregistration stay paired.
        if (serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283025.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is brought up to date at once, since the service may already be connected
        // from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved only while the manager isn't already saving or expanding.
        if (playlistExpandable &&  !Audio283025_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views forces them to be looked up again. A null seekBar also makes
        // the next progressUpdater run return without posting again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283025_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the view ids onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textSwatchColor) {
        // A toolbar color of -1 leaves the controls' background alone. The text swatch goes to
        // applyThemeColors, where -1 means taking the tint from the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textSwatchColor);
    }
}
