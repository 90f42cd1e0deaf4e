/*
 * Shows a list of audio tracks, drives a bound playback service from its on-screen transport
 * controls, and keeps the activity's playlist and the service's playlist in step. On create, the
 * playlist is either built straight from resource arrays or requested from a playlist manager
 * service, whose broadcasts come back through PlaylistManagerReceiver; the result is handed to the
 * player by applyPlaylistToService and drawn by refreshList. Binding in onStart connects
 * playerConnection, which merges the two lists, while AudioServiceReceiver turns player broadcasts
 * into seek bar, title and button updates. Shuffle and repeat modes are persisted in shared
 * preferences and copied onto both lists. Context-menu actions set ringtones after a
 * write-settings step and then a storage-permission step, or open a track info dialog that
 * background lookups fill in.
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
import android.graphics.Color;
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

public class Audio283089 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These three codes serve twice: as runtime permission request codes and as context-menu group
     * ids. A selected item's group id is passed straight on as the permission request code, so
     * their values must stay distinct from every other CONTEXT_MENU_ group id.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the storage-permission step for the remembered item.
     */
    private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;

    /**
     * The playlist file name is sent to the playlist manager on every load, expand and save; the
     * cache file name is handed to the cache service in cacheConnection as soon as it binds.
     */
    private static final String PLAYLIST_FILENAME = "Audio283089_playlist.json";
    private static final String CACHE_FILENAME = "Audio283089_cache.dat";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it
     * every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for context-menu items. onContextItemSelected picks its branch from the group id
     * and takes the row index from the item id.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_KEEP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_ENTRY = 19;

    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's private preferences, written by savePosition next to "listIndex".
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Maximum playlist age in milliseconds sent to the playlist manager with each load request: 24
     * * 60 * 60 * 1000 = 86,400,000, which fits in an int. onCreate sends zero instead when a
     * track info dialog was pending or open.
     */
    private static final int MAX_AGE_ONE_DAY = 24 * 60 * 60 * 1000;
    private static final int MAX_AGE_IMMEDIATELY = 0;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between items, so cancelling
     * ends the pass early.
     */
    private CacheUpdateTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills in DisplayNames' default id; the share actions use it to name
     * the app when there is no track text.
     */
    int colorScheme = -1;
    /**
     * The track info dialog's contents are held in fields rather than in the dialog, so
     * onSaveInstanceState can persist them and onPrepareDialog can refill the views after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True from showTrackInfoDialog until the dialog's OK button or cancel; onPrepareDialog fills
     * the views only while it is set, and onCreate uses it to request an immediate playlist
     * reload.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info lookup is still running. It is saved in the bundle while set, and a
     * restored value makes onCreate send zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;             // For getting/showing the track info dialog
    /**
     * isNewHtml compares item URLs against this value. A live item whose URL equals it gets empty
     * metadata rather than a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, even when no title view existed; it survives recreation
     * through the bundle, and the Stopped broadcast branch compares it with the no_track string.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * While true, the next playerConnection callback or refreshList starts track 0. Both paths
     * reset it, and onCreate clears it on every create.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared on each pause.
     */
    private boolean retainingConfig;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; startRefreshAnimation defers the spinner while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only for
     * playlists the manager can expand.
     */
    private boolean needRefreshAction;
    /**
     * Inflated once by onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * -1 means no permission flow is in progress. Otherwise the pair holds the action code and the
     * row index that the dialog, the permission result or the write-settings result should act on.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from the podcast preferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Color.WHITE is 0xffffffff, so the mask gives 0xdfffffff: white with alpha 0xdf (223 of 255).
     * applyThemeColors replaces both colors once the theme or toolbar color is known.
     */
    private int accentIconColor = Color.WHITE & 0xdfffffff;
    private int defaultIconColor = Color.WHITE & 0xdfffffff;
    private SeekBar seekBar;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * bindPending is set as soon as bindService is called, so onStart does not bind a second time
     * before the connection arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindPending = false;
    /**
     * Feature switches for the context and options menus; the handlers check them again when an
     * item is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped on each blinker tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it belongs to the thread that builds the
     * activity and posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Receives the player service. Once connected, it prepares the seek bar, halts the blinker
     * when playback is paused, and reconciles the activity's playlist with the service's before
     * refreshing the mode icons.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                    // The binder must be a ServiceBinder whose reference yields the AudioService;
                    // any other binder makes the cast fail.
                    audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
                    serviceBound = true;
                    setupSeekBar();
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        // A service with no list, or an empty one, is given this activity's list
                        // with autoplay off, so nothing starts playing on connect.
                        if (serviceList == null || serviceList.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else {
                            // When the service already holds this same playlist, the activity
                            // adopts the service's instance and points the adapter at it. From
                            // then on both sides share one object, including its current index and
                            // playback state.
                            if (playlist.matches(serviceList)) {
                                playlist = serviceList;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(serviceList);
                                }
                            }
                        }
                        // A refresh that finished before the service connected is completed here
                        // by starting the first track.
                        if (refreshPending) {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                    // The icons are read from preferences here because the connection can arrive
                    // after onCreate has already drawn the controls.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the flag is cleared; audioService keeps its reference, so code that
                    // checks audioService != null still reaches the old service object.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                    // Same binder contract as playerConnection; switchCache then selects this
                    // activity's cache file before any cache call is made.
                    cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
                    cacheServiceBound = true;
                    cacheService.switchCache(CACHE_FILENAME);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheServiceBound = false;
                    // The cache session is dropped together with the binding.
                    cacheLoader = null;
                }
            };

    /**
     * Builds share text of the form "title (artist, album, year)". Parts that are missing are left
     * out together with their separators, remote items get their URI appended, and untitled items
     * fall back to the URI alone. For example, title "Song", empty artist, album "Live" and year
     * "1999" give "Song (Live, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackDescription = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of the three parts exists, so a
                // bare title stays "Song" with no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder descriptionBuilder = new StringBuilder(trackDescription);
                    descriptionBuilder.append(" (");
                    if (hasArtist) {
                        descriptionBuilder.append(artist);
                        if (hasAlbum) {
                            descriptionBuilder.append(", ").append(album);
                        }
                        if (hasYear) {
                            descriptionBuilder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        descriptionBuilder.append(album);
                        if (hasYear) {
                            descriptionBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        descriptionBuilder.append(year);
                    }
                    descriptionBuilder.append(")");
                    trackDescription = descriptionBuilder.toString();
                }

                // A remote item's URI follows the text after a single space.
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        // The result always passes through the listening_to format, so a null item still gives the
        // format with an empty argument rather than an empty string.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Stores the action code and row first, because the rationale dialog and the permission
     * callback finish asynchronously and read them back from the fields. If storage permission is
     * already granted, the ringtone is set at once and the fields are cleared; otherwise the
     * system request, or the rationale dialog before it, takes over.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads permissionRequestCode at click time rather than
                                        // the parameter, so the code that
                                        // onRequestPermissionsResult receives is whatever is
                                        // stored when the user confirms.
                                        ActivityCompat.requestPermissions(Audio283089.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale abandons the flow,
                                        // so a later permission result cannot act on an old row.
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // A code outside the three ringtone types does nothing, but the pending fields are
            // still cleared.
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_REQUEST_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles only while it is registered between onStart and onStop.
     */
    private void loadPlaylist(long maxAge) {
        // Load the existing playlist
        Intent loadPlaylistIntent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.action.LOAD",
                null, this, Audio283089_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Finishes a track info lookup. The task and pending item are cleared before anything is
     * posted, so a save in between does not restart the lookup; the rest runs on the handler's
     * thread, where it replaces the progress dialog with the filled info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Only a non-null object other than the shared StreamMetadata.empty() instance
                    // counts as real metadata, because the test compares references.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With stream metadata the title becomes the item title, a blank line
                            // and the current song; for example, item "Radio" playing "Tune" gives
                            // "Radio", an empty line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder descriptionBuilder = new StringBuilder();
                        // Builds five lines: online or offline status (online is any nonzero
                        // value), current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate. Each line is separated by the platform line separator.
                        descriptionBuilder.append(metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)).append(lineSeparator);
                        descriptionBuilder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);
                        descriptionBuilder.append(
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(
                                lineSeparator);
                        descriptionBuilder.append(
                                getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator);
                        descriptionBuilder.append(
                                getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = descriptionBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list. The service list
     * is reshuffled only when its order differs from the activity's, so a single list shared by
     * both fields after playerConnection adopts it is shuffled once. Switching to SEQUENTIAL only
     * sets the mode and does not reorder either list here. The mode is then drawn, persisted and
     * announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Same preferences file and key that loadShuffleMode reads; commit writes synchronously,
        // so a menu preparation that follows immediately sees the new mode.
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only tints the existing drawable with the accent color. SEQUENTIAL also resets the
     * drawable and uses the dimmer default color, so the indicator reads as off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the local list, draws it, and stores it under
     * REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each mode picks both the icon and the tint: ALL_TRACKS and OFF share the plain repeat icon
     * and differ only in color, while ONE_TRACK switches to the repeat-one icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener receives both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String instruction, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(instruction).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is active and the service is using this
     * activity's list; in every other case the play button is shown. Both buttons are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean showPauseButton = active && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the URL is null or empty; otherwise it checks
     * whether the file exists at the path the cache service gives for that URL.
     */
    private boolean isCachedFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml, so while lastBadHtml is null
     * every non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so setRingtone must be called with one of them.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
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

    /**
     * One Toast is created once and reused, so a quick series of messages, such as repeated
     * shuffle or repeat taps, replaces the visible text instead of queueing several toasts.
     */
    private void showToast(String message) {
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
     * Remembers the action and row, then asks the user to open the system write-settings screen
     * for this package. onActivityResult checks the permission on return and carries on with
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded list to the player. When the service is on a different
     * list that does not match the new one, the method returns and the service keeps its own list.
     * When the service is on a matching but different instance, its position is carried over. The
     * service's playback state is copied onto the new list before the list is installed.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers assign newPlaylist to the playlist field before calling, so this
                // compares the service's list with the new list itself.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while the new list's item there is the item
                    // the player is on. Otherwise the item is looked up in the new list, first as
                    // the same item and then by URL.
                    int index = serviceList.getCurrentIndex();
                    // For example, suppose the service is at index 3 but the new list holds a
                    // different item there. If the current item is found at index 5, the new
                    // list's current index becomes 5. If neither the item nor its URL is found,
                    // the index is -1 and the current index is set only if isValidIndex accepts
                    // it.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !newPlaylist.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets rows draw as playing or paused before the next
                // state broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not reset this cache, unlike
     * trackTitleView and seekBar.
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

    /**
     * A tag color of -1 means the toolbar theme's text color is used, and it is left unchanged
     * when no toolbar theme is set; any other value becomes the accent directly. The default color
     * is a secondary shade derived from the accent. Transport buttons, title and times get the
     * accent, while the shuffle and repeat indicators get the default until updateShuffleIcon or
     * updateRepeatIcon tint an active mode.
     */
    private void applyThemeColors(int tagColor) {
        ImageView image;

        if (tagColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentIconColor = tagColor;
        }
        defaultIconColor = accentIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            defaultIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentIconColor);
        }

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentIconColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentIconColor);
        }
    }

    /**
     * Checks the conditions in order: external storage must be mounted, a playlist must exist, the
     * index must be valid, the item must not be a live stream, and a ringtone (not a notification
     * or alarm sound) needs telephony. Each failure shows its own toast; otherwise the item, the
     * playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);

            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays one row. The local current index is moved first; the item is read from the adapter,
     * and nothing further happens without an item or a service. The list is installed with
     * autoplay off and then the play intent names the track. Clearing trackTitleView makes
     * setupSeekBar reload the now-playing title. If the binding was lost, the same intent is used
     * to bind again.
     */
    private void playTrack(int index) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the Stopped
     * handling still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the playlist manager with a playlist built from the expander's id, source, modes and
     * class name, and then asks it to expand the four resource arrays and save the result. The
     * reply comes back as PLAYLIST_EXPANDED or ERROR; both paths stop the spinner that is started
     * here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio283089_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283089/playlist_768836_703316_283089";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio283089_PlaylistManager.setPlaylist(expander.build());

        playlistIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283089_track_files);
        playlistIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283089_track_titles);
        playlistIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283089_track_descriptions);
        playlistIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283089_track_types);

        playlistIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Draws the current list. The first call creates the adapter, with this activity as click and
     * context-menu listener, and later calls only swap the list. The view scrolls back to the row
     * saved by savePosition. A pending refresh restarts at track 0 only when the service is
     * stopped, or paused on a different list; since && binds tighter than ||, a paused service on
     * this list keeps its place.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283089));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(audioPlaylist);
                boolean resumeAfterRefresh = audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist;
                if (resumeAfterRefresh) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), the list's playback state name
     * and its current index. refreshList reads listIndex back; nothing is written before the
     * layout manager exists.
     */
    private void savePosition() {
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that matches this activity's list, whatever the
     * playback state; false without a service or a local list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThisPlaylist = (playlist != null && playlist.matches(servicePlaylist));
        }
        return playingThisPlaylist;
    }

    /**
     * The stored name defaults to OFF. Enum valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name and never returns null, so the fallbacks below
     * apply only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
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
     * Same pattern as loadRepeatMode: SEQUENTIAL is the default, an unknown stored name throws,
     * and the fallbacks apply only to a null preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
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

    /**
     * The list is handed over through the manager's static setter before the SAVE intent is sent,
     * because the intent carries only the file name; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.action.SAVE",
                null, this, Audio283089_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio283089_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is remembered in
     * startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for work
     * that has already finished.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Readies the track info dialog for a lookup's result, as showTrackInfoDialog does: the
     * finished task and its pending item are dropped, so a save during the wait does not restart
     * the fetch after recreation, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Looks up the seek bar again on each call, because onStop drops the cached one. It is enabled
     * only while the service plays this list. When the track is prepared, the maximum, position
     * and both times come from the service, with -1 shown as 0:00, and the one-second updater
     * starts if audio is playing. The change listener seeks only for touches, and only when this
     * list is playing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is loaded from the service only when no title view is cached,
                    // which playTrack and onStop arrange by clearing the cache.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
     * Below API 23 (M) there is no write-settings permission, so the check always passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false, which hides the ringtone menu item and refuses ringtone changes.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private CacheSession cacheLoader;

    /**
     * Makes the current-time text blink by swapping its visibility on each tick. The Playing,
     * Stopped and Preparing broadcasts start it, while pausing, onDestroy and a paused service at
     * connect time stop it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself 1000 ms later only while audio is playing,
     * so pausing or stopping ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283089_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Routes the transport buttons. Play installs the activity's list in the service and starts
     * its current track, or track 0 when there is no list. Prev and next move the service only
     * when it is playing this list; otherwise they move the local selection and redraw the rows
     * without starting playback. The shuffle indicator toggles its mode, and the repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currentItem = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", currentItem);
                    playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.prev) {
                // A true result implies a non-null audioService, so the service calls below cannot
                // hit null.
                boolean usingSameList = isPlayingThisPlaylist();

                if (usingSameList) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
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
            } else if (id == R.id.next) {
                boolean usingSameList = isPlayingThisPlaylist();

                if (usingSameList) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Each menu item carries the action as its group id and the row as its item id, which is how
     * onContextItemSelected recovers both. The info item needs a non-null item, and the ringtone
     * item also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem audioItem = null;

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add the "Track Info..." item
                menu.add(CONTEXT_MENU_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(STORAGE_PERMISSION_REQUEST_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(STORAGE_PERMISSION_REQUEST_NOTIFICATION, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(STORAGE_PERMISSION_REQUEST_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; an item id of -1 or an unknown group goes to the superclass.
     * Every known group reports the item as handled, even when its feature switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // The write-settings step comes first, because setting a ringtone needs it
                        // as well as storage access; onActivityResult continues with the storage
                        // step once it is granted.
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case STORAGE_PERMISSION_REQUEST_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_SHARE:
                    Intent sendIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                // Fallback share text names the app through DisplayNames and the
                                // colorScheme id.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            DisplayNames.getName(this, colorScheme));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Setting the pending item before showDialog matters: onPrepareDialog
                            // for the progress dialog reads it to choose and start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Downloads through the bound cache service when there is one, and otherwise sends
                // a DOWNLOAD intent to start it; either way this variant asks for immediate
                // playback. Only downloadable items that are not live streams qualify.
                case CONTEXT_MENU_DOWNLOAD_KEEP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            boolean started = false;
                            boolean playNow = true;

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, playNow);
                                started = true;
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", playNow);
                                startService(intent);
                                started = true;
                            }
                            if (started) {
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Same as the branch above but with playback off, so the file is only fetched.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            boolean playNow = false;

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, playNow);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", playNow);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                case CONTEXT_MENU_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file directly when the service is bound, and otherwise
                // through a DELETE intent.
                case CONTEXT_MENU_DELETE_CACHE_ENTRY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_STREAM:
                    playTrack(itemIndex);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case CONTEXT_MENU_PLAY:
                    playTrack(itemIndex);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                // Pause and stop act only on the row that is current in the list the service is
                // playing; on any other row they do nothing.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean usingSameList = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex));

                        if (usingSameList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean usingSameList = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex));

                        if (usingSameList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                // For the current row of the playing list, the player seeks to 0 and the saved
                // progress is zeroed. For any other row only the saved progress is zeroed, which
                // needs a bound cache service. Rows are redrawn only when something changed.
                case CONTEXT_MENU_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean usingSameList = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        boolean updatedList = false;
                        if (usingSameList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            updatedList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                updatedList = true;
                            }
                        }

                        if (updatedList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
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
     * Turns player broadcasts into UI updates, ignoring all of them unless the service is playing
     * this activity's list. STATE_CHANGED refreshes controls and rows; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateExtra = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // The state extra must name an AudioService.PlaybackState constant; a missing
                    // or unknown name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateExtra);
                    switch (state) {
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked, unless it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each one can show the new
                    // playback state.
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
                    String nowPlayingText = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no-track text. A non-empty title that arrives
                    // while the service is stopped and a title is already showing is blanked,
                    // matching the Stopped branch above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
     * list and is pushed to the service, a missing save triggers an expansion, and an ERROR with
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean samePlaylist = false;

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it records whether the
                // service had no list or was on the old one. In that case the service is switched
                // to the new instance below.
                samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                newPlaylist = Audio283089_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes from preferences override whatever the loaded file held, so the user's
                    // latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A freshly loaded list is saved straight back with the current modes; after
                    // an expansion the manager saves on its own, since expandPlaylist asked it to.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable is saved, so the list is rebuilt from resources; the reply
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                newPlaylist = Audio283089_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;

                String statusString = intent.getStringExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be assigned before the task runs; the background pass reads the activity's playlist
         * and services through it.
         */
        Audio283089 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() takes the
                    // current-item slot, and the isCurrent checks below are also guarded by
                    // samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // For example, an entry marked downloaded with caching enabled but
                                // no file on disk is marked not downloaded, and the rows are
                                // redrawn afterwards.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(url))) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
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
                    // Without a player only the downloaded flags can be checked; playing and
                    // queued states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.isCachedFilePresent(url))) {
                                activity.cacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the screen and starts obtaining the playlist. It inflates the music controls, wires
     * the buttons, restores track info and menu state from the bundle, and then either asks the
     * playlist manager to load the list or builds it directly from resources. If the manager is
     * already busy, it only shows the spinner for an expansion in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283089_activity_title);
        ViewStub stub;

        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own view id.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Used without a null check here and in later handlers, so the layout must contain this
        // recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorScheme == -1) {
            colorScheme = DisplayNames.getDefaultId(this);
        }

        boolean delayUpdate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored lookup or an open info dialog requests an immediate reload of the list
            // (zero max age).
            if (pendingTrackInfoItem != null) {
                delayUpdate = true;
            } else if (showingTrackInfo) {
                delayUpdate = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;
        // The list is requested only when the manager is idle, so a load or expansion started
        // before recreation is not duplicated; its broadcast delivers the list once the receiver
        // is registered.
        if (!Audio283089_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283089_track_types,
                    R.array.Audio283089_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = (delayUpdate) ? MAX_AGE_IMMEDIATELY : MAX_AGE_ONE_DAY;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and drawn at once, without any manager round trip.
                String playlistName = "Audio283089" + "/" + "playlist_768836_703316_283089";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = playlistName;
                expander = expander.fromResources(this, R.array.Audio283089_track_files, R.array.Audio283089_track_titles,
                        R.array.Audio283089_track_descriptions, R.array.Audio283089_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a restart with saved state, the bundle has already restored these flags, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio283089_track_types,
                        R.array.Audio283089_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio283089_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContentHolder);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Saves the scroll row and playback bookmark on every pause, so refreshList can restore them
     * after any return.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    /**
     * The pending lookup item is saved only while a lookup runs. The dialog's scroll offset is
     * saved only while the dialog is open and its view exists; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to the player with a START intent; BIND_AUTO_CREATE creates the service if needed.
     * Each of the three receivers is registered once per start and unregistered in onStop. The
     * final setupSeekBar usually runs before the connection exists, so the seek bar stays disabled
     * until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        boolean needBind = (!serviceBound && !bindPending);
        if (needBind) {
            bindPending = true;
            Intent playIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        setupSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache pass,
     * unbinds, and unregisters every receiver so no broadcast reaches a stopped activity. Cached
     * title and seek bar views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio283089_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * status: EXPANDED triggers a new expansion, SAVED triggers a load with the one-day age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio283089_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = MAX_AGE_ONE_DAY;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * A running lookup is cancelled so it cannot post into a destroyed activity; the blinker is
     * stopped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Share is shown as an action when there is room. The refresh item is kept only when
     * needRefreshAction is set, and the spinner deferred by startRefreshAnimation is started here
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the shuffle and repeat sub-items that match the
     * stored modes, so the radio marks follow changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int subItemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                } else {
                    subItemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;

                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle cases leave handled false, so the superclass also
     * receives them. The repeat cases need a playlist, and refresh saves the scroll row before
     * expanding the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePosition();

                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String trackDescription = "";

                // A prepared service's now-playing text is preferred, with the URI appended for
                // remote items; otherwise the list's current item is described. If both give
                // nothing, the app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no-track placeholder is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            trackDescription = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription = trackDescription + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, DisplayNames.getName(this, colorScheme));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Creates the two dialogs once. Cancelling the progress dialog stops the lookup and clears the
     * pending item. Both ways of closing the info dialog clear showingTrackInfo, so a later save
     * does not reopen it after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills a dialog each time it is shown. For the info dialog, every section (artist, album,
     * year, stream details, description) is hidden when its text is empty. For the progress
     * dialog, the lookup that will call back with the result is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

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
                                // Posted so the scroll runs after the new text is laid out, when
                                // its height is known; this restores the saved offset, or 0 for a
                                // fresh lookup.
                                scrollView.post(new Runnable() {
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem currentItem = pendingTrackInfoItem;
                if (currentItem != null) {
                    // A live stream gets a metadata fetch, unless its URL equals lastBadHtml, in
                    // which case the dialog opens at once with empty metadata.
                    if (currentItem.type.isLive()) {
                        String url = currentItem.uri;
                        if (isNewHtml(url)) {
                            pendingTrackInfoItem = currentItem;

                            MetadataFetchTask.Listener target = new MetadataListener(this, currentItem);

                            MetadataFetchTask metadataTask = new MetadataFetchTask(target);
                            trackInfoTask = metadataTask;

                            metadataTask.execute(url);
                        } else {
                            showTrackInfoDialog(currentItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = currentItem;
                        TrackInfoListener target = new Audio283089TrackInfoCallback(this, currentItem);

                        // Asset tracks are opened from the playlist folder when it is non-empty;
                        // for example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3". Other
                        // non-live tracks are looked up by URI in the background.
                        if (currentItem.isAsset()) {
                            AssetTrackInfoTask infoTask = new AssetTrackInfoTask(target);
                            trackInfoTask = infoTask;
                            try {
                                String assetName = currentItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                infoTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the dialog is still shown through ShowTrackInfoTask.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, currentItem));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(target);
                            trackInfoTask = infoTask;
                            infoTask.execute(currentItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Showing the progress dialog with no pending item only posts the failure
                    // toast.
                    handler.post(new ToastOnFailureTask(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission. The row
     * stored earlier is used, and the pending pair is cleared for every request code, including
     * ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case STORAGE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A title bar color of -1 leaves the controls' background unchanged; the text color goes to
     * applyThemeColors, where -1 means the toolbar theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int textColor) {
        if (titleBarColor != -1) {
            toolbarColor = titleBarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * On return from the write-settings screen, the storage step resumes only if the permission is
     * now granted and both pending values are still set; a refusal abandons the flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
