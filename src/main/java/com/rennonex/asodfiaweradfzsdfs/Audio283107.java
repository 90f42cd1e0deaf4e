/*
 * Runs an audio playlist screen: it obtains a track list, sends playback commands to AudioService
 * and mirrors that service's broadcasts in the seek bar, time labels, play and pause buttons and
 * list rows. onStart binds the service and registers three broadcast receivers, and onStop undoes
 * both. The playlist is either built from resource arrays in onCreate or comes from
 * Audio283107_PlaylistManager, whose broadcasts replace the playlist field and pass it to the
 * service. Shuffle and repeat modes persist in shared preferences. Sound-setting requests carry
 * pendingType and pendingIndex across permission callbacks, and dialogs 3 and 2 fetch and show
 * track info.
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
 * The activity is its own listener for the control buttons and for the list adapter's row clicks
 * and row context menus; row callbacks pass the playlist position, which onContextItemSelected
 * later reads back as the menu item id.
 */
public class Audio283107 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Turns playback service broadcasts into control updates. It is registered in onStart and
     * unregistered in onStop, so it runs on the main thread and only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while there is no service or the service plays a playlist
            // that does not match this screen's, so playback started from another screen does not
            // move this seek bar or title.
            if (isPlayingCurrentPlaylist()) {
                RecyclerView.Adapter adapter;
                // The state extra must hold the exact name of a PlaybackState constant:
                // Enum.valueOf throws on a null or unknown name. States other than the four
                // handled ones only reach the adapter refresh below.
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button at once and resets the position display
                        // to 0 and 0:00, so the previous track's time does not linger while the
                        // new one loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    blinkController.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // it is reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    blinkController.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A stopped player clears the title unless it already reads the
                            // no_track text, so the screen keeps that text or goes blank; a null
                            // statusText leaves the title as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBarState reads duration and position from the service and
                        // schedules progressUpdater, which keeps ticking once a second while the
                        // service reports that it is playing.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    blinkController.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused only starts the blink and shows the play button; the seek bar and
                        // labels keep the last position.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the whole list so the adapter can show rows
                    // against the new playback state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // updateSeekBarState sets from getDuration; a missing extra reads as 0.
                    // Nothing happens before the seek bar has been found.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string. A non-empty text is
                    // blanked when the service is Stopped and the title is not the no_track text;
                    // for example, a text arriving after Stopped has cleared the title leaves it
                    // blank instead of showing the old track.
                    String nowPlayingText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; TRACK_CHANGED gets no handling here. A
                    // missing message leaves the title unchanged.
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

    /**
     * Receives results from Audio283107_PlaylistManager. This receiver reads the playlist from the
     * manager's static getPlaylist slot, not from the intent, and is registered only between
     * onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the loaded playlist replaces the field, because matches
                // must compare the service's playlist with the old one. True when the service has
                // no playlist or is playing this screen's playlist. Only then does the service
                // take the loaded copy.
                boolean serviceTakesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences before the swap and written onto the new
                // playlist, so the user's current shuffle and repeat choice wins over whatever the
                // loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio283107_PlaylistManager.getPlaylist();
                // A null slot leaves the old playlist, the service and the list untouched.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first and can hand the new list to the service by
                    // itself, carrying over the current track index when the service's list
                    // matches it; serviceTakesPlaylist below hands it over again based on the
                    // state before the swap.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, with the modes applied, is written back to the same JSON
                    // file through the manager's SAVE action.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is re-enabled or disabled against the new list, since
                    // isPlayingCurrentPlaylist now compares the service with the replaced playlist
                    // field.
                    updateSeekBarState();
                    // Restarts the blink when the service is already paused on this list, matching
                    // what onServiceConnected does for a paused service.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is built again from the
                // resource arrays; the result is handled when PLAYLIST_EXPANDED arrives.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // spinner stops even when no playlist came back.
                boolean serviceTakesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio283107_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR the status extra is parsed with
                // PlaylistStatus.valueOf, which throws on an unknown name; only ERROR_EXPANDING
                // acts, stopping the spinner started by expandPlaylist.
                String statusName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Reconciles the cache service's per-uri records with the files on disk and with what the
     * player is doing, off the main thread, and returns Boolean true when any record changed.
     * activity must be assigned before execute, since doInBackground dereferences it at once.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio283107 activity;

        CacheStateUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a connected cache service there is nothing to compare, so the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // The settings are read once per run, so a change made while the loop runs takes
                // effect on the next run.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For a playlist the service is not playing, AudioItem.empty() is used as the
                    // current item, so no row is treated as current.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item; records already changed stay
                    // changed when onStop cancels the task midway.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An item keeps its cached flag only while caching is enabled and
                                // its file exists. For example, downloaded=true with caching turned
                                // off becomes downloaded=false.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCacheFilePresent(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items start downloading, but only
                                // remote non-live ones; a local or live item stays QUEUED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING record for an item that is not the
                                    // one playing from this list is reset to STOPPED, so a playing
                                    // status left on an earlier track is cleared.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is otherwise.
                            // setItemStatus is called here even when the uri had no record before.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked, under the
                    // same rule as above; no playing status is touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.isCacheFilePresent(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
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
            // onPostExecute runs on the main thread; a cancelled task or a pass with no changes
            // skips the full-list redraw.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private static boolean enableFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts as -1 and is replaced in onCreate by DisplayNames.getDefaultId; the share actions
     * pass it to DisplayNames.getName for their fallback text.
     */
    int accentColor;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set, so
     * the null checks only guard against a service that has not connected yet or a destroyed
     * screen.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. While it is null the cache actions either fall back to a direct
     * service intent or skip the step, and isCacheFilePresent returns false.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateUpdateTask cacheUpdateTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private boolean alarmEnabled;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; its OK and cancel handlers
     * clear it, and it is saved across recreation so onCreate can pass 0 instead of 24 hours to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    private boolean resumeFromRetain;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or the unbind in
     * onStop; playTrack uses it to decide whether to bind, and onStop resets both flags.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Icon colours start at a fixed value and are replaced by applyThemeColors; the primary one
     * marks active controls, the secondary one inactive shuffle and repeat indicators.
     */
    private int primaryIconColor;
    private int secondaryIconColor;
    private PlayerType playerType;
    /**
     * When true, onServiceConnected or refreshPlaylistView, whichever first finds both a playlist
     * and a service, may start track 0 and then clears it; onCreate resets it to false.
     */
    private boolean pendingPlaybackStart;
    /**
     * The running track info lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Scroll offset of the track info text, saved in onSaveInstanceState while the dialog shows
     * and reapplied by onPrepareDialog; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when the two match, after which changes made through either reference are seen by both.
     */
    private Playlist playlist;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Phase of the blink: each tick shows the label when true and hides it when false, then flips
     * the flag.
     */
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * playlistExpandable records whether the resource arrays call for a manager-built playlist,
     * and needRefreshAction whether the refresh menu item is kept; both are saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu starts
     * it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Cached title view. playTrack and onStop clear it, and a null value makes updateSeekBarState
     * copy the service's now-playing text into the title, so starting a track refreshes the title.
     */
    private TextView trackTitleView;
    /**
     * shareActionVisible keeps the toolbar share action; shareEnabled adds the share entry to row
     * context menus and lets it run.
     */
    private boolean shareActionVisible;
    private boolean shareEnabled;

    private boolean notificationEnabled;

    private CacheSession cacheConnectionFlag;

    private boolean ringtoneEnabled;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. The Stopped and
     * now-playing handlers compare it with the no_track string, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Track whose info is being looked up; saved as a parcelable so a recreated activity knows a
     * lookup was in progress, and dialog 3 reads it to start the lookup.
     */
    AudioItem pendingTrackItem;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int toolbarColor;
    /**
     * Sound-setting request waiting on a permission: pendingType is the menu group (1, 2 or 3) and
     * pendingIndex the track position; -1 in both means none.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private int lastRotation;
    /**
     * One Toast reused by showToast, so each new message goes through the same toast object.
     */
    private Toast toast = null;
    /**
     * Uri compared by isNewBadHtml: a live item whose uri equals it skips the metadata fetch and
     * shows basic info. It is volatile and carried across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * fields and scroll view.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Callbacks for the binds made in onStart and playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object, which is then called directly
            // for state, position and playlist.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            // The blink is started here for a service that is already paused when the connection
            // comes up.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's list with
                // autoplay turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When both lists match, the screen adopts the service's instance, so both
                    // share one current index and state, and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending start needs both a playlist and a service; this is one of the two
                // places that consume it.
                if (pendingPlaybackStart) {
                    playTrack(0);
                    pendingPlaybackStart = false;
                }
            }
            // Indicators are redrawn after connecting; getShuffleMode and getRepeatMode consult
            // the service only when preferences are unavailable and there is no playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps the old object until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as playback; switchCache points the cache service at this
            // screen's own record file.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio283107_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheConnectionFlag = null;
        }
    };

    /**
     * Blinks the elapsed-time label while paused. INVISIBLE rather than GONE keeps its space,
     * so the controls do not shift on each tick. Preparing, Playing and Stopped stop it and force
     * the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // A tick before timeCurrentView is found does nothing and does not flip the phase.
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
    /**
     * Polls the service once a second; each run reschedules itself on the seek bar only while
     * isPlaying is true, so a pause or stop ends the chain after at most one more tick.
     * updateSeekBarState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1, which ProgressBar
                    // clamps to 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Defaults: every ringtone, notification, alarm and share entry is enabled, the share action
     * is visible, the player type is STREAM until onStart reads the preference, and accentColor
     * and lastRotation hold -1 until onCreate sets them.
     */
    public Audio283107() {
        accentColor = -1;
        playerType = PlayerType.STREAM;
        primaryIconColor = -536870913;
        secondaryIconColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionVisible = true;
        blinkVisible = false;
        lastRotation = -1;
    }


    /**
     * Builds share text: the title, then artist, album and year in parentheses with only the
     * present ones, then the uri for remote items, all wrapped by the listening_to format. For
     * example title Song, artist Band, year 1999 and no album gives Song (Band, 1999); with no
     * title the uri alone or an empty string is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text = text + album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text = text + year;
                            }
                        }
                    }
                    text = text + ")";
                }
                // Only remote items get their uri appended, after a space; other items are
                // described by their tags alone.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Even an empty text is formatted, so callers receive the listening_to wording with
        // nothing filled in.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is granted. group is the menu group (1
     * ringtone, 2 notification, 3 alarm) and index the track index. Both are kept in
     * pendingType/pendingIndex so the permission callbacks know what to finish.
     */
    private void requestStoragePermissionForSound(int group, int index) {
        // The request is remembered before any permission call, because the dialog and
        // onRequestPermissionsResult finish it later from these fields.
        this.pendingType = group;
        this.pendingIndex = index;
        // A result other than PERMISSION_GRANTED means storage access must be requested first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the user sees it first and
            // the system request is made only from the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The negative button drops the pending request, as do an unknown
                            // button and cancelling the dialog.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, the menu group, which
                                // onRequestPermissionsResult switches on to pick the sound type.
                                ActivityCompat.requestPermissions(Audio283107.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
        } else {
            // Storage access is already granted, so the group is mapped to a sound type and
            // applied at once: groups 1 and 2 keep their number, group 3 becomes type 4, and any
            // other group does nothing.
            switch (group) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // The request finished here, so nothing is left pending.
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }


    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is the maximum age in
     * milliseconds the manager is given. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager service reads the file and answers asynchronously; onCreate and onRestart
        // pass 86400000 ms (24 hours) or 0 as the age limit.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.action.LOAD", null, this, Audio283107_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283107_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows fetched info for audioItem in dialog 2. The lookup is dropped first, then the dialog
     * work is posted to uiHandler so it runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        this.pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not just dismissed, so its next show goes through
                    // onCreateDialog again.
                    removeDialog(3);
                    // No metadata, or the instance StreamMetadata.empty() returns, gives the plain
                    // title and an empty trackInfoShoutcast, which onPrepareDialog hides.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is put under the item title after a blank line,
                        // for example Radio, an empty line, then Song.
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero online value is shown as online. Listener counts and bitrate
                        // go on separate lines.
                        trackInfoShoutcast = (streamMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    // This path has no artist, album or year, so those fields are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Readies the track info dialog for a finished lookup: the lookup is dropped, so a cancel or a
     * recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        this.pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and unknown modes reset the normal shuffle icon in the secondary colour; SHUFFLE
     * recolours whatever icon is showing in the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets shuffle on the activity's playlist and on the service's, then stores the mode under
     * PLAYLIST_MODE, which getShuffleMode reads back. toastText is an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {
        Playlist servicePlaylist;
        // The screen's playlist is reordered for SHUFFLE; SEQUENTIAL only sets the mode field
        // here.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service's list is reshuffled when there is no screen playlist or hasSameOrder
            // reports a different order from it; a list already reported as matching keeps the
            // order just produced above.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        // The mode is committed synchronously, so getShuffleMode reads the new value at once.
        SharedPreferences sharedPreferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain repeat icon and
                // differ only in colour, secondary for OFF and primary for ALL_TRACKS.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, then stores it under
     * REPEAT_MODE for getRepeatMode. toastText is an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its setter while the screen's playlist field is
        // written directly; when both hold the same instance the two writes agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Committed synchronously, so getRepeatMode sees the new value at once.
        SharedPreferences sharedPreferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play or pause is shown. Pause appears only when playing is true and the service
     * is playing this screen's playlist. The other button is GONE, so it takes no space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // The buttons are looked up lazily because the controls come from a ViewStub inflated in
        // onCreate; a missing play button still lets the pause button update.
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
        if (pauseButton == null) {
            return;
        }
        if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCacheFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, and a null
     * lastBadHtml lets every non-null uri through.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The total-time view is cached after the first lookup; calls made while the layout lacks it
     * do nothing.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * First step for setting a sound when the app cannot write system settings: the request is
     * remembered and the user is asked; the positive button opens the system screen for this
     * package with request code 50, which onActivityResult continues.
     */
    private void requestWriteSettingsPermission(int group, int index) {
        this.pendingType = group;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the playback service, keeping the current track and player state
     * when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list is not equal to the playlist field, the track position
                // is carried over only if the service's list matches the new one; otherwise the
                // service keeps its own list and the method returns.
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Prefer the service playlist's own index while the new list's item there is
                    // the item the service is playing. If not, look that item up in the new list,
                    // first by item and then by uri. It stays -1 if neither lookup finds it.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !newPlaylist.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when it is valid in the new list; -1 leaves the
                    // new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // In both the equal and the matching case the new list takes the service's
                // playback state before it replaces the service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * color is an explicit icon colour; -1 means read it from the toolbar theme. The secondary
     * colour, used for the inactive shuffle and repeat icons, is derived from the primary one when
     * the theme provides it.
     */
    private void applyThemeColors(int color) {
        // -1 reads the text colour of the toolbar theme; when the theme attribute is missing the
        // previous primary colour stays.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryIconColor = color;
        }
        // The secondary colour starts equal to the primary and is derived from it only when the
        // toolbar theme exists, so without a theme both are the same.
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
        }
        // Play, pause, previous, next, the title and both time labels take the primary colour; the
        // shuffle and repeat indicators start in the secondary colour until their update methods
        // recolour them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.next);
        if (imageView2 != null) {
            imageView2.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView3 != null) {
            imageView3.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView4 != null) {
            imageView4.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(primaryIconColor);
        }
    }

    /**
     * index is the playlist index and type the sound type (1, 2 or 4). It refuses with a toast when
     * external storage is not mounted, there is no playlist, the index is invalid, the item is a
     * live stream, or a ringtone is asked for on a device without telephony. Otherwise the work is
     * handed to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        AudioItem audioItem;
        // mounted is the value of Environment.MEDIA_MOUNTED, so any other state, such as read-only
        // or removed storage, refuses the request before the playlist is touched.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index is treated like a missing item.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == 1) {
                    // Only ringtones need a phone radio; notification and alarm sounds are allowed
                    // on devices without telephony.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist folder and the type go to SetRingtoneService, which
                    // does the work away from this screen.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts playback of a row. The playlist cursor moves first and the item is read from the
     * adapter; without both an item and a service nothing further happens.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            Intent intent;
            // Handing over this screen's list switches the service to it, so its broadcasts start
            // passing the isPlayingCurrentPlaylist check.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent is addressed to the service's own class and play action and carries
            // the track index.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBarState copy the new
            // now-playing text into the title.
            trackTitleView = null;
            // Without a bound connection the same intent is used to bind, and onServiceConnected
            // later calls updateSeekBarState.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarState();
        }
    }

    /**
     * Gives audio_event: the lowercased screen type plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a sound type into its display name for error toasts; types other than 1, 2 and 4
     * throw, and setAsSound is only called with those three in this class.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the no_track comparisons and the
     * saved state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist carrying
     * this screen's id, source, modes and class name goes into the manager's static slot first,
     * the arrays travel by resource id, and SAVE_AFTER_EXPANDING asks for the result to be saved.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283107_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio283107/playlist_768836_703316_283107";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio283107_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283107_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283107_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283107_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283107_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283107_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now, or once the options menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist field in the list: the adapter is created once with this activity as
     * click and context-menu listener, and later calls just give it the new playlist.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283107));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // The first fully visible row saved by savePlaylistState is scrolled back into view,
            // or row 0 when nothing was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on another
            // list; a service that is playing anything, or paused on this list, is left alone. The
            // flag is cleared either way.
            if (pendingPlaybackStart && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlaybackStart = false;
            }
        }
    }

    /**
     * Preferences win: the stored name, or OFF when none is stored, goes through valueOf, which
     * throws on a name that is not a RepeatMode. The playlist and then the service are consulted
     * only when getSharedPreferences returns null, with OFF last.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default;
     * setShuffleMode writes that key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the scroll position for refreshPlaylistView, together with the playlist's state name
     * and current index: the first fully visible row, with -1 (none fully visible) stored as 0.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only with a service and a playlist whose contents match the service's list; the
     * broadcast receiver and several controls use it to tell this screen's playback from another
     * screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 write-settings access is granted at install, so the check passes
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A null manager counts as telephony. PHONE_TYPE_NONE means no phone radio, which hides
        // the ringtone entry and makes setAsSound refuse ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item known, its action view becomes the progress layout; before
     * onCreateOptionsMenu the request is deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Restores the plain refresh item and drops any deferred start; called when expansion ends and
     * from onStop.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBarState() {
        // The seek bar is looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service, or with another screen's playback, seeking is disabled and the
            // method returns early, leaving the listener and the buttons as they were.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            // Only a prepared track has a duration: the maximum comes from getDuration, and
            // position and total are shown with -1 read as 0:00. An unprepared track just resets
            // the progress to 0.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // progressUpdater is scheduled only while playing; it then reschedules itself
                // every second.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each call, replacing the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, so progress set by broadcasts and progressUpdater does
                    // not feed back into seekTo; the label follows the thumb while dragging.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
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
            // The buttons follow the service's playing flag, and updatePlayPauseButtons again
            // requires this screen's playlist to show pause.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist field to the JSON file: the playlist goes through the manager's static
     * slot and only the filename rides on the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.action.SAVE", null, this, Audio283107_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283107_playlist.json");
        Audio283107_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. The position becomes each entry's item id
        // and the group id selects the action in onContextItemSelected: 6 track info, 1 ringtone,
        // 2 notification, 3 alarm, 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs an item; for a null item the header uses a generic title, but
                // the sound and share entries are still offered.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only with a phone radio, the same rule setAsSound
            // enforces.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio283107_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio283107.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // not read; canWriteSettings decides whether the pending request moves on to the storage
        // step or is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.requestStoragePermissionForSound(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service and plays its current index, or 0
            // without a playlist, even when the service was playing another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    int index;
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whichever list it is playing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next drive the service only when it plays this list; otherwise only
                // the playlist's cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the current mode from preferences, not from a playlist, and
                // switches between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        // The item id is the row position given to the context menu; -1 goes to the base class.
        if (itemId != -1) {
            AudioItem item;
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound entries check write-settings access first: with it the storage step
                    // runs directly, without it the system settings screen is requested and
                    // onActivityResult continues. A disabled entry is consumed with no effect.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionForSound(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String describeTrack = this.describeTrack(item);
                                // An empty description falls back to the listening_to text with
                                // the name DisplayNames gives for accentColor.
                                if (describeTrack.length() == 0) {
                                    describeTrack = this.getString(R.string.listening_to, DisplayNames.getName(this, this.accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", describeTrack);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            // The item is stored and dialog 3 shown; onPrepareDialog starts the
                            // lookup from pendingTrackItem.
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 to 19 act on the cache and player for the row. 11 and 12 download
                // remote non-live items through the connected cache service, or with a DOWNLOAD
                // intent when it is not connected; 11 asks for autoplay, 12 does not.
                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item.uri);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                // 13 cancels a download and needs the connected service; there is no intent
                // fallback.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // 14 and 15 both play the row.
                case 14:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // 16 pauses and 17 stops, and only when the row is the current item of the list
                // the service is playing; other rows are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // 18 resets a row's progress to 0: for the row that is playing it also seeks the
                // player to 0, for other rows it only clears the cache service's stored progress.
                // The rows redraw when anything was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean reset;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // 19 deletes the row's cached copy, through the connected service or with a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                // Unknown groups go straight to the base class and are not marked handled here.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio283107_activity_title);
        // The playback controls come from a ViewStub; when inflation gives nothing the stub is
        // hidden.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The layout must contain the recycler view, since it is used here without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = DisplayNames.getDefaultId(this);
        }
        boolean showingTrackInfo;
        // A saved state restores the dialog fields and flags that onSaveInstanceState wrote under
        // the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending lookup counts as showing track info, even if the info dialog
            // itself was not showing.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            } else {
                showingTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        // Reset on every creation, so a pending start does not survive recreation.
        this.pendingPlaybackStart = false;
        // When the manager is not already loading, the resource arrays decide: an expandable
        // playlist is loaded from the saved JSON, a fixed one is built here at once.
        if (!Audio283107_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio283107_track_types, R.array.Audio283107_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to 86400000 ms (24 hours) old is requested normally; while
                // the info dialog shows or a lookup was pending, 0 is passed instead. For example,
                // a restore with a pending item gives 0.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // The fixed playlist is built synchronously from the four resource arrays with the
                // stored modes, so the list can show at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio283107/playlist_768836_703316_283107";
                final Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio283107_track_files, R.array.Audio283107_track_titles, R.array.Audio283107_track_descriptions, R.array.Audio283107_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();

                this.refreshPlaylistView();
            }
        } else {
            // When a load is already running, only a fresh start recomputes the flags, a restored
            // state keeps the saved ones, and the spinner restarts if the manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio283107_track_types, R.array.Audio283107_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio283107_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies an explicit one.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Dialog 2 is created once and its view kept for onPrepareDialog, which fills it
                // each time. OK and cancel both clear showingTrackInfo, so a later save records
                // the dialog as closed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio283107.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio283107.this.showingTrackInfo = false;
                    }
                }).create();

            // Dialog 3 is the indeterminate wait shown while a lookup runs; cancelling it cancels
            // the task and removes the dialog, and does nothing when no task is running.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio283107.this.trackInfoTask != null) {
                            Audio283107.this.trackInfoTask.cancel(true);
                            Audio283107.this.trackInfoTask = null;
                            Audio283107.this.pendingTrackItem = null;
                            Audio283107.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When visible, the share action is forced into the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
        // starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running lookup is cancelled with interruption and the blink stopped as the activity
        // goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default:
                handled = false;
                break;
            // Repeat items need a playlist; without one they are passed on to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Share text comes from the service when its track is prepared: the now-playing text
            // unless it is the no_track string, plus the uri of a remote current item. Otherwise
            // the playlist's current item is described, and the generic listening_to text is the
            // last resort.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, DisplayNames.getName(this, this.accentColor));
                } else {
                    shareText = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            // Shuffle items are applied here but reported unhandled, so the base class also
            // receives them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The scroll position is saved first so refreshPlaylistView can restore it when the
            // rebuilt list arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
        }
        // A false handled passes the item on to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing saves the scroll position so a later refresh or load scrolls back to it.
        this.savePlaylistState();
        this.resumeFromRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it shows, but only while
        // showingTrackInfo is true; each section's heading, line and text are shown for a
        // non-empty value and set to GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank field.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable so the scroll view has
                        // laid out the description before it scrolls.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio283107.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem each time it is prepared, including
            // when it reappears after recreation; without an item an error runnable is posted
            // instead.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live items fetch stream metadata unless their uri equals lastBadHtml, in which
                // case basic info is shown at once with empty metadata.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final MetadataFetchTask fetchMetadata = new MetadataFetchTask(new Audio283107MetadataListener(this, item));
                        this.trackInfoTask = fetchMetadata;
                        fetchMetadata.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    final TrackInfoListener listener = new Audio283107TrackInfoListener(this, item);
                    // Non-live items read tags: assets through a file descriptor, anything else by
                    // uri through RemoteInfoTask.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTrackInfo = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTrackInfo;
                        try {
                            final String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is the playlist folder joined with the uri, or the
                            // uri alone when the folder is null or empty; for example folder
                            // sounds and uri a.mp3 give sounds/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTrackInfo.execute(this.getAssets().openFd(path));
                        } catch (IOException ex) {
                            // A missing asset drops the lookup and posts the basic info for the
                            // item.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio283107BasicTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Audio283107TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The shuffle submenu checks the entry matching the stored mode.
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int checkedId;
                // The repeat submenu checks the entry for the stored mode, with unknown modes
                // shown as off.
                switch (this.getRepeatMode()) {
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups 1 to 3 set by requestStoragePermissionForSound; a
        // grant applies the sound, with group 3 mapped to type 4, and a denial does nothing.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 4);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 2);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingIndex, 1);
                }
                break;
        }
        // The pending request is cleared after every result, including codes this screen did not
        // send.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen refreshes an expandable playlist by the manager's status:
        // EXPANDED rebuilds from resources, SAVED reloads the JSON with the 24-hour limit, and any
        // other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio283107_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a lookup in progress is saved; onCreate treats its presence as an active info
        // dialog.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind between bindService and the connection
        // callback. BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and clears all three, so each is registered once per start.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283107.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Starting ends by syncing the seek bar; with the service not yet connected it is just
        // disabled, and onServiceConnected repeats the call.
        this.updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out unless the manager is already saving.
        if (this.playlistExpandable && !Audio283107_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // The cache pass is cancelled with interruption; records it has already changed stay
        // changed.
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Unbinding resets both bind flags so the next onStart binds again; audioService keeps its
        // last value until onDestroy.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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
        // The cached views are dropped, so the seek bar and title are looked up again after a
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int foregroundColor) {
        // -1 means no toolbar colour; the control bar then keeps its background. foregroundColor is
        // passed on, where -1 again means use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout; onCreate expects it to contain the controls stub, the
     * recycler view and the ad container.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
