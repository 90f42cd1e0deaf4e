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
import android.text.format.DateUtils;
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
 * Handles its own button clicks and the playlist adapter's row clicks and context-menu creation,
 * so the adapter is built with this activity as its listeners.
 */
public class Audio283032 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;

    /**
     * Shared by every instance of the activity and used only by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context-menu group ids; onContextItemSelected switches on the group id and reads the track
     * index from the item id, so these values must stay distinct from the cache and popup ids
     * below that go through the same switch.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int SHOW_INFO_CONTEXT_MENU_GROUP = 6;

    /**
     * Cache action ids handled by the same group-id switch as the context-menu groups.
     */
    private static final int CACHE_MENU_DOWNLOAD = 11;
    private static final int CACHE_MENU_QUEUE = 12;
    private static final int CACHE_MENU_CANCEL= 13;
    private static final int CACHE_MENU_DELETE = 19;

    /**
     * Popup playlist action ids, also dispatched by group id in onContextItemSelected.
     */
    private static final int POPUP_MENU_PLAYLIST_RADIO = 14;
    private static final int POPUP_MENU_PLAYLIST_PODCAST = 15;
    private static final int POPUP_MENU_PLAYLIST_PAUSE = 16;
    private static final int POPUP_MENU_PLAYLIST_STOP = 17;
    private static final int POPUP_MENU_PLAYLIST_RESET = 18;

    /**
     * Each value is used three ways: as pendingType, as the requestCode passed to
     * requestPermissions, and as the case label in onRequestPermissionsResult, so the mapping to a
     * ringtone type depends on all three agreeing.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_NOTIFICATIONS = 2;
    private static final int EXTERNAL_STORAGE_PERMISSION_ALARMS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and rechecks
     * the grant.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; removeDialog is used on the
     * progress dialog so it is rebuilt each time.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Button & indicator colors
    private static final int DEFAULT_COLOR = -536870913;

    // Maximum age of a saved playlist before it is loaded again
    private static final long SAVED_PLAYLIST_MAX_AGE_MILLISECONDS = 24*60*60*1000l;

    /**
     * -1 means no pending request; applyWithPermission and requestWriteSettings store the type and
     * track index here so the asynchronous permission callbacks know what to apply, and every
     * cancel, denial or completion resets both to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;

    /**
     * When it matches the service's playlist in onServiceConnected, it is replaced by the
     * service's own instance so the activity and service share one object.
     */
    private Playlist currentPlaylist;
    /**
     * -1 until onCreate fills it with DisplayNames.getDefaultId; used for the share text when no
     * track text is available.
     */
    int displayNameIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    private int selectedColor = DEFAULT_COLOR;
    private int unselectedColor = DEFAULT_COLOR;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * is set before bindService so onStart does not bind twice while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Callbacks for the AudioService binding started in onStart and, when unbound, in playTrack.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            audioService = (AudioService) b.serviceReference.get();

            serviceBound = true;

            // Update the user interface
            updateSeekBar();

            // A service that is already paused gets the blinking time display at once instead of
            // waiting for the next state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist that matches ours has its instance adopted
                // and shown; a service with no or an empty playlist is given ours; a non-empty
                // playlist that does not match is left alone so another list keeps playing.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (currentPlaylist.matches(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;

                        // startIndex 0 and autoplay off are set whenever the playlist is handed
                        // over so the service does not start playing by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A play requested before the service was ready starts now at the first track,
                // once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the cache service binding; loadCache reads this activity's cache records from
     * its own data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("Audio283032_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache session is tied to the connection and dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog each time the info dialog is shown.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is open; saved in instance state so the dialog content
     * survives a restart, with trackInfoScrollY restoring its scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Texts shown in the info dialog, set by showTrackInfo and saved in instance state; a null or
     * empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; non-null means a lookup is under way, and it is saved
     * as a parcelable so onCreate can tell one was in flight.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewHtml to decide whether a live stream's metadata is
     * fetched again; volatile because lookup tasks may touch it off the UI thread.
     */
    volatile String lastHtml;

    /**
     * Visibility the next blink tick applies to the current-time view; flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * playlistExpandable decides whether the playlist goes through Audio283032_PlaylistManager;
     * refreshPending asks refreshList or the service connection to start the first track once.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;

    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Null when the options menu has not been built or the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    // UI widgets

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; receivers compare it with the no_track string.
     */
    private String statusText;

    /**
     * Views are looked up lazily and set to null in onStop and playTrack so the next use finds
     * them again.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Broadcast receivers

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches that gate both the context-menu entries and their handlers, and whether share is an
     * action-bar button.
     */
    boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareActionEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics, the same resource used for the toolbar title.
        return getString(R.string.Audio283032_activity_title);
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
    public String [] getParentClassNamesArray() {
        // Parent activity class names are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "Title (Artist, Album, Year)" using only the parts that are non-empty; for example
     * title "Song", no artist, album "A" and year "1999" give "Song (A, 1999)". Remote items add
     * their uri after a space, and an item with no title gives its uri alone. The result is always
     * passed through the listening_to format string, even when the inner text is empty.
     */
    private String getNowPlayingText(AudioItem trackInfoItem) {
        String nowPlaying = "";

        if (trackInfoItem != null) {
            if ((trackInfoItem.title != null) && (trackInfoItem.title.length() > 0)) {
                boolean hasArtist = (trackInfoItem.artist != null) && (trackInfoItem.artist.length() > 0);
                boolean hasAlbum = (trackInfoItem.album != null) && (trackInfoItem.album.length() > 0);
                boolean hasYear = (trackInfoItem.year != null) && (trackInfoItem.year.length() > 0);

                nowPlaying = trackInfoItem.title;

                // The parentheses appear only when at least one of artist, album and year is
                // present; a bare title gets none.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += trackInfoItem.artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + trackInfoItem.album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + trackInfoItem.year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += trackInfoItem.album;

                        if (hasYear) {
                            nowPlaying += ", " + trackInfoItem.year;
                        }
                    } else if (hasYear) {
                        nowPlaying += trackInfoItem.year;
                    }

                    nowPlaying += ")";
                }

                // Remote items get their address appended so the shared text points to the stream.
                if (trackInfoItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += trackInfoItem.uri;
                }
            } else if ((trackInfoItem.uri != null) && (trackInfoItem.uri.length() > 0)) {
                nowPlaying = trackInfoItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the pending type and index first, because the permission answer arrives later in
     * onRequestPermissionsResult. When storage permission is already granted the track is applied
     * at once and the pending state cleared; otherwise a rationale dialog or a direct permission
     * request is shown, using the type as request code.
     */
    private void applyWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button sends the real permission request; Cancel, any
                // other button and dismissing the dialog all clear the pending request so a later
                // result does not act on stale values.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio283032.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                            break;

                            default: {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so the system request goes out directly; type becomes the
                // requestCode matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type
                );
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                    applyTrackAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case EXTERNAL_STORAGE_PERMISSION_NOTIFICATIONS: {
                    applyTrackAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case EXTERNAL_STORAGE_PERMISSION_ALARMS: {
                    applyTrackAs(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds one entry per enabled action, each with its action as group id and the track index as
     * item id, which onContextItemSelected reads back. Nothing is added when there is no playlist
     * or the index is out of range.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(menuItemIndex)) {
                AudioItem item = currentPlaylist.getItem(menuItemIndex);

                if (item != null) {
                    // The track-info entry is offered only when the row has an item; otherwise a
                    // generic header is used and only the sound and share entries can appear.
                    menu.setHeaderTitle(item.title);

                    // Show track information
                    menu.add(SHOW_INFO_CONTEXT_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Don't allow you to set ringtone on wifi-only device
                if (ringtoneEnabled && isMobileDevice()) {
                    menu.add(RINGTONE_CONTEXT_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(ALARM_CONTEXT_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(SHARE_CONTEXT_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Before API 23 writing system settings is an install-time permission, so the check only runs
     * on 23 and later.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= 23) {
            permissionGranted = Settings.System.canWrite(this);
        }

        return permissionGranted;
    }

    /**
     * A missing TelephonyManager counts as a mobile device; only PHONE_TYPE_NONE, meaning no phone
     * radio, counts as non-mobile.
     */
    private boolean isMobileDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the pending action, then asks whether to open the system screen that grants
     * write-settings access to this package. The answer is read in onActivityResult under
     * WRITE_SETTINGS_PERMISSION; Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));

                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                    break;

                    default: {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The write-settings screen's grant is read with canWriteSettings rather than from resultCode;
     * when granted and an action is pending, the chain continues to the storage-permission step,
     * otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingItemIndex != -1)) {
                        applyWithPermission(pendingType, pendingItemIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control by view id; play, pause and stop go to the service as intents, while
     * previous and next move the service only when it is playing this playlist and otherwise just
     * move the local selection.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play / pause / stop

            if (id == R.id.play) {
                if (audioService != null) {
                    int folderIndex = 0;
                    // Resumes from the playlist's current index, or 0 when there is no playlist.
                    folderIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex():0;

                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    // The intent targets the bound service's own class with its play action; the
                    // track index extra chooses where playback starts and player type 0 is sent.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    startIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", folderIndex);
                    startIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

            // Previous

            } else if (id == R.id.prev) {
                // When the service plays another playlist or none, only the highlighted row moves
                // and the list is redrawn, so nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            // Next

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            // Options menu indicators

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id holds the track index, so -1 marks an item not built by this activity's menus
     * and goes straight to the superclass, as do unknown group ids.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int itemIndex = item.getItemId();

        // Check if the user selected an item from the context menu
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Show track info
                case SHOW_INFO_CONTEXT_MENU_GROUP: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemIndex);

                        if (audioItem != null) {
                            audioItem.type.isLive();

                            this.trackInfoItem = audioItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                }
                break;

                // Share

                case SHARE_CONTEXT_MENU_GROUP: {
                    Intent shareIntent = null;

                    if (shareEnabled) {
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemIndex);

                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, DisplayNames.getName(this, displayNameIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // Cache track / set play position

                case CACHE_MENU_DOWNLOAD: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemIndex);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                                if (cacheService != null) {
                                    // Autoplay
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);

                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;

                // Same as download but with autoplay off, so the item is fetched without starting
                // playback.
                case CACHE_MENU_QUEUE: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemIndex);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                                if (cacheService != null) {
                                    // Don't want it to autoplay
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);

                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case CACHE_MENU_CANCEL: {
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemIndex);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // it is not bound.
                case CACHE_MENU_DELETE: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);

                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

                // Radio and podcast popup entries both just play the chosen track.
                case POPUP_MENU_PLAYLIST_RADIO: {
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case POPUP_MENU_PLAYLIST_PODCAST: {
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; otherwise the selection is ignored.
                case POPUP_MENU_PLAYLIST_PAUSE: {
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            if (currentPlaylist.matches(audioService.getPlaylist())) {
                                if (currentPlaylist.isCurrentIndex(itemIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                }
                break;

                case POPUP_MENU_PLAYLIST_STOP: {
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            if (currentPlaylist.matches(audioService.getPlaylist())) {
                                if (currentPlaylist.isCurrentIndex(itemIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                }
                break;

                // The playing track is rewound to 0 and its saved progress cleared; any other
                // track only has its cached progress cleared. Both need a bound audio service, and
                // the list is redrawn only when something changed.
                case POPUP_MENU_PLAYLIST_RESET: {
                    boolean needToUpdateList = false;

                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            if (currentPlaylist.matches(audioService.getPlaylist())) {
                                if (currentPlaylist.isCurrentIndex(itemIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    audioService.seekTo(0);

                                    if (cacheService != null) {
                                        cacheService.setItemProgress(currentPlaylist.getUri(itemIndex), 0);
                                    }

                                    needToUpdateList = true;
                                }
                            }

                            if (!needToUpdateList) {
                                if (cacheService != null) {
                                    cacheService.setItemProgress(currentPlaylist.getUri(itemIndex), 0);

                                    needToUpdateList = true;
                                }
                            }
                        }
                    }

                    if (needToUpdateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                // Set ringtone

                case RINGTONE_CONTEXT_MENU_GROUP: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(Audio283032.EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettings(Audio283032.EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemIndex);
                        }
                    }
                }
                break;

                // Set notification sound

                case NOTIFICATION_CONTEXT_MENU_GROUP: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(Audio283032.EXTERNAL_STORAGE_PERMISSION_NOTIFICATIONS, itemIndex);
                        } else {
                            requestWriteSettings(Audio283032.EXTERNAL_STORAGE_PERMISSION_NOTIFICATIONS, itemIndex);
                        }
                    }
                }
                break;

                // Set alarm sound

                case ALARM_CONTEXT_MENU_GROUP: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(Audio283032.EXTERNAL_STORAGE_PERMISSION_ALARMS, itemIndex);
                        }  else {
                            requestWriteSettings(Audio283032.EXTERNAL_STORAGE_PERMISSION_ALARMS, itemIndex);
                        }
                    }
                }
                break;

                // Not context menu

                default: {
                    result = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the controls, restores saved state, then picks the playlist source: an expandable
     * playlist is loaded or expanded through the playlist manager, a fixed one is built at once
     * from resource arrays. Colours are applied last, once every control exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio283032_activity_title);

        boolean updateStatus = false;

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);

            View v = stub.inflate();

            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up listeners for the music controls

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list for recycler view

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Keeps an index already set and only fills in the default on first creation.
        if (this.displayNameIndex == -1) {
            this.displayNameIndex = DisplayNames.getDefaultId(this);
        }

        // Instance state
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a lookup was in flight or the info dialog was open, which changes the
            // maximum age used to load the playlist below.
            updateStatus = (this.trackInfoItem != null) || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // Restoring the title text here puts it back before the service reports anything.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;

        // A load already running in the manager is not started again; its result comes through
        // PlaylistManagerReceiver.
        if (!Audio283032_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,  R.array.Audio283032_track_types, R.array.Audio283032_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes 0 instead of one day as the maximum age when track info was being
                // restored.
                this.loadPlaylist(this.showingTrackInfo || updateStatus ? 0l : SAVED_PLAYLIST_MAX_AGE_MILLISECONDS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, so no broadcast is involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.playlistId = "Audio283032/playlist_768836_703316_283032";

                builder = builder.fromResources(this, R.array.Audio283032_track_files, R.array.Audio283032_track_titles, R.array.Audio283032_track_descriptions, R.array.Audio283032_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();

                currentPlaylist = builder.build();

                this.refreshList();
            }
        } else {
            // Avoid stomping over values loaded from instance state
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,  R.array.Audio283032_track_types, R.array.Audio283032_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio283032_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

        AdManager.attach(this, adLayout);

        // The display rotation is recorded once at creation.
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyColors to derive the colour from the toolbar theme.
        this.applyColors(-1);
    }

    /**
     * Builds the track info dialog around a freshly inflated view and the indeterminate progress
     * dialog; closing the info dialog either way clears showingTrackInfo.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                LayoutInflater li = LayoutInflater.from(this);

                this.trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(this.trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            }
            break;

            case GETTING_TRACK_INFO_DIALOG: {
                dialog = new ProgressDialog(this);

                ProgressDialog progressDialog = (ProgressDialog) dialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next showDialog builds and prepares a new one; nothing happens when no task is
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Keeps share as an always-visible action when enabled, keeps refresh only for expandable
     * playlists, and starts refresh progress that was requested before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the lookup and the blinking after the superclass has run and drops the service
     * reference; unbinding itself happens in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;

        if (this.blinkController != null) {
            this.blinkController.stop();
        }

        this.audioService = null;
    }

    /**
     * Handled items keep result true; the mode items and repeat items without a playlist set it
     * false, so they are also passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text while it is prepared, ignoring
                // the no_track placeholder, and appends a remote item's uri; otherwise the local
                // current item is used, and an empty result falls back to the app display name.
                String nowPlaying = "";

                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String trackTitle = this.audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                } else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1)) {
                    nowPlaying = this.getNowPlayingText(this.currentPlaylist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, DisplayNames.getName(this, this.displayNameIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                this.startActivity(shareIntent);
            }
            break;

            // The scroll position is saved before re-expanding so the rebuilt list returns to the
            // same row.
            case R.id.refresh: {
                this.savePosition();

                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                result = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                result = false;
            }
            break;

            case R.id.repeat_mode_all: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            break;

            // Always only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            default: {
                result = false;
            }
            break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void onPause() {
        super.onPause();

        // List position and playback state are saved each time the activity leaves the foreground.
        this.savePosition();

        this.retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown: for the info dialog it fills every section from the stored
     * texts, and for the progress dialog it starts the lookup for trackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // A missing title shows a placeholder, unlike the other sections, which
                        // are hidden.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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

                    // Album

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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

                    // Year

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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

                    // Shoutcast

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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

                    // Description

                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable so it runs after
                            // the dialog has been laid out; scrolling before that would have no
                            // content to scroll.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if(null != scrollView) {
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
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            AudioItem item = this.trackInfoItem;

            if (item != null) {
                // Live streams fetch fresh metadata only when isNewHtml reports a different uri;
                // otherwise the dialog is shown with empty metadata.
                if (item.type.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;

                        AudioItemCallback callback = new AudioItemCallback(this, item);

                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);

                        this.trackInfoTask = fetchTask;

                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;

                    AudioItemLoadCallback callback = new AudioItemLoadCallback(this, item);

                    // Assets are opened as file descriptors for the asset task; other items are
                    // looked up by uri with a remote task.
                    if (item.isAsset()) {
                        AssetTrackInfoTask fetchTask = new AssetTrackInfoTask(callback);

                        this.trackInfoTask = fetchTask;

                        try {
                            String filename = item.uri;

                            // A non-empty playlist folder is prefixed, so folder "music" and uri
                            // "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri
                            // alone.
                            if ((currentPlaylist != null) && (currentPlaylist.folder != null) && (!"".equals(currentPlaylist.folder))) {
                                filename = currentPlaylist.folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            fetchTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {
                                AudioItemRunnable fetchRunnable = new AudioItemRunnable(this, item);

                                this.handler.post(fetchRunnable);
                            }
                        }
                    } else {
                        RemoteInfoTask fetchTask = new RemoteInfoTask(callback);

                        this.trackInfoTask = fetchTask;

                        fetchTask.execute(item.uri);
                    }
                }
            } else {
                // Reaching the progress dialog with no item posts the error runnable.
                if (handler != null) {
                    AudioItemErrorRunnable errorRunnable = new AudioItemErrorRunnable(this);

                    this.handler.post(errorRunnable);
                }
            }
        }
    }

    /**
     * Checks the radio item for the stored shuffle mode and repeat mode; any repeat mode not
     * listed falls back to the off item.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu modesMenu = modeItem.getSubMenu();

            if (modesMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();

                MenuItem item = modesMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu repeatMenu = modeItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();

                MenuItem item;
                int resId;

                switch (mode) {
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case OFF: resId = R.id.repeat_mode_off; break;
                    default: resId = R.id.repeat_mode_off; break;
                }

                item = repeatMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pendingType values, so the code picks the sound type and
     * pendingItemIndex the track; an empty grantResults means the request was cancelled. Pending
     * values are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Audio283032.EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    applyTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case Audio283032.EXTERNAL_STORAGE_PERMISSION_NOTIFICATIONS: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case Audio283032.EXTERNAL_STORAGE_PERMISSION_ALARMS: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        this.pendingType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an already expanded status expands again,
     * a saved status reloads with the one-day limit, and any other status is left alone.
     */
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio283032_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(SAVED_PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried over a configuration change; onPause resets it.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads; the info dialog's scroll offset is read from its view
     * only while the dialog is showing.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
                if(null != scrollview) {
                    this.trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Rebinds to AudioService, unless bound or already binding, and registers the three receivers;
     * each receiver is created only when null, and onStop sets them back to null, so start and
     * stop stay paired without double registration.
     */
    protected void onStart() {
        super.onStart();

        Intent intent;

        // Read on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;

            intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

            this.bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        // Listens for playback state, now-playing text, position, track and error broadcasts from
        // the audio service.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");

            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's load, save, expand and error results.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar up to date, which only enables it once the service is bound and
        // playing this playlist.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache sync,
     * unbinds, unregisters receivers and drops cached views so onStart starts clean.
     */
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio283032_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        // A running cache sync is cancelled; its loop and onPostExecute check isCancelled, so it
        // stops early and does not touch the list.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playlistConnection);

            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);

            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);

            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;

        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * -1 means no background colour was found, so the control bar keeps its colour; the foreground
     * colour goes to applyColors, where -1 falls back to the theme.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            this.toolbarColor = background;

            LinearLayout controlBar = (LinearLayout) this.findViewById(R.id.music_controls);

            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(foreground);
    }

    protected void onUserLeaveHint() {}

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, then tells
     * the list to redraw if any record changed. Its activity field must be set before execute, and
     * the bound cache service and a playlist are required or it returns false.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio283032 activity;

        protected final void onCancelled() {}

        protected final Object doInBackground(Object...params) {
            boolean needRefresh;

            if ((activity.currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current item.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.currentPlaylist.size();

                    needRefresh = false;

                    // The loop checks isCancelled on each pass so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Downloaded flag is cleared unless caching is on and the file is still there
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);

                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued downloadable non-live items are
                                // started without autoplay.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playlistIsPlaying) || (!isCurrent))) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current track's state follows the service: streaming or playing
                            // while it plays, paused while paused, and unchanged otherwise.
                            if (playlistIsPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked.
                    int itemCount = activity.currentPlaylist.size();

                    needRefresh = false;

                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded && !(cachingEnabled && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);

                                needRefresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                needRefresh = false;
            }

            return new Boolean(needRefresh);
        }

        /**
         * Redraws the list only when the scan changed something and the task was not cancelled.
         */
        protected final void onPostExecute(final Object asyncResult) {
            Boolean needRefresh = (Boolean) asyncResult;

            if (!isCancelled() && needRefresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Broadcast classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another list's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");

                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be the name of a PlaybackState constant, since valueOf
                    // throws otherwise.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title, switches to the pause button and resets
                        // the time display to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                Audio283032.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            setPlaying(true);
                            stopBlinking();

                            if (Audio283032.this.seekBar != null) {
                                Audio283032.this.seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                        }
                        break;

                        // A stop clears the title unless it already shows the no_track text.
                        case Stopped: {
                            resetSeekBar();
                            setPlaying(false);
                            stopBlinking();

                            if ((Audio283032.this.statusText != null) && (!Audio283032.this.statusText.equals(getString(R.string.no_track)))) {
                                Audio283032.this.setTrackTitle("");
                            }
                        }
                        break;

                        case Playing: {
                            updateSeekBar();
                            setPlaying(true);
                            stopBlinking();
                        }
                        break;

                        // Paused shows the play button and blinks the current time.
                        case Paused: {
                            setPlaying(false);
                            startBlinking();
                        }
                        break;
                    }

                    // Every state change redraws the list so row indicators follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio283032.this.seekBar != null) {
                        // The position extra goes to the seek bar and to the time label through
                        // TimeFormatter in the same unit.
                        int seekPosition = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);

                        Audio283032.this.seekBar.setProgress(seekPosition);
                        Audio283032.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String mediaTitle = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");

                    // Blank titles revert to 'No track'
                    if ((mediaTitle == null) || (mediaTitle.length() == 0)) {
                        mediaTitle = Audio283032.this.getString(R.string.no_track);
                    } else if (Audio283032.this.audioService != null) {
                        if (Audio283032.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((Audio283032.this.statusText != null) && (!Audio283032.this.statusText.equals(getString(R.string.no_track)))) {
                                mediaTitle = "";
                            }
                        }
                    }

                    Audio283032.this.setTrackTitle(mediaTitle);

                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        Audio283032.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps in the new playlist, keeping the user's
     * repeat and shuffle modes and keeping the audio service in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: the service gets the new list only
                // when it has none or is playing the old version of this one.
                boolean needToStartPlaylist = (Audio283032.this.audioService != null) && ((Audio283032.this.audioService.getPlaylist() == null) || (Audio283032.this.audioService.getPlaylist().matches(currentPlaylist)));
                Playlist.RepeatMode repeatMode = Audio283032.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio283032.this.getShuffleMode();

                Playlist loadedPlaylist = Audio283032_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // syncPlaylist keeps the playing track selected in the new list before it is
                    // shown.
                    Audio283032.this.syncPlaylist(currentPlaylist);

                    refreshList();

                    Audio283032.this.updateModeIcons();

                    // A freshly loaded playlist is saved again.
                    Audio283032.this.savePlaylist();

                    if (needToStartPlaylist) {
                        Audio283032.this.audioService.setPlaylist(Audio283032.this.currentPlaylist);
                        Audio283032.this.audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (Audio283032.this.isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist loaded, the playlist is expanded from its resources
                // instead.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without saving, since the expand request already
                // asks the manager to save after expanding; the spinner stops even when no
                // playlist came back.
                boolean needToStartPlaylist = (Audio283032.this.audioService != null) && ((Audio283032.this.audioService.getPlaylist() == null) || (Audio283032.this.audioService.getPlaylist().matches(currentPlaylist)));
                Playlist.RepeatMode repeatMode = Audio283032.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio283032.this.getShuffleMode();

                Playlist newPlaylist = Audio283032_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    Audio283032.this.syncPlaylist(currentPlaylist);

                    refreshList();

                    Audio283032.this.updateModeIcons();

                    if (needToStartPlaylist) {
                        Audio283032.this.audioService.setPlaylist(Audio283032.this.currentPlaylist);
                        Audio283032.this.audioService.startIndex = 0;
                    }
                }

                Audio283032.this.stopRefreshAnimation();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error is handled here, by stopping the spinner; the status
                // extra must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist matches the one shown here.
        return (audioService != null) && (currentPlaylist != null) && (currentPlaylist.matches(audioService.getPlaylist()));
    }

    private boolean isCachedFilePresent(String uri) {
        // Needs the bound cache service and a non-empty uri; the file at the service's path for
        // that uri must exist.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Picks the colour for active controls from the argument, or from the contrast colour of the
     * toolbar theme when it is -1, then derives a dimmer colour for inactive indicators. Shuffle
     * and repeat indicators start dimmed; their icon methods recolour them by mode.
     */
    private void applyColors(int matchingColor) {
        if (matchingColor == -1) {
            int toolbarColorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarColorTheme != 0) {
                int primaryColor = ThemeUtils.getThemeColor(this, toolbarColorTheme);

                selectedColor = ThemeUtils.getContrastColor(primaryColor);
            }
        } else {
            selectedColor = matchingColor;
        }

        // Without a toolbar theme the inactive colour equals the active one.
        unselectedColor = selectedColor;

        int toolbarColorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarColorTheme != 0) {
            int primaryColor = ThemeUtils.getThemeColor(this, toolbarColorTheme);

            unselectedColor = ThemeUtils.getInactiveColor(primaryColor, selectedColor);
        }

        ImageView button = (ImageView) this.findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        button = (ImageView) this.findViewById(R.id.prev);

        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.next);

        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(selectedColor);
        }
    }

    /**
     * Sets the item as ringtone, notification or alarm through SetRingtoneService, after checking
     * mounted external storage, a valid index, a non-live item and telephony for ringtones; every
     * failed check shows a toast naming the type.
     */
    private void applyTrackAs(int itemIndex, int type) {
        String sdcardState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdcardState))  {
            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(itemIndex)) {
                    item = currentPlaylist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams can't be set as ringtone, notification or alarm
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Don't set ringtone on wi-fi only device
                        if (!this.isMobileDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; its result comes back as a broadcast to
                            // SetRingtoneReceiver.
                            serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is handed to the manager through its static setter, not the intent, so it is
     * set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.action.SAVE", null, this, Audio283032_PlaylistManager.class);

        saveIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283032_playlist.json");

        Audio283032_PlaylistManager.setPlaylist(this.currentPlaylist);
        this.startService(saveIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays into a seeded empty
     * playlist carrying the id, modes and class name, and to save it afterwards. The spinner runs
     * until PlaylistManagerReceiver gets the expanded or error broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283032_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.playlistId = "Audio283032/playlist_768836_703316_283032";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();

        Audio283032_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283032_track_files);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283032_track_titles);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283032_track_descriptions);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283032_track_types);

        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283032_playlist.json");

        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);

        this.startRefreshAnimation();
    }

    /**
     * The manager answers with a loaded broadcast, or a not-loaded one that leads to expansion;
     * maxAge limits how old the saved file may be.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283032.PlaylistManager.action.LOAD", null, this, Audio283032_PlaylistManager.class);

        loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283032_playlist.json");

        loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(loadIntent);
    }

    /**
     * Reads the stored mode, OFF when none is stored; the fallbacks to the playlist, the service
     * and OFF apply only when the preferences object is null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.repeatMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it with
     * commit, which writes synchronously, so getRepeatMode reads it at once; a null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists and shuffles each when turning shuffle on; the service's
     * playlist is reshuffled only when hasSameOrder reports its order differs from the local
     * list's, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.currentPlaylist != null) ? (!audioServicePlaylist.hasSameOrder(this.currentPlaylist)) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    private void setPlaying(boolean result) {
        // The pause button shows only while playing this playlist; otherwise the play button
        // shows.
        boolean isPlaying = (result && this.isPlayingPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri is never new; anything different from lastHtml is.
        return ((html != null) && (!html.equals(this.lastHtml)));
    }

    /**
     * Clears the lookup task and item, as showTrackInfo does, and opens the info at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state, then posts the dialog work to the handler because lookup callbacks
     * may call this off the UI thread. The runnable removes the progress dialog, builds the title
     * and status text from the metadata, and opens the info dialog at the top.
     */
    void showTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            final AudioItem item = audioItem;

            final StreamMetadata finalMetadata = metadata;

            Runnable infoRunnable = new Runnable() {
                public void run() {
                    removeDialog(Audio283032.GETTING_TRACK_INFO_DIALOG);

                    // The empty marker is detected by reference, so only the instance from
                    // StreamMetadata.empty counts as no metadata.
                    if ((finalMetadata != null) && (finalMetadata != StreamMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // A stream song title is added below the item's title after a blank line.
                        if (finalMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + finalMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value reads as online. Listener counts and bitrate
                        // follow on separate lines.
                        trackInfoShoutcast = (finalMetadata.online != 0 ? Audio283032.this.getString(R.string.metadata_status_online) : Audio283032.this.getString(R.string.metadata_status_offline)) + newLine +
                            Audio283032.this.getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + newLine +
                            Audio283032.this.getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + newLine +
                            Audio283032.this.getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + newLine +
                            Audio283032.this.getString(R.string.metadata_bitrate, finalMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so their sections are hidden; only the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            };

            this.handler.post(infoRunnable);
        }
    }

    /**
     * Shuffle on only recolours the indicator and keeps its current drawable; off and any other
     * mode restore the shuffle icon in the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Looks up the seek bar again each time and enables it only while the service plays this
     * playlist. When the service is prepared it sets the range, position and time labels, and
     * starts seekBarUpdater one second later while playing. It also installs a listener that seeks
     * on user drags.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((this.audioService != null) && (this.isPlayingPlaylist())) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is filled only when the view has not been looked up yet, which is
                    // after onStop or playTrack set it to null.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getPosition();

                    // -1 from the service means no position, shown as 0:00; a duration of -1 also
                    // shows 0:00.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int maxSeconds = this.audioService.getDuration();

                    if (maxSeconds != -1) {
                        this.setTotalTime(TimeFormatter.format(maxSeconds));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code does not. Dragging while
                        // another playlist plays updates the label only.
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio283032.this.isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                Audio283032.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                this.setPlaying(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Moves the seek bar to the service's position and reschedules itself every second while the
     * service plays; once playback stops the chain ends until updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }


                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    // Toggles the current time view while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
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

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blink and leaves
     * the time visible.
     */
    private void stopBlinking() {
        if ((this.blinkController != null) && (this.currentTimeView != null)) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same listener receives both buttons, so it tells them apart by the which argument;
     * dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio283032.this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, buttonListener).
                setNegativeButton(android.R.string.cancel, buttonListener).
                setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Saves the first fully visible row, 0 when none is, together with the playback state and
     * current track, in this activity's private preferences; refreshList scrolls back to
     * listIndex.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup so the text is kept for saving even when the view is
        // missing.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return this.getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands a new playlist to the service while keeping the playing track selected in it. When the
     * service's list is not equal to the current one and does not match the new one, it returns
     * without handing it over. With no service playlist, the new one is handed over as is.
     */
    private void syncPlaylist(Playlist playlist) {
        if ((this.audioService != null) && (playlist != null)) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.prepare();

                if (!audioServicePlaylist.isEqualTo(this.currentPlaylist)) {
                    if (!audioServicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Keep the selection on the track that is currently playing
                    int selectedTrack = audioServicePlaylist.getCurrentIndex();

                    // The service's index is kept while the new list's item at it is the item being
                    // played. Otherwise the item is looked up in the new list, first as an item and
                    // then by uri; -1 means not found.
                    if ((selectedTrack == -1) || (!playlist.isValidIndex(selectedTrack)) || (!playlist.getItem(selectedTrack).matches(this.audioService.getCurrentItem()))) {
                        // Example: the service is at index 3, but row 3 of the new list is a
                        // different item and the playing item is found at 5, so 5 is selected;
                        // found neither as an item nor by uri, the index stays -1 and the
                        // selection is left unchanged.
                        AudioItem item = this.audioService.getCurrentItem();

                        if (item != null) {
                            selectedTrack = playlist.indexOf(item);

                            if (selectedTrack == -1) {
                                selectedTrack = playlist.indexOf(item.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }

                    if (playlist.isValidIndex(selectedTrack)) {
                        playlist.setCurrentIndex(selectedTrack);
                    }
                }

                // The new list takes the service's playback state so the rows show the right
                // status.
                playlist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);

            this.audioService.startIndex = 0;
        }
    }

    /**
     * Selects the row, then starts playback only when the adapter has an item there and the
     * service is bound, handing it the current playlist and the track index. The title view is
     * cleared so updateSeekBar fills in the new title, and a missing binding is made with the play
     * intent.
     */
    private void playTrack(int itemIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);

                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", itemIndex);

                startService(playIntent);

                this.trackTitleView = null;

                // Without a binding the seek bar update waits for onServiceConnected.
                if (!serviceBound) {
                    this.serviceBinding = true;

                    this.bindService(playIntent, playlistConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            int length = message.length();

            if (length > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * One-track and all-tracks use the active colour with their own icons, while off and any other
     * mode use the plain repeat icon in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and menu listeners, or
     * gives the existing one the current playlist, then scrolls to the saved row. A pending play
     * starts the first track when the service is stopped, or when it is paused on a different
     * playlist, and is then cleared; a playing service is left alone.
     */
    protected void refreshList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio283032));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.currentPlaylist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if ((this.refreshPending) && (this.currentPlaylist != null) && (this.audioService != null)) {
                boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());

                // Don't start from the beginning if the user was listening to a different playlist
                if (this.audioService.isStopped()) {
                    playTrack(0);
                } else if (this.audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(0);
                    }
                }

                this.refreshPending = false;
            }
        }
    }

    /**
     * Shows the progress view in place of the refresh item, or records the request so
     * onCreateOptionsMenu starts it once the item exists.
     */
    void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);

            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the recorded request as well, so a menu built later does not start the spinner.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

}
