/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView, drives a bound
 * AudioService by sending it play, pause, stop, next and previous intents, and keeps the seek bar,
 * time labels and play/pause buttons in step with the service's broadcasts. The playlist is either
 * built directly from resource arrays or, when expandable, loaded, expanded and saved through
 * Audio283065_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. Shuffle and repeat modes are kept in shared preferences and applied to both the local
 * and the service playlist. Per-track context menus open a track-info lookup or start setting a
 * track as a sound, after settings and storage permission steps. onStart binds the service and
 * registers the receivers, and onStop undoes both.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
 * Acts as the click listener for its own transport buttons and as PlaylistAdapter's item-click and
 * context-menu callback, so row taps and long presses arrive at onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio283065 extends AndromoActivity
            implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Context menu group ids. Each entry is added with one of these as its group and the track
     * index as its item id, so onContextItemSelected switches on getGroupId and reads the track
     * from getItemId.
     */
    private static final int CONTEXT_MENU_INFO = 6;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_REWIND = 18;

    private static final int CONTEXT_MENU_RINGTONE = 1;

    private static final int CONTEXT_MENU_NOTIFICATION = 2;

    private static final int CONTEXT_MENU_ALARM = 3;

    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Download-and-play and plain download share one code path and differ only in the auto play
     * flag passed to the cache service.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

    private static final int CONTEXT_MENU_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_DELETE = 19;

    private static final int CONTEXT_MENU_PLAY = 14;

    private static final int CONTEXT_MENU_STREAM = 15;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    /**
     * Permission request codes. They also serve as the pending action stored in
     * pendingRequestCode, and onRequestPermissionsResult and checkStoragePermission map each one
     * to a RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;

    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;

    private static final int REQUEST_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound assignment.
     */
    private static final int REQUEST_SETTINGS_FOR_DEFAULT = 50;

    /**
     * Resource id used for the fallback share text. It stays -1 until onCreate asks DisplayNames
     * for a default id.
     */
    int fallbackTitleId = -1;

    private TextView trackTitleView;

    private SetRingtoneReceiver ringtoneReceiver;

    private CacheSession cacheLoader;

    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The pending sound action (one of the REQUEST_STORAGE codes), kept across the settings screen
     * and the permission dialog. Any value of -1 means nothing is pending, and every exit path
     * resets it.
     */
    private int pendingRequestCode = -1;

    /**
     * Despite its name, it holds the track index passed to requestWriteSettings or
     * checkStoragePermission, and onRequestPermissionsResult passes it to setTrackAs as the track.
     * A value of -1 means none.
     */
    private int pendingRingtoneType = -1;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and restored in
     * onCreate, and compared with the no_track string to decide whether a stopped state blanks the
     * title.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;

    private Toast toast = null;

    private int toolbarColor;

    /**
     * Tint used for the play, pause, previous and next icons and the time and title texts. Both
     * colors start as these literals and are overwritten when onCreate calls applyThemeColors.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat icons when their mode is off. applyThemeColors derives it
     * from the toolbar theme's secondary color, or sets it to activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True once playlistConnection has connected; onStop uses it to decide whether to unbind.
     */
    private boolean serviceBound = false;

    /**
     * True from the moment a bind is requested. onStart checks it together with serviceBound so a
     * second bind is not issued while one is in flight; onStop clears it after unbinding.
     */
    private boolean serviceBinding = false;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    private AudioService audioService;

    private Playlist playlist;

    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu
     * replays the animation, and the flag is saved in the instance state so it survives
     * recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefreshAction;

    /**
     * Track whose info the progress dialog (id 3) is fetching. showDialog(3) reads it in
     * onPrepareDialog, and it is saved as a parcelable so the lookup can be redone after
     * recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info lookup, held so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the info dialog (id 2) is meant to be on screen. onPrepareDialog fills the dialog
     * only when this is set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState reads it from the live
     * ScrollView, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * Info dialog texts, filled by showTrackInfo or the listener classes and saved and restored
     * through the instance state. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Uri compared by isNewHtml. When a live stream's uri equals this value, the metadata fetch is
     * skipped. It is volatile so a value written off the UI thread is visible there.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * When true, the next service connection or refreshList starts track 0; each of those then
     * clears it. onCreate sets it false.
     */
    private boolean refreshPending;

    private MenuItem refreshMenuItem;

    /**
     * Whether the playlist's resource arrays need expansion through the playlist manager. It
     * decides whether onRestart reloads and onStop saves, and it is kept in the instance state.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted here run on the UI
     * thread. showTrackInfo and onPrepareDialog use it to reach dialogs from lookup callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Refreshes the seek bar and current time once a second. It reschedules itself through
     * postDelayed only while the service reports playing, so the loop ends by itself after a pause
     * or stop. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and the label then shows
                    // 0:00 instead of a formatted time.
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
        }
    };

    /**
     * Each run flips the current-time label. Because blinkVisible starts false and flips after
     * use, the first run hides the label and the next shows it. The blinker is started on Paused
     * and stopped on other states, and callers set the label visible after stopping it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists: if the service has a
     * non-empty playlist that matches the local one, the activity adopts the service's instance
     * and gives it to the adapter; if the service has none or an empty one, the local list is
     * handed over. A non-empty service list that does not match is left alone.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            audioService = (AudioService) (((ServiceBinder) service).serviceReference.get());
            serviceBound = true;
            // Runs before the playlist hand-over, so isPlayingCurrentPlaylist inside it sees
            // whatever list the service held when it connected.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Sharing one instance means the service's current index and state are
                        // what the rows show.
                        playlist = servicePlaylist;
                        // Resets the start index to 0 and turns auto play off, as every hand-over
                        // of a playlist in this class does before playback intents are sent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service existed is carried out here, once the
                // service can accept a play intent.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons come from the stored preferences, so they show the saved modes even if the
            // service's playlist carries others.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Connection to AudioCacheService. On connect it switches the service to this screen's own
     * cache file, so cache lookups made here refer to this playlist's entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            cacheService = (AudioCacheService) (((ServiceBinder) service).serviceReference.get());
            cacheBound = true;
            cacheService.switchCache("Audio283065_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            // Dropping cacheLoader on disconnect means a later cache connection starts without it.
            cacheLoader = null;
        }
    };

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio283065.CacheSyncTask cacheTask;

    /**
     * Builds the "listening to" text for one item. With a title, it appends any of artist, album
     * and year in parentheses, then the uri when the item is remote; without a title it uses the
     * uri, or an empty string. For example, title "Song", artist "Band", no album, year "1999", on
     * a local item gives "Song (Band, 1999)" inside the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            trackDesc = item.title;
            // The title-less branch skips the artist, album, year and remote-uri steps and uses
            // the uri alone.
            if (trackDesc == null || trackDesc.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackDesc = item.uri;
                } else {
                    trackDesc = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackDesc += " (";
                    if (haveArtist) {
                        trackDesc += artist;
                        if (haveAlbum) {
                            trackDesc += ", " + album;
                        }
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackDesc += album;
                        if (haveYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                }
                if (item.isRemote()) {
                    // A space goes before the uri only if text is already there, so no leading
                    // blank appears.
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            }
        }
        // The result is the formatted listening_to resource, so it contains that resource's text
        // even when the description is empty.
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Before API 23 (M), apps get the write-settings permission at install time, so only newer
     * versions need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no voice radio. A missing
     * TelephonyManager counts as having phone service, so the ringtone entry then stays available.
     */
    private boolean hasPhoneService() {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != 0;
    }

    /**
     * Replaces the refresh item with the progress layout. If the options menu has not been built
     * yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu to replay.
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
     * Restores the plain refresh icon and clears any replay request, so a menu built later does
     * not start the animation again.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the field. The bar is
     * enabled only when the service is playing this playlist. Once the service is prepared, the
     * bar's max is the track duration in the same units as getPosition, and the position and
     * labels are set. A listener is then installed that seeks only while this playlist is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is filled here only when the view field was cleared, which onStop
                    // and playTrack do, so a new track or a return to the screen refreshes it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // The service reports -1 for no position; the bar and label then start at
                    // zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress loop; when the service is not playing,
                    // progressUpdater is not scheduled.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are sent to the service. Progress changes set in code
                        // also reach this listener, and without the fromUser check each update
                        // would turn into a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the thumb even when this playlist is not playing,
                            // though no seek is sent then.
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
            }
        }
    }

    /**
     * Shows pause only when the service is playing and its playlist matches this one; otherwise
     * play is shown. When both buttons exist, one is visible and the other is gone. Buttons are
     * looked up lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only when the service reference and local playlist are set and the playlist's matches
     * method accepts the service's playlist; most UI updates and seeks depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the path the service
     * reports for it exists on disk.
     */
    private boolean isCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Zeroes the seek bar and label, looking the bar up again if onStop cleared the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot, then starts the
     * SAVE action with the file name. The slot is set first so the service finds the list when it
     * handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.action.SAVE",
                null, this, Audio283065_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283065_playlist.json");
        Audio283065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the track index as its item id.
     * The info entry appears only when the item exists. The ringtone entry also needs phone
     * service, and each sound or share entry needs its enabled flag. An invalid index leaves the
     * menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu. An item id of -1 marks an entry
     * that is not a track entry and goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for that dialog reads pendingTrackItem to start the
                            // lookup.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri and auto play flag so
                            // the service can act on it after starting.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Delete follows the same pattern: a direct call when bound, or a
                            // DELETE intent with the uri.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    // Pause and stop act only when the pressed row is the current track of the
                    // playlist the service is playing; on other rows they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The pause action name comes from the service and the intent targets its
                        // class, so it is delivered through onStartCommand rather than the binder.
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Rewind on the playing track seeks the service to 0 and clears the cached
                // progress. On another track only the cached progress is cleared, and only when
                // the cache service is bound. Rows are redrawn only if something changed.
                case CONTEXT_MENU_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Play and stream take the same path; playTrack does not tell them apart.
                case CONTEXT_MENU_PLAY: {
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_STREAM: {
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Each sound entry first needs write-settings access (API 23 and up). If it is
                // missing, the settings screen is offered, and onActivityResult resumes with the
                // storage check using the saved request code and track.
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_STORAGE_FOR_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_FOR_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                // Shares the row's description as plain text through ACTION_SEND, falling back to
                // the default display name when the description is empty, and shows a toast when
                // the item or playlist is missing.
                case CONTEXT_MENU_SHARE: {
                    if (shareMenuEnabled) {
                        String share;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                share = describeTrack(audioItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, DisplayNames.getName(this, fallbackTitleId));
                                }
                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", share);
                                startActivity(shareIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Records the pending action and track, then asks to open the system write-settings screen for
     * this package. The OK path returns early and keeps the pending values for onActivityResult;
     * the cancel button and back both clear them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(settingsIntent, REQUEST_SETTINGS_FOR_DEFAULT);
                                return;
                            }
                            default: {
                                break;
                            }
                        }
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Records the pending action and track, then proceeds by permission state. If storage writing
     * is already granted (0 is PERMISSION_GRANTED), the sound is set at once and the pending
     * values are cleared. If a rationale is due, a confirm dialog comes first. Otherwise the
     * permission is requested directly, and onRequestPermissionsResult continues.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
                case REQUEST_STORAGE_FOR_RINGTONE: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_STORAGE_FOR_NOTIFICATION: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_STORAGE_FOR_ALARM: {
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    // Uses pendingRequestCode, set just above, as the request code
                                    // so the result is dispatched to the matching sound type.
                                    ActivityCompat.requestPermissions(Audio283065.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    return;
                                }
                                default: {
                                    break;
                                }
                            }
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button constant it
     * receives; the cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Continues a sound assignment after the permission dialog. A first grant result of 0 means
     * granted; the track index comes from pendingRingtoneType. Pending values are cleared for
     * every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returns "audio_event"; callers in this class drop the result.
     */
    private static String getEventKey() {
        String str = "Audio";
        return str.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String defaultType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                defaultType = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                defaultType = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                defaultType = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return defaultType;
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the shown text rather than
     * queueing several toasts. Null or empty messages are dropped.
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
     * False for a null uri and for the uri stored in lastBadHtml; onPrepareDialog then skips the
     * live metadata fetch and shows empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the text even when the view is not found, so onSaveInstanceState can keep it and
     * onCreate can restore it.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283065_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is judged by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored, so a click on a row
     * being removed does not start playback.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Applies the mode to the local list and, when shuffling, reshuffles it. The service's list
     * gets the same mode but is shuffled only if its order differs from the local one, so when
     * both fields hold one instance it is not shuffled twice. The mode is then stored with commit,
     * which writes before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageIfNotNull) {
        Playlist shuffledPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            shuffledPlaylist = audioService.getPlaylist();
        } else {
            shuffledPlaylist = null;
        }
        if (shuffledPlaylist != null) {
            shuffledPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !shuffledPlaylist.hasSameOrder(playlist))) {
                shuffledPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageIfNotNull != null && messageIfNotNull.length() > 0) {
            showToast(messageIfNotNull);
        }
    }

    /**
     * In SHUFFLE the current drawable is kept and only re-tinted with the active color; every
     * other mode resets the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon, and stores the mode name
     * under REPEAT_MODE; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageIfNotNull) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageIfNotNull != null && messageIfNotNull.length() > 0) {
            showToast(messageIfNotNull);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The next setColorFilter call replaces this one, so the icon ends up in
                    // activeColor.
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads the stored mode name with SEQUENTIAL as the default, so when preferences are available
     * the result is not null and the playlist and service fallbacks are skipped. An unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default, falling back to the
     * playlist, the service and then OFF only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Asks the playlist manager to load the saved JSON playlist, passing the given age in
     * milliseconds as its limit. Callers use 86400000 (24 × 60 × 60 × 1000, one day) or 0. The
     * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.action.LOAD",
                null, this, Audio283065_PlaylistManager.class);
        loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283065_playlist.json");
        loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Puts a skeleton playlist (id, modes, class name) into the manager's static slot, then sends
     * EXPAND with the resource arrays and asks for a save afterwards. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio283065_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio283065/playlist_768836_703316_283065";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio283065_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        refreshIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283065_track_files);
        refreshIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283065_track_titles);
        refreshIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283065_track_descriptions);
        refreshIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283065_track_types);
        refreshIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283065_playlist.json");
        refreshIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * Called when a lookup finishes, possibly off the UI thread, so the dialog work is posted to
     * uiHandler. It drops the task, dismisses the progress dialog, fills the info fields and shows
     * dialog 2. A null or the shared empty metadata (compared by identity) shows the item title
     * with no stream section.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        // With a song title, the track title gets it after two line breaks; for
                        // example "Radio" and "Song" become "Radio", a blank line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream section one line at a time: online or offline status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = "" + (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + sep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Stream info has no artist, album or year, so those sections are blanked and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Readies dialog 2 for a lookup's result, as showTrackInfo does: the finished lookup and its
     * pending item are dropped, so a later cancel finds nothing to stop, and the dialog opens
     * scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only if the new list holds the item
                    // the service reports as current at that index. Otherwise the item is looked
                    // up in the new list, first as an item and then by url. -1 means not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) || !newPlaylist.getItem(currentIndex).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service reports index 3, but the new list has the
                            // current item at 5. The check above fails at 3, indexOf returns 5,
                            // and the new list's current index becomes 5.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state, so rows drawn from the new list show
                // whether it is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * Dispatches the transport controls. Play hands the local playlist to the service and starts
     * the current index, or 0 without a playlist. Previous and next are sent to the service only
     * while it plays this list; otherwise they only move the local selection and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View button) {
        Intent intent;
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is set on the service before the play intent, so the
                    // TRACK_INDEX extra refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the music controls stub, wires the buttons, sets up the list,
     * and restores the saved state. It then picks the playlist source. An expandable list is
     * loaded through the manager unless the manager is already loading. A plain list is built from
     * the resource arrays at once and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283065_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id; onToolbarSwatchReady
            // finds it as R.id.music_controls.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleId == -1) {
            fallbackTitleId = DisplayNames.getDefaultId(this);
        }
        boolean needsTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running when state was saved counts as needing track info,
            // the same as an open info dialog.
            if (pendingTrackItem != null) {
                needsTrackInfo = true;
            } else {
                needsTrackInfo = showingTrackInfo;
            }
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
        if (!Audio283065_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283065_track_types, R.array.Audio283065_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track-info dialog will come back, the age limit is 0; otherwise a saved
                // list up to one day old (86400000 ms) may be used.
                loadPlaylist(!showingTrackInfo && !needsTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio283065/playlist_768836_703316_283065";
                // The expander from fromResources replaces the first one, so the id is set on the
                // one that is built.
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio283065_track_files, R.array.Audio283065_track_titles,
                        R.array.Audio283065_track_descriptions, R.array.Audio283065_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the value
            // restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio283065_track_types, R.array.Audio283065_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio283065_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // primary color.
        applyThemeColors(-1);
    }

    /**
     * Keeps the share action on the toolbar or removes it. It keeps the refresh item only when
     * needRefreshAction is set, and then starts any refresh animation requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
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
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens, with repeat-off for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem which;
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    which = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    which = sub.findItem(R.id.shuffle_mode_on);
                }
                if (which != null) {
                    which.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                switch (getRepeatMode()) {
                    case OFF: {
                        which = sub.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        which = sub.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        which = sub.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        which = sub.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (which != null) {
                    which.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Refresh saves the list position and re-expands the playlist,
     * and share sends the now-playing text. The shuffle entries do not mark the item handled, so
     * the superclass also sees them; the repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String status = "";
                // Without a prepared service, share describes the playlist's current item. With
                // one, it uses the service's now-playing text unless that is empty or the no_track
                // string, and appends the uri of a remote current item.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        status = describeTrack(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (!(audioItem == null || !audioItem.isRemote())) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + audioItem.uri;
                    }
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, DisplayNames.getName(this, fallbackTitleId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", status);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs: 2 is the track info dialog built on the audio_track_info layout, and 3 is
     * the indeterminate progress shown while info is fetched. Both buttons of dialog 2 clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and forgets it, so its result
                // is not shown; removeDialog makes the next showDialog(3) create a new dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * For dialog 2 it copies the info fields into the layout, hiding each heading, rule and text
     * whose field is empty. For dialog 3 it starts the lookup: live streams get a metadata fetch,
     * assets are read through a file descriptor, and other items go to a remote info task. All
     * report back through listeners.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View headingText;
        View headingLine;
        TextView textView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                headingText = trackInfoView.findViewById(R.id.artist_heading);
                headingLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingText = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingText = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingText = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                        // An empty description returns here, so the saved scroll position is
                        // restored only when a description is shown.
                        return;
                    }
                    return;
                }
                if (headingText != null) {
                    headingText.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(trackInfoDescription);
                    textView2.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after layout, when the ScrollView knows
                        // its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio283065.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLive()) {
                    // A live stream whose uri is the stored one skips the fetch and goes straight
                    // to showTrackInfo with empty metadata.
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        MetadataFetchTask.Listener streamListener = new Audio283065MetadataListener(this, pendingItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;
                    TrackInfoListener fileListener = new Audio283065TrackInfoListener(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String targetUri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                targetUri = folder + "/" + targetUri;
                            }
                            assetTask.execute(getAssets().openFd(targetUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio283065BasicTrackInfoRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        RemoteInfoTask fetchTask = new RemoteInfoTask(fileListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(pendingItem.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Audio283065TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * When returning to an expandable playlist, the ads are refreshed and the manager's last
     * status decides: EXPANDED runs a new expansion, SAVED reloads the saved list with the one-day
     * limit (86400000 ms), and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio283065_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the player type, binds the audio service with BIND_AUTO_CREATE unless bound or
     * binding, and registers the service, ringtone and playlist-manager receivers. Each receiver
     * is created only when its field is null, so a repeated onStart does not register twice. It
     * ends by syncing the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list scroll position and playback state on each pause, so refreshList can scroll
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * task, unbinds, and unregisters all three receivers. It clears the cached title and seek bar
     * views so they are looked up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio283065_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info lookup, drops the pending item and service reference, and stops the
     * blinker so no callback acts on this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, playlist flags and status text read back in onCreate. The
     * scroll offset is taken from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It scrolls to the
     * position saved by saveListPosition. When a refresh is pending it starts track 0 if the
     * service is stopped, or paused on a different playlist.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283065));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean right = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !right)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Lazily finds the label; setting text is skipped if the layout has no such view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, so 0 is stored
     * then. The playlist's state and current index are written too when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * After the write-settings screen, the pending sound assignment continues with the storage
     * check if access is now allowed and both pending values are set; otherwise it is abandoned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS_FOR_DEFAULT) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the track current in the local list, then, if the adapter has an item at that index
     * and the service is known, hands the list to the service and sends the play action with the
     * index. The title view field is cleared so updateSeekBar refreshes it. If not yet bound, the
     * same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Needs mounted external storage ("mounted" is Environment.MEDIA_MOUNTED) and a valid track.
     * Live streams are refused, and a ringtone is refused without phone service. Otherwise
     * SetRingtoneService is started with the item, playlist folder and sound type. Each failure
     * shows a toast.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringIntent = new Intent(this, SetRingtoneService.class);
                        ringIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        ringIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A custom window color of -1 means none, so the controls keep their background; the primary
     * color is passed on to re-tint the icons either way.
     */
    @Override
    protected void onToolbarSwatchReady(int customWindowColor, int primaryColor) {
        if (customWindowColor != -1) {
            toolbarColor = customWindowColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    // A color of -1 means the color is taken from the toolbar theme
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // Inactive starts equal to active and is replaced by the theme's secondary color when a
        // toolbar theme exists; the shuffle and repeat icons take it until their update methods
        // re-tint them.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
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
            if (!"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED replace the local list with the
     * manager's static playlist, reapply the stored modes, sync the service and redraw. LOADED
     * also saves the list, updates the seek bar and starts the blinker when paused. NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the local list is replaced, so it compares the service's list
                // with the old local one; if the service plays something else or is absent, the
                // new list is not pushed to it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio283065_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        // updateService stays true only when audioService is non-null, so this
                        // call needs no null check.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currPlaylist = Audio283065_PlaylistManager.getCurrentPlaylist();
                if (currPlaylist != null) {
                    playlist = currPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not the manager had a playlist to give.
                stopRefreshAnimation();
            } else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283065.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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
     * Reacts to service broadcasts only while the service plays this playlist, so another screen's
     * playback does not change these controls. State changes update buttons, the blinker and
     * progress, then redraw the rows; position, title and error broadcasts update the seek bar and
     * title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the pause button early and zeroes the progress, since
                        // the new track has no position yet.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused starts the blinking time label; every other state stops it and
                        // makes the label visible.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; a non-empty one arriving while
                    // stopped is blanked, matching the Stopped handling above.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread, stopping early when
     * cancelled. A downloaded flag is cleared unless caching is enabled and the file exists.
     * Queued items are downloaded when auto download is on. Stale playing or streaming marks
     * become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; all state access goes through
         * this reference.
         */
        Audio283065 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean removeUnused = CacheSettings.isCacheEnabled();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean usePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead, and
                    // the usePlaylist checks below keep the status updates off.
                    AudioItem currentItem = usePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matches = item.matches(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: with caching enabled and the file present the flag
                                // stays set; if caching is disabled, or the file is gone, the flag
                                // is cleared.
                                if (cacheItem.downloaded && !(removeUnused && activity.isCachedFile(url))) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!usePlaylist || !matches)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (usePlaylist && matches) {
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
                    // Without the audio service only the downloaded flags are reconciled, since no
                    // item can be current.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(removeUnused && activity.isCachedFile(url))) {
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
            Boolean bool = (Boolean) result;
            // The rows are redrawn only when the task was not cancelled and reported a change, and
            // the list still exists.
            if (!isCancelled() && bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
