/*
 * Drives a track-list screen that shares one playlist with a bound playback service and a
 * background playlist-manager service. The playlist is either built straight from resource arrays
 * or loaded from a saved file and expanded by the manager. The manager's results arrive as
 * broadcasts that replace the activity's playlist and, when the service was on the same list, the
 * service's playlist too. Media-control clicks and list taps become intents started on the
 * playback service, while its state broadcasts and a one-second poller update the seek bar, time
 * texts, title and play/pause buttons. Context-menu actions set a track as a system sound after
 * the write-settings and storage permission steps, share a description, manage cached copies or
 * open a two-stage track-info dialog. Binding and receivers are set up in onStart and torn down in
 * onStop, and shuffle and repeat modes are kept in shared preferences that take priority over the
 * playlist's own values.
 */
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
 * Activity listing tracks for playback and sound management options
 * (ringtone, notification sound, alarm tone).
 */
public class Audio283011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean resumeOnStart = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    protected RecyclerView recyclerView;
    /**
     * The list and its linear layout manager; the manager is also used to record the first fully
     * visible row on pause and to scroll back to it when the list is refreshed.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh spinner is requested before the options menu has created
     * refreshMenuItem, so onCreateOptionsMenu shows it once the item exists; saved and restored
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for an expandable playlist,
     * and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Decided in onCreate from the track type and file arrays. It chooses between building the
     * playlist from resources and the load, expand and save path through the playlist manager, and
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info result dialog is meant to be visible; its OK button and cancel
     * clear it, and it is saved so a recreated activity fills the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Ids for the activity's managed dialogs: showing 3 opens a progress dialog whose
     * onPrepareDialog starts a lookup, and 2 is the result dialog that onPrepareDialog fills from
     * the trackInfo fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Identity and file name of this screen's playlist; the same file name is sent with the load,
     * expand and save requests so all three work on one file.
     */
    private static final String PLAYLIST_ID = "Audio283011/playlist_768836_703316_283011";
    private static final String PLAYLIST_FILENAME = "Audio283011_playlist.json";
    /**
     * Values sent to SetRingtoneService as the sound type. They differ from the permission request
     * codes 1, 2 and 3 that the menu flow uses, where code 3 maps to ALARM_TONE_TYPE, whose value
     * is 4.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_TONE_TYPE = 4;
    /**
     * Starts at -1 and is replaced in onCreate with DisplayNames' default id; it names the
     * fallback "listening to" text when a share has no description.
     */
    int listeningLabelId = -1;
    /**
     * The sound-type request code and row index waiting on a permission step, with -1 meaning
     * nothing is pending. requestPermissionThenSet and requestWriteSettings set them, and
     * refusals, cancels and completed requests reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and retries
     * the pending request when writing is now allowed.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Start value until applyThemeColors replaces it; secondaryColor begins equal and is later
     * derived from it. The shuffle and repeat indicators are tinted primary when their mode is on
     * and secondary when it is off.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = primaryColor;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects; serviceBindRequested keeps onStart and playItem from calling bindService again
     * while a bind is still waiting for its callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binders when the connections arrive; each use in this class checks for null
     * because calls can come before a connection exists.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The inflated content of the result dialog, kept so onPrepareDialog can fill its text views
     * and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view, captured in onSaveInstanceState and restored
     * in onPrepareDialog; it is reset to 0 when a new result is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the result dialog's sections; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before the progress dialog is shown,
     * parcelled on save so a recreated activity knows a lookup was under way, and cleared when a
     * result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Switches for the context menu's ringtone, notification, alarm and share entries and for the
     * toolbar share item; onContextItemSelected checks the menu switches again before acting.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blink runnable applies to the current-time text on its next run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup results
     * run on the UI thread where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI that isNewHtml compares against; when an item's URI equals it, the metadata
     * fetch is skipped and the dialog opens with empty metadata. It is saved and restored under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; the null
     * checks keep each receiver registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Toggles the visibility of the current time text while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The flag changes only while the time view has been looked up; stopTimeBlink later
            // forces the view visible whatever state the flag is in.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;

    private int lastRotation = -1;

    /**
     * Polls the service's position once a second. Each run updates the bar and the time text and
     * reposts itself only while the service reports playing, so a pause ends the loop and
     * updateSeekBar starts it again. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting on the seek bar ties the next run to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isSeekBarTraceEnabled();
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceReference; the result is cast and stored,
            // and serviceBound then lets playItem skip rebinding.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The bar is drawn from the newly bound service before the playlist hand-off below, so
            // it reflects whatever the service was already playing.
            updateSeekBar();
            isSeekBarTraceEnabled();

            // A service found paused at connect time makes the current-time text blink, as a
            // Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink(Audio283011.this);
            }

            // The service's playlist decides the outcome. If it is non-empty and matches this one,
            // the activity adopts the service's instance so both share one index and state. A
            // non-empty playlist of another identity keeps playing untouched. An empty or missing
            // one is replaced with this activity's playlist.
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // The start index is reset and autoplay comes from isAutoStartEnabled,
                        // which returns false here, so adopting the list does not start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter switches to the adopted instance so the list shows the
                            // same object whose index the service advances.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }

                isAutoStartEnabled();

                // A refresh that asked for playback before the service existed is completed here
                // by playing the first row, then the flag is cleared so it happens once.
                if (refreshPending) {
                    playItem(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn once the service exists because getShuffleMode and
            // getRepeatMode can fall back to it.
            updateModeIndicators(Audio283011.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean retainedForConfigChange;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On each connect the cache service is switched to this screen's own cache file name
            // before any other cache call is made here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio283011_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A disconnect also drops any pending cache session, since it belonged to the lost
            // binding.
            cacheBound = false;
            pendingCacheRequest = null;
            isAutoStartEnabled();
        }
    };

    /**
     * Mirrors the cache connection; cacheStatusTask holds the running cache reconciliation, which
     * onStop cancels.
     */
    private boolean cacheBound;
    private CacheStatusTask cacheStatusTask;
    /**
     * Views are looked up lazily and kept; onStop and playItem clear some of these so the next
     * update looks them up again.
     */
    private TextView trackTitleView;
    /**
     * The last title passed to setTrackTitle, kept even when the view is missing; it is saved for
     * recreation and compared with the no-track text by the service receiver.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Set to false in onCreate; while true, refreshPlaylistList and the service connection play
     * the first row and then clear it.
     */
    private boolean refreshPending;
    private CacheSession pendingCacheRequest;

    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private static boolean isSeekBarTraceEnabled() {
        return false;
    }

    private static boolean isAutoStartEnabled() {
        return false;
    }

    private static boolean isPlaybackTraceEnabled() {
        return true;
    }

    private static boolean isNowPlayingTraceEnabled() {
        return true;
    }

    /**
     * Builds the "listening to" text for a track from its title,
     * artist, album, year and URI.
     *
     * @param item an AudioItem instance (can be null)
     * containing information about a track.
     * @return the text to share.
     */
    private String getNowPlayingDescription(AudioItem item) {
        // Builds the title followed by the present parts among artist, album and year in
        // parentheses, separated by ", ". Example: title "Song", no artist, album "Hits", year
        // "2001" gives "Song (Hits, 2001)". A null item leaves the description empty.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;

                // Parentheses appear only when at least one part is present, and separators go
                // only between parts that are present.
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Remote items also get their URI after a space, so the shared text names where
                // the track comes from.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title the URI alone is used, whether or not the item is remote; an
                // item with neither gives an empty description.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The description is always formatted into the listening_to resource, so even an empty one
        // returns that template's text.
        return getString(R.string.listening_to, description);
    }

    /**
     * Requests the storage permission from the user. If a rationale should be
     * shown, displays a dialog before requesting the permission. If the
     * permission is already granted, sets the selected item as a system sound.
     *
     * @param permissionRequestCode the request code, which also selects the
     * type of system sound to set.
     * @param itemIndex the index of the item for which the request was made.
     */
    private void requestPermissionThenSet(final int permissionRequestCode, int itemIndex) {
        // The pending values are stored first because a runtime permission result arrives later in
        // onRequestPermissionsResult, which reads pendingItemIndex to know which row to apply.
        pendingRequestCode = permissionRequestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, the request waits for OK in a confirm dialog;
            // Cancel, any other button and back all clear the pending request so no later result
            // applies it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The request is made with pendingRequestCode, which holds the same
                            // value as the parameter unless another request replaced it while the
                            // dialog was open.
                            ActivityCompat.requestPermissions(Audio283011.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown directly, and its answer comes
                // back through onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission has already been granted
            switch (permissionRequestCode) {
            // With storage already granted, request code 1 sets a ringtone, 2 a notification sound
            // and 3 an alarm tone (type value 4); other codes do nothing. The pending values are
            // then cleared since nothing waits for a result.
            case 1:
                applyAsSystemSound(itemIndex, RINGTONE_TYPE);
                break;

            case 2:
                applyAsSystemSound(itemIndex, NOTIFICATION_SOUND_TYPE);
                break;

            case 3:
                applyAsSystemSound(itemIndex, ALARM_TONE_TYPE);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Loads a playlist from the local playlist file.
     *
     * @param maxFileAgeMillis the maximum age of the local
     * playlist file, in milliseconds.
     */
    private void loadPlaylist(long maxFileAgeMillis) {
        // Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum file age. The
        // outcome returns as a broadcast to PlaylistManagerReceiver, where PLAYLIST_LOADED
        // installs the list and PLAYLIST_NOT_LOADED starts expandPlaylist.
        Intent startServiceIntent =
                new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.action.LOAD",
                        null, this, Audio283011_PlaylistManager.class);

        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAgeMillis);

        startService(startServiceIntent);
    }

    /**
     * Fills the track info fields from the item and, for streams,
     * from the stream metadata.
     */
    static void fillTrackInfo(Audio283011 activity, AudioItem item,
            StreamMetadata metadata) {
        // Stream metadata counts only when it is non-null and not the shared
        // StreamMetadata.empty() instance, which is compared by reference.
        if (metadata != null &&
                metadata != StreamMetadata.empty()) {
            String lineBreak =
                    System.getProperty("line.separator");

            // Example: item title "Radio One" and stream song "Tune" give "Radio One", a blank
            // line, then "Tune", joined with the platform line separator; an empty song title
            // leaves just the item title.
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle =
                        item.title + lineBreak + lineBreak +
                        metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }

            String status;
            // Any non-zero online value selects the online status text.
            if (metadata.online != 0) {
                status = activity.getString(R.string.metadata_status_online);
            } else {
                status = activity.getString(R.string.metadata_status_offline);
            }

            String listenerCount =
                    activity.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners);

            String peakListeners =
                    activity.getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);

            String maxListeners =
                    activity.getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);

            String bitrate =
                    activity.getString(R.string.metadata_bitrate,
                            metadata.bitrate);

            // The stream section has five lines: status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            activity.trackInfoShoutcast =
                    status + lineBreak +
                    listenerCount + lineBreak +
                    peakListeners + lineBreak +
                    maxListeners + lineBreak +
                    bitrate;
        } else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, so onPrepareDialog hides those
        // sections and only title, stream and description text can appear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Static entry point that hands a finished lookup's item and metadata to showTrackInfo.
     */
    static void onTrackInfoReady(Audio283011 activity, AudioItem item,
            StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    private void showTrackInfo(final AudioItem item,
            final StreamMetadata metadata) {
        // The lookup fields are cleared at once, so a cancel or recreation after this point starts
        // nothing new.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            // The switch to the result dialog is posted to the UI handler so it runs on the main
            // thread whatever thread delivered the result.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so a later
                    // request creates a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(Audio283011.this, item, metadata);
                    // The scroll resets so a new result opens at the top. showingTrackInfo has to
                    // be set before showDialog, because onPrepareDialog fills the views only while
                    // it is true.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the drawable and color for the shuffle indicator.
     *
     * @param mode a ShuffleMode value, which is either
     * SEQUENTIAL or SHUFFLE
     */
    private void setShuffleIndicatorMode(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode draw the plain icon in the secondary color; SHUFFLE only
        // changes the tint to primary and keeps the current drawable.
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current shuffle mode for playback, which is stored
     * in the playlist, in the service's playlist and in the app's
     * preferences.
     *
     * @param mode a ShuffleMode value
     * @param toastText if not null and not the empty string, the
     * text to display in a toast when the value is changed.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Turning shuffle on reorders the activity's list immediately; switching to SEQUENTIAL
        // only changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Avoid calling shuffle() if both the activity's
                // playlist and the service's playlist have the
                // same tracks.
                boolean shufflePlaylist;
                if (playlist != null) {
                    shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shufflePlaylist = true;
                }

                if (shufflePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        setShuffleIndicatorMode(mode);

        // The mode goes to a named app-wide preferences file, not this activity's getPreferences
        // file, and getShuffleMode reads it back ahead of the playlist's own value; commit writes
        // synchronously.
        SharedPreferences rootPreferences =
                getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                MODE_PRIVATE);
        if (rootPreferences != null) {
            SharedPreferences.Editor rootPrefsEditor = rootPreferences.edit();
            if (rootPrefsEditor != null) {
                rootPrefsEditor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                rootPrefsEditor.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the drawable and color for the repeat indicator.
     *
     * @param mode the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF draws the plain icon in secondary; ONE_TRACK draws the repeat-one icon in primary;
        // ALL_TRACKS draws the plain icon in primary. Color tells on from off, and the drawable
        // tells one track from all.
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current repeat mode for playback, which is stored
     * in the service, in the playlist and in the app's preferences.
     *
     * @param mode a RepeatMode value
     * @param toastText if not null and not the empty string, the
     * text to display in a toast when the value is changed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Unlike shuffle, the service receives the repeat mode through its own setter rather than
        // by editing its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Stored under REPEAT_MODE in the same app-wide file as the shuffle mode, where
        // getRepeatMode reads it first.
        SharedPreferences rootPreferences =
                getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                MODE_PRIVATE);
        if (rootPreferences != null) {
            SharedPreferences.Editor rootPrefsEditor = rootPreferences.edit();
            if (rootPrefsEditor != null) {
                rootPrefsEditor.putString(
                        "REPEAT_MODE",
                        mode.name());
                rootPrefsEditor.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a simple dialog that asks the user for confirmation.
     *
     * @param message the message to display
     * @param confirmHandler the listener to call when the user responds
     * @param cancelListener the listener to call when the user cancels
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener confirmHandler,
            DialogInterface.OnCancelListener cancelListener) {
        // One click listener receives both buttons and tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; back or a touch outside goes to cancelListener instead.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, confirmHandler).
                setNegativeButton(android.R.string.cancel, confirmHandler).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Shows the pause button while this activity's playlist is playing,
     * and the play button otherwise.
     *
     * @param playing true if playback is either started or resumed,
     * false if playback is paused or stopped.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // Example: the service plays another screen's playlist and true is passed, but
        // isPlaylistPlaying is false, so the play button shows and the pause button is hidden.
        // Exactly one of the two ends up visible.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only with a bound cache service, a non-empty URI and a file that exists at the path the
     * service gives for that URI; CacheStatusTask uses it to decide whether a downloaded flag
     * still holds.
     */
    static boolean isCachedFileAvailable(Audio283011 activity, String uri) {
        return activity.audioCacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(activity.audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to skip a
     * stream fetch for the URI recorded there.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why the Write Settings permission is needed and lets the
     * user open the system settings page to grant it.
     *
     * @param pendingRequest the request code to retry once the
     * permission has been granted.
     * @param settingsItemId the index of the item for which the
     * permission is being sought.
     */
    private void requestWriteSettings(final int pendingRequest, int settingsItemId) {
        // The pending request is stored before the dialog because the retry comes from
        // onActivityResult after the system settings screen returns.
        pendingRequestCode = pendingRequest;
        pendingItemIndex = settingsItemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE: {
                    // The settings screen opens for this app's package. Its result code is not
                    // read; onActivityResult checks canWriteSettings again instead.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;
                }

                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service while keeping its place. If
     * the service's playlist isn't the activity's current one but matches the new one,
     * the current index carries over. If it does not match the new one, nothing changes and the
     * service keeps its list.
     */
    static void syncServicePlaylist(Audio283011 activity, Playlist playlist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist, the new one is handed over directly.
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Both callers shown assign the new list to the playlist field before calling, so
                // activity.playlist is the same object as the parameter at this point.
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // The service's own index is used while the new list's item at that index is
                    // the item being played. Otherwise the playing item is looked up in the new
                    // list, first by equality and then by URI. With nothing playing the index stays
                    // -1 and the new list's index is left as it was.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service plays index 3 and the new list holds that track at 3,
                    // so 3 is kept; if a track was inserted before it, the lookup by equality or
                    // URI finds it at 4.
                    if (itemIndex == -1 || !playlist.isValidIndex(itemIndex) ||
                            !playlist.getItem(itemIndex).matches(
                                    activity.audioService.getCurrentItem())) {
                        AudioItem playingItem = activity.audioService.getCurrentItem();
                        if (playingItem != null) {
                            itemIndex = playlist.indexOf(playingItem);
                            if (itemIndex == -1) {
                                itemIndex = playlist.indexOf(playingItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(itemIndex)) {
                        playlist.setCurrentIndex(itemIndex);
                    }
                }

                // The new list takes the service's playback state before it is set on the service.
                playlist.playbackState = activity.audioService.getState();
            }

            // The start index is reset to 0 with the hand-off, as in the other places that set a
            // playlist on the service.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Show a toast in a singleton instance so that only the
     * most recent toast is shown, and the message changes
     * immediately if multiple messages are displayed in
     * close sequence.
     *
     * @param text the text message to show in an on-screen
     * toast.
     */
    private void showToast(String text) {
        if (text != null &&
                text.length() > 0) {
            if (toast == null) {
                // Create a new toast with empty text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                // If a toast is already showing, this
                // changes its contents to the desired text.
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int primaryColor) {
        // -1 means use the toolbar theme's text color, and the primary color stays as it was when
        // the activity has no toolbar theme; a real color whose int value is -1 also takes this
        // path.
        if (primaryColor == -1) {
            // Use the toolbar theme's color, if the activity has one.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Secondary defaults to primary and is derived from it through ThemeUtils only when a
        // toolbar theme exists.
        this.secondaryColor = this.primaryColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        // The transport buttons and time texts take the primary color; the indicators take the
        // secondary one until setShuffleIndicatorMode and updateRepeatIndicator tint an active
        // mode.
        ImageView playArrow =
                (ImageView) findViewById(R.id.play);
        if (playArrow != null) {
            playArrow.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause =
                (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle =
                (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime =
                (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView previous =
                (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView next =
                (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime =
                (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    private void applyAsSystemSound(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a device that can place calls. Each failure shows its own long
        // toast, two of which name the sound type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLive()) {
                        // Ringtones can only be set on devices that can make calls.
                        if (!isPhoneDevice() &&
                                type == RINGTONE_TYPE) {
                            Toast.makeText(Audio283011.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The sound is set by SetRingtoneService from the item, the playlist's
                            // folder and the type value.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(Audio283011.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio283011.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio283011.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio283011.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the total time text in the media controls.
     *
     * @param text the text value to display.
     */
    private void setTotalTimeText(String text) {
        // The view is looked up once and kept; onStop does not clear this one.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Moves the selection in the activity's list, then has the service play the row by index. The
     * adapter lookup gates the service call, so without an item at that position only the local
     * index changes.
     */
    private void playItem(int selectedPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedPosition);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem)
                    adapter.getItem(selectedPosition);
        }

        if (selectedItem != null &&
                audioService != null) {
            // Have the AudioService get the playlist from the
            // activity.
            audioService.setPlaylist(playlist);
            // The start index is reset and autoplay turned off; the TRACK_INDEX extra chooses the
            // track.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", selectedPosition);

            // Starting the service lets it keep running apart from the binding. trackTitleView is
            // cleared so updateSeekBar fetches the now-playing text again.
            startService(intent);
            trackTitleView = null;

            // When not yet bound, the same intent binds and onServiceConnected finishes the
            // update; when bound, the bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the current time text in the media controls.
     *
     * @param text the text value to display.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Get a lowercase key value for analytics.
     */
    private static String getEventKey() {
        // "Audio" lowercased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Retrieves the description of a type of system sound.
     *
     * @param type one of RINGTONE_TYPE, NOTIFICATION_SOUND_TYPE or ALARM_TONE_TYPE.
     * @return a string describing the type of system tone.
     */
    private String getRingtoneTypeLabel(int type) {
        // Other values throw IllegalArgumentException; applyAsSystemSound, the only caller shown,
        // passes just the three type constants.
        String label;

        switch (type) {
        case RINGTONE_TYPE:
            label = getString(R.string.ringtone);
            break;

        case NOTIFICATION_SOUND_TYPE:
            label = getString(R.string.notification_sound);
            break;

        case ALARM_TONE_TYPE:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Sets the title of the currently playing track.
     *
     * @param title the title to display.
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so the title can be restored after
        // recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the refresh indicator and starts the service that
     * expands the playlist.
     */
    private void expandPlaylist() {
        // Starts an EXPAND request. A builder playlist with this screen's id, automatic source,
        // current modes and class name, built without fromResources, is placed in the manager's
        // static slot first. The intent then carries the resource array ids and asks the manager
        // to save after expanding.
        Intent startServiceIntent =
                new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio283011_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio283011_PlaylistManager.setCurrentPlaylist(builder.build());

        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283011_track_files);
        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283011_track_titles);
        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283011_track_descriptions);
        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283011_track_types);
        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(startServiceIntent);

        // The spinner appears now, or once the menu is created when the refresh item does not
        // exist yet.
        showRefreshAction();
    }

    void refreshPlaylistList() {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio283011));
            } else {
                PlaylistAdapter listAdapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row saved by savePlaylistPosition in this activity's own
            // preferences, or to row 0 when none was saved.
            SharedPreferences rootPreferences =
                    getPreferences(MODE_PRIVATE);
            if (rootPreferences != null) {
                int listIndex =
                        rootPreferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Play the first item after a pending refresh.
            if (refreshPending &&
                    playlist != null &&
                    audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Example: a stopped service plays the first row; a service paused on this same
                // list is left alone so the paused track is kept; one paused on another list gets
                // this list's first row. The flag clears either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                        !samePlaylist)) {
                    playItem(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Retrieves the repeat mode from the preferences, falling back to
     * the playlist's or the service's mode.
     *
     * @return the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The preference wins: getString has an OFF default, so when the preferences object exists
        // a mode always results and the fallbacks apply only without it. valueOf throws
        // IllegalArgumentException for a stored name that is not a constant.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences rootPreferences =
                getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                MODE_PRIVATE);

        if (rootPreferences != null) {
            repeatMode = Playlist.RepeatMode.
                    valueOf(rootPreferences.
                    getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Retrieves the shuffle mode from the preferences, falling back to
     * the playlist's or the service's mode.
     *
     * @return the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode with a SEQUENTIAL default; a stored name that is not a
        // ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences rootPreferences =
                getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                MODE_PRIVATE);

        if (rootPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.
                    valueOf(rootPreferences.
                    getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Example: with row 7 the first fully shown, listIndex becomes 7 and
            // refreshPlaylistList later scrolls to 7; NO_POSITION, when no row is fully visible,
            // is stored as 0.
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences rootPreferences =
                    getPreferences(MODE_PRIVATE);
            if (rootPreferences != null) {
                SharedPreferences.Editor rootPrefsEditor =
                        rootPreferences.edit();
                if (rootPrefsEditor != null) {
                    rootPrefsEditor.
                            putInt("listIndex",
                                    firstVisiblePosition);

                    // With a playlist, its playback state name and current index are stored
                    // alongside the scroll position.
                    if (playlist != null) {
                        rootPrefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        rootPrefsEditor.putInt("currentTrack",
                        playlist.getCurrentIndex());
                    }

                    rootPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * @return true if the service is playing this activity's playlist.
     */
    private boolean isPlaylistPlaying() {
        // "Playing" here means the service holds a matching playlist, whatever its state; a paused
        // or stopped service on this list counts as well.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks whether the app may modify the system settings. Before
     * Android 6.0 (API 23) this is always allowed.
     *
     * @return true if the app can write the system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Forces the time visible, so stopping during a hidden phase does not leave it invisible;
     * nothing happens before the view has been looked up.
     */
    static void stopTimeBlink(Audio283011 activity) {
        if (activity.blinker != null && activity.timeCurrentView != null) {
            activity.blinker.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether the device has a phone radio.
     *
     * @return true if the device can make voice calls; otherwise false.
     */
    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout while a load or expand runs.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The refresh action hasn't been created yet, so the
            // progress is shown when it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
     * recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Restores the icon and clears the deferred flag even without a menu item, so a menu created
     * later does not start a spinner.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Puts the bar at 0 and the time text at 0:00, looking the bar up first when needed.
     */
    static void resetSeekBar(Audio283011 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The bar is looked up again on each call and is enabled only while the service holds this
        // activity's list; otherwise it is disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // For a prepared track the bar's maximum is the duration, and both time texts are
                // set, with -1 shown as 0:00. The poller starts if the service is playing; an
                // unprepared track shows progress 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is fetched only when trackTitleView is null, as it is
                    // after onStop or playItem cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this list is on the service; the
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new
                        SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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

                // The play and pause buttons follow the service's current playing state.
                updatePlayPauseVisibility(
                        audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistToFile() {
        // The playlist goes through the manager's static slot before SAVE starts, since the intent
        // carries only the file name.
        Intent startServiceIntent =
                new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.action.SAVE",
                        null, this, Audio283011_PlaylistManager.class);

        startServiceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audio283011_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startServiceIntent);
    }

    /**
     * Starts the blinker, which toggles the time text's visibility until stopTimeBlink.
     */
    static void startTimeBlink(Audio283011 activity) {
        if (activity.blinker != null) {
            activity.blinker.start();
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    static void updateModeIndicators(Audio283011 activity) {
        activity.setShuffleIndicatorMode(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Callback for when a playlist item is clicked. The selected
     * item begins playing.
     *
     * @param selectedPosition the position of the item that was
     * selected for playback.
     */
    @Override
    public void onItemClick(int selectedPosition) {
        // Negative positions are ignored; others play that row.
        if (selectedPosition >= 0) {
            playItem(selectedPosition);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the track options to an item's context menu.
     *
     * @param menu The context menu that is being built.
     * @param itemPosition the position of the item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // The group id encodes the action and the item id carries the row position;
        // onContextItemSelected reads both back. The header is the track's title, and the
        // track-info entry appears only when the item exists.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem audioItem = playlist.getItem(itemPosition);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                        itemPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that can place calls, the same check
            // applyAsSystemSound makes.
            if (ringtoneOptionEnabled &&
                    isPhoneDevice()) {
                menu.add(1,
                        itemPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationOptionEnabled) {
                menu.add(2,
                        itemPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmOptionEnabled) {
                menu.add(3,
                        itemPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareOptionEnabled) {
                menu.add(4,
                        itemPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283011_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent is reachable for the "material" style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's return is handled here. If writing is now allowed and a
        // request is pending, the flow continues with the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingItemIndex != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Responds to clicks on the media controls.
     *
     * @param view the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this list to the service and starts it at the list's current index, or 0
            // without a list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Have the AudioService get the playlist from the
                    // activity.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while it holds this list; otherwise
                // they only move the selection in the local list and redraw the rows.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio283011.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio283011.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
     * Handles a selected context menu item. The group id selects the
     * action and the item id is the track's position.
     *
     * @param item The context menu item that was selected.
     * @return true if the item was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // Row positions are non-negative, so an item id of -1 goes straight to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
            // Groups 1 to 3 first make sure system settings can be written, then request storage
            // permission, then set the sound; the request code equals the group id.
            case 1:
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareOptionEnabled) {
                    // Share builds the track's description and sends it as plain text; a missing
                    // playlist or item shows an error toast instead.
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String description = getNowPlayingDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(
                                        R.string.listening_to,
                                        DisplayNames.getName(this,
                                                listeningLabelId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(Audio283011.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio283011.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Track info remembers the item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Downloads a downloadable, non-live track, through the bound cache service when
            // present and otherwise with a DOWNLOAD intent carrying the URI and an autoplay extra
            // of true.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    audioItem.uri,
                                    false,
                                    true);
                        } else {
                            Intent intent = new Intent(
                                    "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);

                            startService(intent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // As group 11, with false passed to the service and sent as the autoplay extra.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    audioItem.uri,
                                    false,
                                    false);
                        } else {
                            Intent intent = new Intent(
                                    "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(
                                audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
                playItem(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playItem(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause only when the row is the current track of this list on the service; the start
            // index and autoplay are reset first.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            // Stop follows the same checks as pause.
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            case 18:
                // Resets the playback progress of the selected item.
                if (audioService != null &&
                        playlist != null) {
                    boolean listChanged;

                    // The current track rewinds the player to 0 and zeroes its cache progress;
                    // other rows only get their cache progress zeroed. Without a cache service,
                    // other rows stay unchanged and the list is not redrawn.
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(itemId), 0);
                        }

                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(itemId), 0);
                        listChanged = true;
                    } else {
                        listChanged = false;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the track's cached copy, through the bound cache service when present,
            // otherwise with a DELETE intent carrying the URI.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                    audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups return the superclass's answer directly, while handled groups fall
            // through to return true.
            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283011_activity_title);

        // The media controls are inflated into the stub, and a failed inflate hides it;
        // setInflatedId(NO_ID) keeps the root id from the music_controls layout.
        ViewStub mediaControls =
                (ViewStub) this.findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(View.NO_ID);
            View mediaControlsView = mediaControls.inflate();
            if (mediaControlsView == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }
        // All media buttons route to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio283011.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio283011.this);
        }
        ImageButton previous =
                (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(Audio283011.this);
        }
        ImageButton next =
                (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(Audio283011.this);
        }
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(Audio283011.this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(Audio283011.this);
        }

        // The recycler is assumed present here; later code calls getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningLabelId == -1) {
            listeningLabelId = DisplayNames.getDefaultId(this);
        }

        boolean showedTrackInfo = false;

        // Track-info state, title, spinner flags and expandability come back from the saved
        // bundle, and showedTrackInfo records whether a lookup or result was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showedTrackInfo = pendingTrackInfoItem != null ||
                    showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is idle, this activity decides how to get a playlist. When it is
        // already loading or expanding, its broadcast will deliver the list: expandability is
        // recomputed only on a fresh start, and the spinner shows if expansion is running.
        if (!Audio283011_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283011_track_types,
                    R.array.Audio283011_track_files);

            // Example: on a fresh start both flags are false, so the maximum age is 86400000 ms,
            // which is 24 × 60 × 60 × 1000; after recreation with info showing or pending it is 0.
            if (playlistExpandable) {
                needRefreshAction = true;

                // The local file is reused for a day unless track info
                // was being shown.
                loadPlaylist(
                        !showingTrackInfo &&
                        !showedTrackInfo ?
                                86400000L :
                                0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored modes and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Audio283011_track_files,
                        R.array.Audio283011_track_titles,
                        R.array.Audio283011_track_descriptions,
                        R.array.Audio283011_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshPlaylistList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283011_track_types,
                        R.array.Audio283011_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio283011_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's color until a swatch arrives in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case TRACK_INFO_DIALOG:
            // Each creation inflates a new view and keeps it in trackInfoView, which
            // onPrepareDialog fills.
            trackInfoView = LayoutInflater.from(this).
                inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            break;

        // Back on the progress dialog cancels the running lookup with interruption, clears the
        // pending item and removes the dialog so it is rebuilt next time; with no task running,
        // the cancel only closes it.
        case GETTING_TRACK_INFO_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item always sits on the toolbar with its icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup, stops the blinker and drops the service reference.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // The go-to-current-track item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(Audio283011.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The position is saved before expanding, so refreshPlaylistList scrolls back to it when
        // the expanded list arrives.
        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat items act only with a playlist; without one they go to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share: {
            String description = "";

            // A prepared service supplies the text: its now-playing title, unless empty or the
            // no-track text, plus the URI for a remote item. Otherwise the playlist's current item
            // is described.
            if (audioService != null &&
                    audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null &&
                        audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                description = getNowPlayingDescription(playlist.getCurrentItem());
            }

            // With nothing to describe, the default display name fills the listening-to text.
            if (description.length() == 0) {
                description = getString(
                        R.string.listening_to,
                        DisplayNames.getName(this,
                                listeningLabelId));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(sendIntent);

            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Stop sends the stop action when bound and is treated as handled either way.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }

            handled = true;
            break;

        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The position is saved on each pause so a return restores the scroll.
        savePlaylistPosition();

        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The result dialog is filled only while showingTrackInfo is true; each section shows when
        // its text is non-empty and hides its heading, divider and text otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the no-title text instead.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its content.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Each time the progress dialog is prepared, a lookup starts for the pending item;
            // with no item an error runnable is posted instead.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isStream =
                        item.type.isLive();

                // Streams fetch their metadata by URI, unless isNewHtml rejects the URI, in which
                // case the dialog opens at once with empty metadata.
                if (isStream) {
                    // Fetch the stream's metadata unless the last
                    // attempt for this URI failed.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask.Listener listener =
                                new Audio283011MetadataListener(this, item);
                        MetadataFetchTask task =
                                new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Other tracks are read from the app's assets or by URI through a remote task,
                    // both reporting to the same listener.
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener =
                            new Audio283011TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask =
                                new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTrackInfoTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets may be stored in the playlist's folder.
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + uri : uri;

                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3", while a
                            // null or empty folder opens "a.mp3". openFd throws IOException when
                            // the asset can't be opened.
                            assetTrackInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset can't be opened, the lookup is cleared and a runnable
                            // with basic info for the item is posted instead.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio283011BasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTrackInfoTask =
                                new RemoteInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Audio283011TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the submenu items that match the current modes.
        MenuItem playlistModeItem =
                menu.findItem(R.id.shuffle_mode);
        // The submenu entries matching the stored shuffle and repeat modes are checked each time
        // the menu is prepared.
        if (playlistModeItem != null) {
            SubMenu submenu =
                    playlistModeItem.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem =
                        submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu =
                    repeatModeItem.getSubMenu();
            if (submenu != null) {
                int selectedId;

                switch (getRepeatMode()) {
                case OFF:
                    selectedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;

                default:
                    selectedId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 mean the same as in requestPermissionThenSet; a denied or empty
        // result does nothing, and the pending request is cleared in every case.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyAsSystemSound(pendingItemIndex, RINGTONE_TYPE);
            }
            break;

        case 2:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyAsSystemSound(pendingItemIndex, NOTIFICATION_SOUND_TYPE);
            }
            break;

        case 3:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                applyAsSystemSound(pendingItemIndex, ALARM_TONE_TYPE);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable list re-runs the manager step its status calls for:
        // EXPANDED expands again, SAVED reloads with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Audio283011_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept for a configuration change; the flag stays true until
        // the next onPause resets it.
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match the ones onCreate reads back.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the result dialog is showing.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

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

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound once per start; the request flag blocks a second bind before the
        // connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers for playback state, ringtone results and playlist manager results are
        // registered only if not already present.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case the bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved to its file on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
                !Audio283011_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // After unbinding, both flags reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int swatchTitleColor) {
        // A background color of -1 is ignored; the title color drives applyThemeColors, where -1
        // means the toolbar theme's color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the activity's layout content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * AudioServiceReceiver receives Intent Broadcasts sent by the
     * AudioService, for example when tracks start, pause, and stop.
     */
    public
    class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's list.
            if (isPlaylistPlaying()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

                    // The state name must be a PlaybackState constant; valueOf throws for an
                    // unknown name and for a missing extra.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        stopTimeBlink(Audio283011.this);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar, shows play, stops blinking and blanks the title
                    // unless it already shows the no-track text.
                    case Stopped:
                        resetSeekBar(Audio283011.this);
                        updatePlayPauseVisibility(false);
                        stopTimeBlink(Audio283011.this);

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the bar, which restarts the poller.
                    case Playing:
                        isPlaybackTraceEnabled();
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink(Audio283011.this);
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTimeBlink(Audio283011.this);
                        break;

                    default:
                        break;
                    }

                    // The rows are redrawn after each state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast moves the bar and time text directly.
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        isSeekBarTraceEnabled();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTraceEnabled();
                    // An empty text shows the no-track text. A non-empty one is blanked while the
                    // service is stopped and a real title is already shown, so a stopped player
                    // keeps a blank title.
                    String nowPlaying =
                            intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null &&
                            nowPlaying.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title.
                    String message =
                            intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public
    class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public
    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Dispatches manager results: a loaded or expanded list replaces this activity's list,
            // a missing file starts an expand, and an expand error removes the spinner.
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before the playlist field is replaced, so matches compares the
                // service's playlist with the list this activity was showing until now. The loaded
                // playlist goes to the service only if the service had no playlist or was on that
                // old list. A service playing some other playlist keeps it.
                boolean replaceOnService =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Keep the user's current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new list comes from the manager's static slot; if it is null, nothing
                // changes.
                Playlist newPlaylist =
                        Audio283011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's place is carried onto the new list before the rows and
                    // indicators are redrawn.
                    syncServicePlaylist(Audio283011.this, playlist);
                    refreshPlaylistList();
                    updateModeIndicators(Audio283011.this);

                    // The loaded list is saved back to its file right away.
                    savePlaylistToFile();

                    if (replaceOnService) {
                        // Send the loaded playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isPlaybackTraceEnabled();
                    updateSeekBar();
                    isSeekBarTraceEnabled();

                    // Blinking resumes when the service is paused on this list.
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink(Audio283011.this);
                    }

                    isAutoStartEnabled();
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no playlist file to load.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without saving here, since the expand request asked the
                // manager to save; the spinner is removed even when no list came back.
                boolean replaceOnService =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Keep the user's current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio283011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio283011.this, playlist);
                    refreshPlaylistList();
                    updateModeIndicators(Audio283011.this);

                    if (replaceOnService) {
                        // Send the expanded playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isAutoStartEnabled();
                }

                hideRefreshAction();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283011.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING removes the spinner.
                String stateName =
                        intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(stateName);

                    switch (status) {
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
     * Reconciles the cache service's records with the list off the main thread and reports whether
     * the rows need redrawing; onPostExecute then notifies the adapter unless cancelled.
     */
    final
    class CacheStatusTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio283011 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean adapterChanged;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // The cache and auto-download settings are read once per run.
                boolean keepLocalCopies =
                        CacheSettings.isCacheEnabled();
                boolean downloadQueued =
                        CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another list, an empty item stands in as the current
                    // one, so no row counts as playing.
                    boolean showingServicePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = showingServicePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = activity.playlist.size();
                    adapterChanged = false;
                    // The loop checks isCancelled on each step so onStop can end it early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item =
                                activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying =
                                    item.matches(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // Clear the downloaded flag when the local
                                // copy isn't kept or is missing.
                                if (cacheItem.downloaded &&
                                        !(keepLocalCopies &&
                                        isCachedFileAvailable(activity, uri))) {
                                    activity.audioCacheService.
                                            setItemDownloaded(uri, false);
                                    adapterChanged = true;
                                }

                                // Queued items are downloaded when auto-download is on, if
                                // downloadable and not live. Items marked playing or streaming
                                // that are not the current track revert to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLive()) {
                                        activity.audioCacheService.download(
                                                item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!showingServicePlaylist || !isPlaying)) {
                                    activity.audioCacheService.
                                            setItemStatus(
                                                    uri,
                                                    CacheItem.CacheState.STOPPED);
                                    adapterChanged = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (showingServicePlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.
                                                setItemStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING);
                                        adapterChanged = true;
                                    } else {
                                        activity.audioCacheService.
                                                setItemStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING);
                                        adapterChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.
                                            setItemStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    adapterChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    adapterChanged = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item =
                                activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(keepLocalCopies &&
                                    isCachedFileAvailable(activity, uri))) {
                                activity.audioCacheService.
                                        setItemDownloaded(uri, false);
                                adapterChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService =
                            activity.audioCacheService;
                }
                adapterChanged = false;
            }

            // The Boolean result tells onPostExecute whether anything changed.
            return Boolean.valueOf(adapterChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean adapterChanged = (Boolean) result;

            // The rows are redrawn only when something changed, the task was not cancelled and the
            // list exists.
            if (!isCancelled() &&
                    adapterChanged &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
