/*
 * Shows an audio playlist in a list with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService instead of playing audio itself. The
 * playlist is built straight from bundled resource arrays or, when it is expandable, obtained from
 * Audio283085_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so service callbacks
 * and broadcasts reach the screen only between those two calls. A per-row context menu leads to a
 * track info dialog, sharing, cache actions, and setting a track as ringtone, notification or
 * alarm sound after a chain of write-settings and storage permission checks.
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

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so the adapter created in refreshPlaylistView reports row
 * taps to onItemClick and long-press menus to onCreateItemContextMenu, both of which act on this
 * activity's playlist field.
 */
public class Audio283085
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Private constants.
    static private final int SHARE_MENU_GROUP = 4;
    /**
     * Request code passed to startActivityForResult when the system write-settings screen is
     * opened in requestSettingsPermission; onActivityResult matches on it to resume the pending
     * ringtone, notification or alarm request once the user returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Private classes.

    /**
     * An asynchronous task that synchronizes the cache item states with the
     * playlist and the audio service.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity in which the task was queued.
         */
        Audio283085 activity;

        /**
         * Returns true if any cache item was changed.
         */
        @Override
        final protected Boolean doInBackground(Void... args) {

            // Assigned on every branch below before the return; true tells onPostExecute that at
            // least one cache item's status or downloaded flag was written, so the list rows must
            // be rebound to show it.
            boolean changed;

            // The activity field must be assigned before execute, since doInBackground
            // dereferences it on the worker thread; with no playlist or no bound cache service
            // nothing is reconciled and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {

                // With caching enabled, a downloaded item keeps its flag only while its file is
                // still on disk; with caching disabled deleteStale is false, so every downloaded
                // flag met in either loop below is cleared.
                final boolean deleteStale = CacheSettings.isCacheEnabled();
                // Items left in the QUEUED state start downloading only while automatic
                // downloading is enabled in the cache settings; otherwise they stay queued.
                final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Item states are compared against the service's current item only when the
                    // service holds a matching playlist; otherwise the comparison uses
                    // AudioItem.empty(), and because playlistsAreSame is false every playing or
                    // streaming row below is reset to STOPPED.
                    boolean playlistsAreSame = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistsAreSame)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    changed = false;
                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // walk between items; a partial walk still returns whatever changes were
                    // already written.
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped rather than ending the loop, so later items are
                        // still reconciled.
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean playlistItemIsSameAsCurrent = item.matches(currentItem);

                        if (activity.cacheService.containsItem(uri)) {

                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // For example, with caching enabled and the file of a downloaded URI
                            // deleted from storage, cachedFileExists returns false, the downloaded
                            // flag is cleared and changed becomes true; with the file present the
                            // flag stays.
                            if (cacheItem.downloaded
                                    && !(deleteStale && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // A queued item starts a download without autoplay only if it reports
                            // itself downloadable and its type is not live; the two boolean
                            // arguments here are both false, unlike the context-menu download with
                            // autoplay.
                            if (downloadQueued && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING)
                                    && (!playlistsAreSame || !playlistItemIsSameAsCurrent)) {
                                // A row still marked PLAYING or STREAMING is reset to STOPPED when
                                // the service is on another playlist or on another track of this
                                // one, so rows that are no longer current do not keep a playing
                                // state.
                                activity.cacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets its live state written here: STREAMING
                        // or PLAYING while the service plays, PAUSED while it is paused, and
                        // nothing otherwise. This step runs even when containsItem was false for
                        // the URI.
                        if (playlistsAreSame && playlistItemIsSameAsCurrent) {

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {

                    // Without a bound audio service there is no current track to compare, so only
                    // the downloaded flags are reconciled, by the same rule as in the branch
                    // above, and no play states are touched.
                    changed = false;
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(deleteStale && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }

            } else {
                changed = false;
            }

            // The boxed result is unboxed in onPostExecute; it is never null here, since changed
            // is assigned on every path.
            return new Boolean(changed);
        }

        /**
         * Does nothing.
         */
        @Override
        final protected void onCancelled() {
            ;
        }

        /**
         * If the result is true, updates the list view.
         */
        @Override
        final protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw; otherwise the adapter is told to rebind all rows
            // only when something changed and the list view exists.
            if (isCancelled()) {
                ;
            } else if (result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Private fields.

    /**
     * Static reference to the class's parent-checker, which checks the
     * reachability of the parent activity.
     */
    static private ParentChecker parentChecker = new ParentChecker();

    /**
     * Set by cacheConnection when the cache service connects and cleared again on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service reference obtained by cacheConnection, null until it connects. While it is
     * null CacheUpdateTask does nothing, and the context-menu download and delete actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null, so repeated onStart calls never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop, so a running reconciliation stops when
     * the screen leaves the foreground.
     */
    private CacheUpdateTask cacheTask;

    /**
     * The toolbar swatch color.
     */
    private int toolbarColor;

    /**
     * Name of the shared preferences holding the shuffle and repeat modes.
     */
    private static final String PREFERENCES_NAME = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";

    /**
     * Shared preference key -- PLAYLIST_MODE
     */
    private static final String PREFERENCE_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Shared preference key -- REPEAT_MODE
     */
    private static final String PREFERENCE_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Instance save key -- PlaylistIsExpandable
     */
    private static final String INSTANCE_SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Instance save key -- NeedRefreshAction
     */
    private static final String INSTANCE_SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Instance save key -- StartProgressWhenActionReady
     */
    private static final String INSTANCE_SAVE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";

    /**
     * Instance save key -- StatusText
     */
    private static final String INSTANCE_SAVE_STATUS_TEXT = "StatusText";

    /**
     * Shared preference key -- playerState.
     */
    private static final String PREFERENCE_KEY_PLAYER_STATE = "playerState";

    /**
     * Shared preference key -- currentTrack.
     */
    private static final String PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";

    // Field that indicates whether or not the activity is currently retaining
    // its configuration.
    private boolean retainingConfig;

    /**
     * The theme ID.
     */
    int themeId = -1;

    private static boolean firstRun = true;

    /**
     * Write to external storage permission request code.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING = 1;

    /**
     * Indicates a pending request for a WRITE_EXTERNAL_STORAGE permission
     */
    private int pendingPermissionRequest = -1;
    /**
     * Indicates a pending context-menu track
     */
    private int pendingTrackPosition = -1;
    /**
     * These request codes must stay 2 and 3, with RING at 1, because requestStoragePermissionFor
     * switches on the literals 1, 2 and 3 while onRequestPermissionsResult switches on the named
     * constants; changing one side alone would set the wrong sound type.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Indicates the player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reusable toast for feedback
     */
    private Toast toast = null;
    /**
     * Active color
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * Inactive color
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Boolean indicating whether the activity is bound to AudioService.
     */
    private boolean serviceBound = false;
    /**
     * Boolean indicating whether the activity has requested the service be
     * bound.
     */
    private boolean bindRequested = false;
    /**
     * The audio service
     */
    private AudioService audioService;
    /**
     * Whether the ringtone context menu item is enabled.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Whether the notification sound context menu item is enabled.
     */
    private boolean notificationEnabled = true;
    /**
     * Whether the alarm sound context menu item is enabled.
     */
    private boolean alarmEnabled = true;
    /**
     * Whether the share context menu item is enabled.
     */
    private boolean shareEnabled = true;
    /**
     * Whether the share menu item is enabled.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True if the playlist is expandable.
     */
    private boolean playlistExpandable;
    /**
     * True if a playlist refresh is pending.
     */
    private boolean refreshPending;
    /**
     * True if the progress indicator is pending, false if not.
     */
    private boolean progressPending;
    /**
     * True if a refresh action is needed, false if not.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, if any.
     */
    private MenuItem refreshMenuItem;
    /**
     * Indicates the current playlist
     */
    private Playlist playlist;
    /**
     * The cache helper.
     */
    private CacheSession cacheHelper;
    /**
     * List view
     */
    protected RecyclerView playlistView;

    /**
     * The layout manager for the track list view.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The current orientation (0 to 3), or -1 if unknown.
     */
    private int rotation = -1;

    /**
     * Handler used to post track-info results to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Service connection for playback service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Invoked once the connection between the activity and the service has
         * been made.
         *
         * @param componentName The component name of the service.
         * @param binder The binder, which is used to get at the service.
         */
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {

            // The binder is a ServiceBinder whose serviceReference yields the AudioService;
            // audioService is assigned before anything else because bindSeekBar and the checks
            // below all read it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, title and time views from the newly bound service; the bar
            // stays disabled if the service is playing another playlist.
            bindSeekBar();

            // If the service was already paused when the screen attached, the current-time view
            // starts blinking, just as the receiver does for a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Make sure the service's playlist is the same as our own; if not
            // then replace it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist simply takes ours, with start index 0 and
                // autoplay off, so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopt the service's own Playlist object instead of keeping ours, so the
                        // list and the service share one current index and playback state. This
                        // only happens when matches holds; a different non-empty service playlist
                        // is left alone, so binding never interrupts it.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that asked for playback before the service was available plays the
                // first track now and clears the flag so it happens only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the modes stored in shared preferences, which
            // getShuffleMode and getRepeatMode read before anything else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Invoked when the connection between the activity and service dies.
         *
         * @param componentName The component name of the service.
         */
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Service connection for cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Invoked once the connection between the activity and the service has
         * been made.
         *
         * @param componentName The component name of the service.
         * @param binder The binder, which is used to get at the service.
         */
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Resolves the cache service through the same ServiceBinder pattern, marks it bound,
            // then calls switchCache with this activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio283085_cache.dat");
        }

        /**
         * Invoked when the connection between the activity and service dies.
         *
         * @param componentName The component name of the service.
         */
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Backing field for title blinking.
     */
    private boolean blinkOn = false;
    /**
     * The track blinker.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {

        /**
         * Toggles the visibility of the current-time view.
         */
        public final void run() {

            // Each run flips the current-time view between visible and invisible; BlinkController
            // decides how often run is called. Callers make the view VISIBLE right after stop
            // because the last toggle may have hidden it.
            if (currentTimeView != null) {

                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // blinkOn holds the visibility to apply on the next run, so two consecutive runs
                // return the view to where it started.
                blinkOn = (blinkOn) ? false : true;
            }
        }
    });

    /**
     * Track info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while getting track info.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Returns the "listening to" text for the given item.
     *
     * @param item The audio item.
     */
    private String describeTrack(AudioItem item) {

        // Builds the text placed inside the listening_to resource; it starts empty, so a null item
        // yields that resource with an empty title.
        String title = "";

        if (item != null) {

            title = item.title;

            // A missing or empty title falls back to the URI alone, or to an empty string without
            // a URI, and in that case no artist, album, year or remote URI is appended.
            if (title == null || title.length() <= 0) {

                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }

            } else {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // If we have any of our metadata fields, display them.
                if (haveArtist || haveAlbum || haveYear) {

                    // Metadata goes in parentheses separated by commas in artist, album, year
                    // order, skipping absent fields. For example, title "Intro" with artist "Band"
                    // and year "2001" but no album gives "Intro (Band, 2001)"; with only an album
                    // "Live" it gives "Intro (Live)".
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // For remote items the URI follows after a single space, so the example above
                // becomes "Intro (Band, 2001)", a space, then the item's uri; the space is left
                // out only if the text is still empty.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }

        // The assembled title is substituted into the listening_to format string, which both the
        // share menu item and the share context-menu action use.
        return getString(R.string.listening_to, title);
    }

    /**
     * Called when the user has selected a playlist position.
     *
     * @param position The playlist position (0-based)
     */
    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored; any other value goes to playTrack, which moves the local
        // cursor and, when a service is bound, starts playback on that index.
        if (position >= 0) {

            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Requests a WRITE_EXTERNAL_STORAGE permission as necessary.
     *
     * @param requestCode The permission request code.
     */
    private void requestStoragePermissionFor(final int requestCode, final int position) {

        // The request code and row are stored first because the outcome can arrive much later, in
        // onRequestPermissionsResult, onActivityResult or a dialog callback, which read these
        // fields instead of the arguments; -1 in both means nothing is pending.
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = position;

        // Check whether the user has granted us the permission.
        boolean requestPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

        // With the permission already granted, the sound is set immediately in the else branch;
        // otherwise the user is either shown an explanation first or asked directly by the system.
        if (requestPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // One listener serves both dialog buttons, because showPermissionDialog attaches
                // it to OK and Cancel; it tells them apart by which, and only OK goes on to the
                // system permission request using the stored request code.
                final DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Permission dialog.
                                        ActivityCompat.requestPermissions(
                                                Audio283085.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        };

                // Dismissing the explanation without pressing a button clears the pending request
                // just as Cancel does.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        okListener,
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the RING, NOTIFICATION and ALARM request constants, mapped to
            // the matching RingtoneManager type; any other code sets nothing but still clears the
            // pending state below.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks Audio283085_PlaylistManager to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age for the loaded playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to read the named playlist file with the given maximum age;
        // PlaylistManagerReceiver handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies, the
        // latter by calling expandPlaylist to build the list from resources.
        Intent serviceIntent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.action.LOAD", null,
                this, Audio283085_PlaylistManager.class);
        serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283085_playlist.json");
        serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The track info dialog.
     */
    private View trackInfoView;
    /**
     * The vertical scroll position of the track info dialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose track info is being fetched.
     */
    AudioItem trackInfoItem;
    /**
     * The track info task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * The track's title.
     */
    String trackInfoTitle;
    /**
     * The track's album.
     */
    String trackInfoAlbum;
    /**
     * The track's artist.
     */
    String trackInfoArtist;
    /**
     * The track's date.
     */
    String trackInfoYear;
    /**
     * The track's detailed shoutcast metadata.
     */
    String trackInfoShoutcast;
    /**
     * The track's description.
     */
    String trackInfoDescription;
    /**
     * A stream URI that is not fetched again for track info.
     */
    volatile String lastBadHtml;

    /**
     * Processes the track info.
     *
     * @param info The track info.
     */
    void showTrackInfo(final AudioItem info, final StreamMetadata metadata) {

        // Both fields are cleared on the calling thread before posting, so a cancel from the
        // progress dialog after this point finds no task to cancel and onSaveInstanceState no
        // longer records a fetch in progress.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // UI work is posted to handler, which was created with the activity on its main
            // thread, because the listeners that call this method may finish on another thread.
            handler.post(new Runnable() {
                public final void run() {

                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one, with a fresh cancel listener, for the next fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String newline = System.getProperty("line.separator");

                    // Only real stream metadata adds a song line and a listener block; the
                    // identity check against StreamMetadata.empty() matches what onPrepareDialog
                    // passes when it skips the fetch for a URI equal to lastBadHtml.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // For example, a station titled "Radio" whose stream reports song
                            // "Tune" shows "Radio", a blank line, then "Tune"; an empty song title
                            // leaves just "Radio".
                            trackInfoTitle = info.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = info.title;
                        }

                        // Five lines built from resource formats and joined with the platform line
                        // separator: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = ((metadata.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every dialog shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = info.description;

                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, since onPrepareDialog fills the
                    // views only while showingTrackInfo is true; OK or cancel in the dialog sets
                    // it back to false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(info.uri);
                }
            });
        }
    }

    /**
     * Readies the track info dialog for a finished fetch, as showTrackInfo does: the fetch is no
     * longer in flight, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Updates the shuffle indicator
     *
     * @param shuffleMode The shuffle mode to display
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);

        if (imageButton != null) {

            // SHUFFLE only re-tints the button with the active color and keeps whatever drawable
            // it has; SEQUENTIAL and any other value reset the shuffle drawable and use the
            // inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode
     *
     * @param shuffleMode The shuffle mode.
     * @param message The message to be displayed, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Our playlist takes the new mode and is reshuffled each time SHUFFLE is chosen, even if
        // it was already shuffling.
        if (playlist != null) {

            // Update the current playlist
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;

        // The service's playlist gets the same mode; under SHUFFLE it is reshuffled only when
        // there is no local playlist or hasSameOrder reports a different order, so it is not
        // shuffled a second time when its order already equals our freshly shuffled one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is redrawn even when neither playlist exists, so the button always
        // reflects the mode that is about to be stored.
        updateShuffleIndicator(shuffleMode);

        //Store the shuffleMode in shared preferences
        SharedPreferences settings = this.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, so renaming a
                // ShuffleMode constant makes a previously saved value throw when read.
                editor.putString(PREFERENCE_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null here, so only the indicator taps in onClick show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator
     *
     * @param repeatMode The repeat mode to display
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(
                R.id.indicator_repeat);

        if (imageView != null) {

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode
     *
     * @param repeatMode The repeat mode.
     * @param message The message to be displayed, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service is told first, so the new repeat mode reaches playback even when no local
        // playlist exists yet.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the current playlist, if any
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Indicator and preference are updated in the same way as setShuffleMode, and
        // getRepeatMode later reads the stored name back with valueOf.
        updateRepeatIndicator(repeatMode);

        //Store the repeatMode in shared preferences
        SharedPreferences settings = this.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a permission dialog with the given message.
     *
     * @param message The message to display.
     * @param okListener The listener for the dialog buttons.
     * @param cancelListener The listener for cancellation.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener) {

        // The same OnClickListener is attached to both OK and Cancel, so callers must branch on
        // the which argument; back-key or outside-touch dismissal goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the play / pause button state. If the given service is playing,
     * then set the play button invisible and the pause button visible.
     * Otherwise, do the reverse.
     *
     * @param playing Whether or not to flag the service as playing.
     */
    private void updatePlayPauseButtons(final boolean playing) {

        // The pause button shows only when playing is true and the service holds this playlist.
        // For example, if another screen's playlist is playing, playing is true but
        // isPlayingCurrentPlaylist is false, so the play button stays visible here.
        boolean value = (playing) && isPlayingCurrentPlaylist();

        // If we've been given a playing flag that pertains to this playlist,
        // then set the buttons accordingly.
        if (playButton == null) {
            // Buttons are looked up lazily and cached in the same fields onCreate fills, and the
            // two are always set to opposite visibilities.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (value) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (value) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Return true if the given value is different from the last bad HTML value.
     */
    private boolean isNewHtml(String html) {
        // A null URI counts as not new, so onPrepareDialog shows a live item without a URI
        // straight away with empty metadata.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Returns true if the cached file for the given URI exists.
     */
    private boolean cachedFileExists(String uri) {
        // False whenever the cache service is unbound or the URI is null or empty, which
        // CacheUpdateTask treats the same as a missing file.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Requests permission to modify settings on devices running Marshmallow or
     * greater.
     */
    private void requestSettingsPermission(final int requestCode, final int position) {

        // Stores the pending request exactly like requestStoragePermissionFor; the system
        // write-settings screen reports back through onActivityResult with
        // REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which then continues with the storage permission
        // for the stored code and row.
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = position;

        final DialogInterface.OnClickListener okListener
                = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system open the write-settings screen for this
                        // application rather than the general list.
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent,
                                REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                okListener,
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Shows a toast with the given message.
     *
     * @param message The message.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // A single Toast is created once and reused, so each new message is set on the same
            // toast instead of creating another one.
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
     * Applies the theme color, if any, to our controls.
     *
     * @param themeColor If the theme color is valid, uses it. Otherwise, uses
     * the default.
     */
    private void applyThemeColors(int themeColor) {

        // -1 means no color was supplied; the active color then becomes the contrast color of the
        // toolbar theme, and if that theme attribute does not resolve the previous activeColor
        // stays.
        if (themeColor != -1) {
            activeColor = themeColor;
        } else {
            int attrResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (attrResId != 0) {
                int colorResId = ThemeUtils.getThemeColor(this, attrResId);
                activeColor = ThemeUtils.getContrastColor(colorResId);
            }
        }

        // The inactive color starts equal to the active one and is replaced by getInactiveColor's
        // result only when the toolbar theme attribute resolves; otherwise active and inactive
        // tints are identical.
        inactiveColor = activeColor;
        int attrResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (attrResId != 0) {
            int colorResId = ThemeUtils.getThemeColor(this, attrResId);
            inactiveColor = ThemeUtils.getInactiveColor(colorResId, activeColor);
        }

        // Play, pause, previous, next and the title and time texts use the active color; the
        // shuffle and repeat indicators get the inactive color here and are re-tinted by their own
        // update methods.
        final ImageView playImgView = (ImageView) findViewById(
                R.id.play);
        if (playImgView != null) {
            playImgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImgView = (ImageView) findViewById(
                R.id.pause);
        if (pauseImgView != null) {
            pauseImgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) findViewById(
                R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        final TextView currentTimeTextView = (TextView) findViewById(
                R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        final ImageView prevImgView = (ImageView) findViewById(
                R.id.prev);
        if (prevImgView != null) {
            prevImgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImgView = (ImageView) findViewById(
                R.id.next);
        if (nextImgView != null) {
            nextImgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorShuffle = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorRepeat = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView) findViewById(
                R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the track as the ringtone, notification sound, or alarm sound.
     *
     * @param position The position of the item in the playlist.
     * @param soundType RingtoneManager.TYPE_RINGTONE to set the audio as the
     * ringtone; RingtoneManager.TYPE_NOTIFICATION to set the audio as the
     * notification sound; or RingtoneManager.TYPE_ALARM to set the audio as the
     * alarm.
     */
    private void setTrackAsSound(int position, int soundType) {

        // Checks run in this order: external storage mounted, a playlist, a valid row, not a live
        // stream, and, for ringtones only, a phone radio; each failure shows its own long toast
        // and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();

                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();

                    } else {

                        // The work is handed to SetRingtoneService, which receives the item, the
                        // playlist's folder and the sound type; its RINGTONE_SET and ERROR
                        // broadcasts go to SetRingtoneReceiver.
                        final Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The total-time view.
     */
    private TextView totalTimeView;

    /**
     * Sets the total time text.
     *
     * @param time The time text to display.
     */
    private void setTotalTimeText(String time) {
        // The total-time view is looked up once and cached; if the layout lacks it, the text is
        // silently dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the track at the given position.
     */
    private void playTrack(int position) {

        // The local cursor moves first, even when no service is bound and nothing ends up playing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter, so playlistView must already have been set in onCreate;
        // a null adapter, a null item or an unbound service means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // The service is handed this playlist with start index 0 and autoplay off, and the
            // explicit TRACK_INDEX extra on the play intent chooses the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio283085.this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);

            // startService delivers the play action even while the binding below is still pending.
            startService(intent);

            // Dropping the cached title view makes bindSeekBar look it up again and write the
            // service's now-playing text, which it does only when this field is null.
            trackTitleView = null;

            // If not yet bound, binding is requested with the same intent and bindRequested is set
            // so onStart does not bind a second time; once bound, the seek bar is refreshed
            // directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * The current-time view.
     */
    private TextView currentTimeView;

    /**
     * Sets the current time text.
     *
     * @param time The time text to display.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns the event name for Analytics events.
     *
     * @return The event name.
     */
    static private String getEventName() {
        // Returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Returns the name of the requested sound type -- ringtone, notification
     * sound, or alarm sound.
     *
     * @param soundType RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
     */
    private String getSoundTypeName(int soundType) {

        String name = null;

        // Only the three RingtoneManager types are accepted and anything else throws
        // IllegalArgumentException; setTrackAsSound, the only caller, is always passed one of
        // these three.
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * The track-title view.
     */
    private TextView trackTitleView;

    /**
     * Private backing for the status-text field.
     */
    private String statusText;

    /**
     * Sets the track title.
     *
     * @param title The title to display.
     */
    private void setTrackTitle(String title) {
        // statusText is written even when no title view exists; onSaveInstanceState saves it, and
        // the receiver compares it against the no_track text before blanking titles.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns true if the audio service holds this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service is unbound or there is no playlist; otherwise the result of
        // Playlist.matches against the service's playlist.
        return (audioService != null && playlist != null)
                ? playlist.matches(audioService.getPlaylist()) : false;
    }

    /**
     * Returns true if we can write settings.
     *
     * @return True if the app can write settings, false if not.
     */
    private boolean canWriteSettings() {
        // Before Android M no special permission is needed, so this returns true; from M on,
        // Settings.System.canWrite decides.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Return true if the device has telephony service, false if not.
     */
    private boolean hasPhoneService() {

        // Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a
        // missing manager still allows the ringtone option.
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }

        return hasPhoneService;
    }

    /**
     * Shows the refresh icon.
     */
    private void showRefreshIcon() {

        // If the menu has not been built yet, the request is remembered in progressPending and
        // onCreateOptionsMenu replays it once the refresh item exists; onSaveInstanceState also
        // keeps the flag across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hides the refresh icon.
     */
    void hideRefreshIcon() {

        // Clears progressPending even without a menu item, cancelling a spinner that was still
        // waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * The currently-bound seek bar.
     */
    private SeekBar seekBar;

    /**
     * The progress updater used with the seekbar. It updates the seek bar and
     * the current-position field, then re-posts itself to be called again in
     * 1000 milliseconds while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            // Runs on the UI thread through View.postDelayed and reschedules itself every 1000 ms
            // only while the service reports playing, so pausing or stopping ends the loop at the
            // next run. A position of -1 shows 0:00.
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

    /**
     * Sets up the seek bar control. The maximum should be the current play
     * duration.
     *
     * If we're not playing the current playlist, disables the seekbar control
     * and returns.
     */
    private void bindSeekBar() {

        // The seek bar is looked up anew on each call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Disabled while unbound or while the service plays a different playlist, so the user
            // cannot seek another screen's track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(false);

            } else {

                seekBar.setEnabled(true);

                // Before preparation only the progress is reset to 0; the range, times, title and
                // updater are set up only once isPrepared is true.
                if (audioService.isPrepared()) {

                    // The bar's range is the track duration, so progress values are in the same
                    // units that getPosition returns and seekTo takes.
                    int maximum = audioService.getDuration();
                    seekBar.setMax(maximum);

                    // Display the track name if the title view isn't bound.
                    if (trackTitleView == null) {
                        // Written only after playTrack or onStop dropped the cached title view, so
                        // a title already set by a broadcast is not overwritten on every bind.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Display the current position in the seekbar and in the
                    // current-time view.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the duration in the total-time view.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(
                                TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second updater while playing; when paused, the bar just
                    // shows the current position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still plays this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(
                                    TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's playing state once the bar is
                // bound.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks Audio283085_PlaylistManager to save the current playlist.
     */
    private void savePlaylist() {

        // The playlist object is handed to the manager through its static setCurrentPlaylist
        // before the SAVE intent is started, since the intent carries only the file name.
        Intent serviceIntent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.action.SAVE", null,
                this, Audio283085_PlaylistManager.class);
        serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283085_playlist.json");
        Audio283085_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * A receiver for the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist matches this screen's, so
            // another screen's playback never changes these controls.
            if (isPlayingCurrentPlaylist()) {

                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {

                    final String stateString = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                            0);
                    // The STATE extra must name a PlaybackState constant exactly; Enum.valueOf
                    // throws on a null or unknown name.
                    final AudioService.PlaybackState state
                            = AudioService.PlaybackState.valueOf(
                            stateString);

                    switch (state) {
                        // A new track is loading: show its title, switch to the pause button, stop
                        // blinking with the time made visible, and reset the bar and time to the
                        // start.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;

                        // Paused keeps the position shown and makes the current time blink until
                        // another state stops the blinker.
                        case Paused:

                            updatePlayPauseButtons(false);

                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }

                            break;

                        // Stopped resets the bar, time, buttons and blinker like Preparing, and
                        // blanks the title unless it already shows the no_track text.
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Clear the track title.
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Playing rebinds the seek bar, which sets its range, position and the
                        // once-per-second updater, then shows the pause button.
                        case Playing:

                            bindSeekBar();

                            updatePlayPauseButtons(true);

                            if (titleBlinker != null) {
                                if (currentTimeView != null) {
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are rebound after each state change so their per-track display follows
                    // the service; playlistView must exist, as set in onCreate.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {

                    // POSITION_CHANGED moves the bar and time to the SEEK_POSITION extra, 0 if
                    // absent, and only when a seek bar is bound.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    }

                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");

                    // An empty now-playing text shows no_track; a non-empty one is blanked while
                    // the service is stopped unless the title currently reads no_track. For
                    // example, stopped with title "Song" gives an empty title, and stopped with
                    // title no_track shows the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {

                        // Don't display the track's name if we're stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {

                    // Service errors replace the track title; a missing message leaves the title
                    // unchanged.
                    String error = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * A receiver for the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A receiver for the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an
         * Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * A receiver for the Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an
         * Intent broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before playlist is replaced, so it asks whether the service had no
                // playlist or was playing the old one; only then is the service switched to the
                // loaded list.
                boolean playlistIsServicePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                // Modes from shared preferences override whatever the loaded file held, so the
                // user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio283085_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // restorePlaylistInto runs before the list is redrawn, since it moves the
                    // current index to the service's playing track and copies its playback state.
                    restorePlaylistInto(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the preference modes and restored index,
                    // is saved back through the manager.
                    savePlaylist();

                    if (playlistIsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Rebinding the bar enables it if the service and screen now share a playlist;
                    // a paused service also restarts the blinking time.
                    bindSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // If we couldn't load the playlist, tell the manager to expand
                // it from built-in resources.
                expandPlaylist();

            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same hand-over as the loaded case, but without a save here, since the EXPAND
                // request itself carries SAVE_AFTER_EXPANDING.
                boolean playlistIsServicePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio283085_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistInto(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner shown by expandPlaylist stops whether or not an expanded
                // playlist was available.
                hideRefreshIcon();

            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                String error = intent.getStringExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (error != null) {

                    // STATUS must name a PlaylistStatus constant, or valueOf throws; only an
                    // expansion error changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * If the audio service is playing something, make sure the current
         * playlist is the same.
         */
        private void restorePlaylistInto(Playlist playlist) {

            if (audioService != null) {
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        Playlist.prepare();
                        // The field and the parameter are the same object here, because both
                        // receiver branches assign the field just before calling. When the
                        // service's playlist matches, the current index is left as it is.
                        // Otherwise the service's playlist must pass matches or nothing is handed
                        // over.
                        if (servicePlaylist.isEqualTo(Audio283085.this.playlist)) {
                            ;
                        } else {
                            if (!servicePlaylist.matches(playlist)) {
                                return;
                            }
                            // Example: the service is on index 3 but the reloaded list has a
                            // different track at 3; the service's current item is then searched
                            // for, first as an item and then by URI, and a miss (-1) leaves the
                            // playlist's current index unchanged.
                            int currentIndex = servicePlaylist.getCurrentIndex();
                            // The service's index is trusted only when the new playlist's item there
                            // is the item the service is actually playing. Otherwise the item is
                            // looked up in the new playlist, first by item and then by URI, and -1
                            // means it was not found.
                            if (currentIndex == -1 || playlist.isValidIndex(currentIndex) == false || playlist.getItem(currentIndex).matches(audioService.getCurrentItem()) == false) {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (currentItem != null) {
                                    currentIndex = playlist.indexOf(currentItem);
                                    if (currentIndex == -1) {
                                        currentIndex = playlist.indexOf(currentItem.uri);
                                    }
                                } else {
                                    currentIndex = -1;
                                }
                            }
                            if (playlist.isValidIndex(currentIndex)) {
                                playlist.setCurrentIndex(currentIndex);
                            }
                        }
                        // The service's state is copied into the playlist, so savePlaylistState
                        // stores the real playback state next to the current index.
                        playlist.playbackState = audioService.getState();
                    }
                    // Reached whenever the service has no playlist, or its playlist matches or
                    // passes matches. startIndex is reset to 0 on every hand-over, as elsewhere
                    // in this class.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }
        }
    }

    /**
     * Creates a client intent via which the playlist will be expanded from
     * built-in resources.
     */
    private void expandPlaylist() {

        // Before the EXPAND intent is sent, a playlist built by the expander with this id, the
        // stored modes and this class name becomes the manager's current playlist; the intent then
        // names the resource arrays for files, titles, descriptions and types.
        Intent serviceIntent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio283085_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283085/playlist_768836_703316_283085";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio283085_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283085_track_files);
        serviceIntent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283085_track_titles);
        serviceIntent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283085_track_descriptions);
        serviceIntent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283085_track_types);
        serviceIntent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283085_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to save the result under the same file name that
        // loadPlaylist reads.
        serviceIntent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
        // hideRefreshIcon, or until onStop.
        showRefreshIcon();
    }

    /**
     * Refreshes the playlist view.
     */
    void refreshPlaylistView() {

        if (playlistView != null) {

            // The adapter is created once with this activity as context and both listeners; later
            // calls only swap its playlist, keeping the same adapter instance.
            if (playlistView.getAdapter() == null) {

                playlistView.setAdapter(
                        new PlaylistAdapter(this,
                                this, this, playlist,
                                R.layout.audio_list_row_audio283085)
                );

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the first fully visible row stored by savePlaylistState, or to 0 when
                // nothing was stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays the first track only if the service is stopped, or paused on
            // a different playlist; the flag is cleared in either case once a playlist and service
            // exist.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsSame = playlist.matches(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Returns the playlist's current repeat mode, from shared preferences if
     * available, otherwise from the current playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Shared preferences take priority and default to OFF when nothing is stored; the
        // playlist, service and OFF fallbacks below apply only if settings came back null.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = this.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeString = settings.
                    getString(PREFERENCE_KEY_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text no longer names a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                    repeatModeString);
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
     * Returns the playlist's current shuffle mode, from shared preferences if
     * available, otherwise from the current playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the last
        // fallback.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = this.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            String playlistModeString = settings.
                    getString(PREFERENCE_KEY_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    playlistModeString);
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
     * Saves the playlist's current location in shared preferences.
     */
    private void savePlaylistState() {

        // Save the playlist state
        if (layoutManager != null) {

            // Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
            // returns -1 because no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state and current index are stored only when a playlist exists;
                    // the list position is stored regardless.
                    if (playlist != null) {
                        editor.putString(PREFERENCE_KEY_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREFERENCE_KEY_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Public methods.
    public void onClick(View view) {

        if (view != null) {

            final int id = view.getId();

            // Play hands the service this playlist and starts playback from the playlist's current
            // index, or 0 without a playlist; nothing happens until the service is bound.
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio283085.this, audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                            (playlist != null)
                                    ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                // Pause and stop send the service's own actions and do nothing while it is
                // unbound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio283085.this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio283085.this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {

                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves back and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent
                            = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent
                            = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Moves the local cursor forward with AdvanceReason.MANUAL and redraws the
                    // rows, again without starting playback.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE based on the mode stored in shared
                // preferences, not on the playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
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
     * Populates the context menu for the playlist item at the given position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each menu item's id is the row position and its group is the action, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. Nothing is added for an invalid position.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem selectedItem = playlist.getItem(position);

                if (selectedItem != null) {
                    // The track info entry is offered only for a non-null item; the sound and
                    // share entries depend only on their enabled flags.
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is hidden on devices without a phone radio, matching the
                // check in setTrackAsSound.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called when the activity's menu is preparing to be displayed.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The shuffle and repeat radio items are checked to match the modes stored in shared
        // preferences each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                MenuItem subMenuItem = subMenu.findItem((playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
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

        // refreshMenuItem is kept only when a refresh action is needed; a spinner requested
        // earlier through showRefreshIcon is attached now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Creates the track-info dialog and the progress dialog shown while the
     * track info is being fetched.
     */
    protected Dialog onCreateDialog(int dialogId) {

        // Dialogs made here are kept by id and reused by showDialog until removeDialog, while
        // onPrepareDialog refreshes their contents before each show.
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:

                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so onPrepareDialog leaves the views
                // alone until showTrackInfo sets the flag again.
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {

                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and clears its item, so
                // onSaveInstanceState no longer saves a fetch in progress.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Handles a context-menu selection.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean didSomething = true;

        // The item id carries the playlist row, as set in onCreateItemContextMenu, and the group
        // id selects the action.
        int position = menuItem.getItemId();
        if (position != -1) {

            switch (menuItem.getGroupId()) {
                // Shares the row's describeTrack text as plain text; if that text were empty, the
                // listening_to text with the display name for themeId is used instead.
                case SHARE_MENU_GROUP: {
                    // Share
                    if (!shareEnabled) {
                        break;
                    }
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = describeTrack(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        DisplayNames.getName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // for that dialog starts the fetch whose result fills the info dialog.
                case 6: {

                    // Track info.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLive();
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                // Pause (16), stop (17) and restart (18) act on the service only when it plays
                // this playlist and the row is the current track, each first resetting start index
                // to 0 and turning autoplay off.
                case 16:
                    // If the current track is this playlist, and is playable,
                    // it may be paused.
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean shouldPause = isSamePlaylist && playlist.isCurrentIndex(position);
                        if (shouldPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio283085.this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // If the current track is this playlist, and is playable,
                    // it may be stopped.
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean shouldStop = isSamePlaylist && playlist.isCurrentIndex(position);
                        if (shouldStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio283085.this, audioService.getClass()));
                        }
                    }
                    break;

                // Restart seeks the playing track to 0; for any other row with a bound cache
                // service it only resets that URI's saved progress to 0. Either way the rows are
                // redrawn.
                case 18: {
                    // Play from start. If this item is the playing item, start
                    // from the beginning.
                    boolean shouldPlayFromStart = false;
                    boolean shouldMarkUndownloaded = false;
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        shouldPlayFromStart = isSamePlaylist && playlist.isCurrentIndex(position);
                        if (shouldPlayFromStart) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            shouldMarkUndownloaded = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(position);
                            cacheService.setItemProgress(uri, 0);
                            shouldMarkUndownloaded = true;
                        }
                    }

                    if (shouldMarkUndownloaded) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                // Each sound option checks write-settings access first: with it, the storage
                // permission step follows; without it, the user is sent to the system settings
                // screen, and onActivityResult resumes the storage step.
                case 1:
                    if (!ringtoneEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING,
                                position);
                    } else {
                        requestSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING,
                                position);
                    }
                    break;

                case 2:
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                position);
                    } else {
                        requestSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
                                position);
                    }
                    break;

                case 3:
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                position);
                    } else {
                        requestSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
                                position);
                    }
                    break;

                // Downloads with autoplay only for downloadable, non-live items; without a bound
                // cache service the same request goes to AudioCacheService as a DOWNLOAD intent
                // with the URI and AUTOPLAY extras.
                case 11: {
                    // Download audio, play when ready.
                    boolean beganDownload = false;
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            boolean doDownload = true;
                            // Ensure that the item may be cached and is not a
                            // live stream.
                            if (pendingItem.isDownloadable()) {
                                if (pendingItem.type.isLive()) {
                                    doDownload = false;
                                }
                            } else {
                                doDownload = false;
                            }
                            if (doDownload) {
                                if (cacheService != null) {
                                    cacheService.download(pendingItem.uri,
                                            false, true);
                                } else {
                                    final Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", pendingItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                beganDownload = true;
                            }
                        }
                    }
                    if (beganDownload) {
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                // Same checks as case 11, but AUTOPLAY is false, so the file is only stored.
                case 12: {
                    // Download audio, don't play.
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            boolean doDownload = true;
                            // Ensure that the item may be cached and is not a
                            // live stream.
                            if (pendingItem.isDownloadable()) {
                                if (pendingItem.type.isLive()) {
                                    doDownload = false;
                                }
                            } else {
                                doDownload = false;
                            }
                            if (doDownload) {
                                if (cacheService != null) {
                                    cacheService.download(pendingItem.uri,
                                            false, false);
                                } else {
                                    final Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", pendingItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

                // Cancelling needs a bound cache service; there is no intent fallback for it.
                case 13:
                    // Cancel the download.
                    if (playlist != null && cacheService != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            cacheService.cancelDownload(pendingItem.uri);
                        }
                    }
                    break;

                // Deletes the cached file for the row, through the bound service or, while
                // unbound, a DELETE intent to AudioCacheService.
                case 19: {
                    // Delete from the cache.
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(pendingItem.uri);
                            } else {
                                final Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", pendingItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Both 14 and 15 play the row through playTrack.
                case 14:
                    // Go to the track.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Play this item.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Unknown groups, and a position of -1, go to the superclass, whose return value
                // is passed on.
                default:
                    didSomething = super.onContextItemSelected(menuItem);
                    break;
            }

        } else {
            didSomething = super.onContextItemSelected(menuItem);
        }

        return didSomething;
    }

    /**
     * Returns the name of this activity for analytics.
     *
     * @return The name of this activity for analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283085_activity_title);
    }

    /**
     * Returns a string indicating the activity's type for analytics.
     *
     * @return A string by which to identify the activity for analytics.
     */
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns false: this activity does not handle the custom window color.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the array of parent class names.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Indicates whether or not the derived class is a detail activity.
     *
     * @return True if the derived class is a detail activity, false if not.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if the parent activity is reachable.
     */
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this activity shares it.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Indicates whether or not to include a custom toolbar.
     *
     * @return True to enable the custom toolbar; false, if not.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reacts to an activity result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings result is handled: if access was granted and a request is
        // pending, the storage permission step runs with the stored code and row; if not granted,
        // the pending request is dropped. The superclass sees every result.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                        requestStoragePermissionFor(
                                pendingPermissionRequest, pendingTrackPosition);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Respond to the user pressing the Back button.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user selects an item in the options menu.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean didSomething = true;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio283085.this, audioService.getClass()));
                }
                break;

            case R.id.share: {
                String text = "";

                // Share text prefers the service's now-playing text when it is prepared, ignoring
                // the no_track placeholder, and appends the URI for remote items. Without a
                // prepared service it describes the playlist's current item. For example,
                // now-playing "Song" on a remote item gives listening_to with "Song", a space,
                // then the URI.
                if (audioService != null && audioService.isPrepared()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0
                            && !playingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // If nothing produced text, it falls back to the listening_to text with the
                // display name for themeId.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            DisplayNames.getName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;
            }

            case R.id.refresh:
                // The list position is saved before re-expanding, so refreshPlaylistView scrolls
                // back to it when the new playlist arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat choices from the menu apply only when a playlist exists; otherwise the
            // selection goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                didSomething = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                didSomething = false;
                break;

            default:
                didSomething = false;
                break;
        }

        // Unhandled items, and those reporting false, fall through to the superclass.
        return didSomething || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Fills in the track-info dialog, or starts the track-info task.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        // The superclass runs first, then the id selects between filling the info dialog and
        // starting a fetch for the progress dialog.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {

                // The dialog is filled only while showingTrackInfo is true; each optional
                // section's heading, divider and text are shown together when its text is
                // non-empty and set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored through a runnable posted to the
                            // scroll view rather than applied immediately, and only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            break;

            case DIALOG_GETTING_TRACK_INFO: {

                // Chooses a fetch by item kind and stores the task in trackInfoTask, so the
                // progress dialog's cancel listener and onDestroy can cancel it.
                AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLive()) {

                        // A live stream whose URI equals lastBadHtml is not fetched again; it is
                        // shown at once with empty metadata, as is a live item with a null URI.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask.Listener listener = new Audio283085MetadataListener(this,
                                    item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                    } else {

                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio283085TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3"; an empty folder leaves "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + '/' + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                task.execute(afd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened the fetch is abandoned, and a
                                // runnable posted to handler shows basic track info for the item
                                // instead.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio283085BasicTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are fetched from their URI by
                            // RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item recorded, an error runnable is posted instead of starting any
                    // fetch.
                    if (handler != null) {
                        handler.post(new Audio283085TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Called when a permission-result arrives.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Empty result arrays mean the request was cancelled, so only a grant in the first slot
        // sets the sound, using the row saved in pendingTrackPosition; the pending fields are
        // cleared afterwards in every case, including unknown codes.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RING: {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on restart: a manager status of EXPANDED expands
        // again from resources, SAVED reloads the file accepting up to 86,400,000 ms, which is 24
        // hours; any other status leaves the list alone.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio283085_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Override onRestoreInstanceState.
     */
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Called when the activity is resumed.
     */
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list state and clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can restore it after
        // recreation.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Sets the retaining flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {

        // retainingConfig stays true from here until the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and playlist state.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved as its item, and onCreate reads it back to know a
        // fetch was under way; every key written here must match the one read there, including
        // "LastBad7Html".
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows; otherwise the key
        // is not written and onCreate restores 0.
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

        outState.putBoolean(Audio283085.INSTANCE_SAVE_START_PROGRESS_WHEN_ACTION_READY,
                progressPending);
        outState.putBoolean(Audio283085.INSTANCE_SAVE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(Audio283085.INSTANCE_SAVE_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);

        outState.putString(Audio283085.INSTANCE_SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Bind the AudioService and register the receivers.
     */
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            // The filter lists the five actions AudioServiceReceiver handles, with the default
            // category.
            IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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

        // Register the SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar is set up here as well, so it reflects a service still bound from earlier,
        // while a new binding redoes it in onServiceConnected.
        bindSeekBar();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the
     * receivers.
     */
    protected void onStop() {

        super.onStop();

        // If the playlist is savable, save it now.
        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding, so no second SAVE is sent while one is under way.
            if (!Audio283085_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the AudioServiceReceiver.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneReceiver.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the PlaylistManagerReceiver.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so bindSeekBar and setTrackTitle look them up afresh after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * Cancels any track-info task and releases the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An unfinished track info fetch is cancelled, and the item and service references are
        // dropped; the blinker is stopped so it no longer toggles the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the controls keep their background, but the text colors are still
        // applied from textColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The creation callback is a convenient place to set up the toolbar
     * interface and activity colors.
     *
     * @param inState The instance state.
     */
    public void onCreate(Bundle inState) {

        super.onCreate(inState);

        setToolbarTitle(R.string.Audio283085_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is replaced by the music_controls layout; with NO_ID the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflaterView = stub.inflate();
            if (inflaterView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other controls are
        // only wired to onClick.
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

        View view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Add listeners to the indicator components.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // playlistView must be found in the layout; it is dereferenced immediately and later by
        // playTrack, the receivers and the context-menu actions.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // themeId chooses the display name used in share text when no track can be described.
        if (themeId == -1) {
            themeId = DisplayNames.getDefaultId(this);
        }

        boolean wasShowingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; a saved status text is put back in the title
        // view immediately.
        if (inState != null) {

            showingTrackInfo = inState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = inState.getString("LastBad7Html");
            trackInfoItem = inState.getParcelable("GettingTrackInfo");
            // True if a fetch was in progress or the info dialog was open, either of which makes
            // the playlist load below pass a maximum age of 0.
            wasShowingTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString(Audio283085.INSTANCE_SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = inState.getBoolean(
                    Audio283085.INSTANCE_SAVE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = inState.getBoolean(
                    Audio283085.INSTANCE_SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = inState.getBoolean(
                    Audio283085.INSTANCE_SAVE_PLAYLIST_IS_EXPANDABLE);

        }

        // Unless the playlist manager is busy, load the playlist or build it
        // from the bundled resources.
        refreshPending = false;

        // When the manager is idle, a non-expandable playlist is built directly from the resource
        // arrays and shown at once, while an expandable one is requested from the saved file; when
        // the manager is busy, nothing is requested here and a fresh start only recomputes
        // expandability.
        if (!Audio283085_PlaylistManager.isLoadingOrExpanding(this)) {

            // isExpandable inspects the track types and files arrays; the result also decides
            // saving in onStop and reloading in onRestart.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283085_track_types,
                    R.array.Audio283085_track_files);
            if (!playlistExpandable) {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio283085/playlist_768836_703316_283085";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio283085_track_files,
                        R.array.Audio283085_track_titles,
                        R.array.Audio283085_track_descriptions,
                        R.array.Audio283085_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            } else {

                // needRefreshAction keeps the refresh menu item for expandable playlists; a saved
                // playlist up to 86,400,000 ms (24 hours) old is accepted unless track info was
                // showing, in which case 0 is passed.
                needRefreshAction = true;

                // Accept a playlist up to a day old unless the track info was
                // showing.
                loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
            }

        } else {

            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283085_track_types,
                        R.array.Audio283085_track_files);
                // Only on a fresh start; after recreation the restored flags are kept as they
                // were.
                needRefreshAction = playlistExpandable;
            }

            // If we're expanding the playlist, show the refresh icon.
            if (Audio283085_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the content layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are attached to the content ad layout; onRestart calls AdManager.refresh for
        // expandable playlists.
        AdManager.attach(this, adLayout);

        // Determine the current orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // rotation holds Display.getRotation, 0 to 3, and stays -1 if no display is returned.
            rotation = display.getRotation();
        }

        // Set up color.
        applyThemeColors(-1);
    }
}
