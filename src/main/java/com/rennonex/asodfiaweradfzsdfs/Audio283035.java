/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService, and lets each
 * track be set as a ringtone, notification or alarm sound, shared, downloaded or inspected.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio283035_PlaylistManager to load or expand it. That manager service replies by broadcast and
 * hands the list over through its static current-playlist slot. onStart binds the audio service
 * and registers the receivers for playback, ringtone and playlist broadcasts, and onStop undoes
 * all of that and saves the playlist. Shuffle and repeat modes live in shared preferences and are
 * copied into both the local playlist and the service's playlist whenever they change.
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
 * Is the click listener for the six player controls and the adapter's row-click and context-menu
 * callback. That is why the PlaylistAdapter is built with this activity passed three times. The
 * field playlist is the list the screen shows. audioService is non-null only once the service
 * connection has delivered it.
 */
public class Audio283035 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Category name given to the base activity's analytics hooks; getEventName lowercases it, so
     * the event name becomes "audio_event".
     */
    private static final String ActivityTypeForAnalytics = "Audio";

    /**
     * Shared by every instance because it is static. isParentReachable asks it about the
     * "material" key each time it is called.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean initialized = true;

    /**
     * The same file name goes into the LOAD, EXPAND and SAVE requests to the playlist manager. A
     * list saved in onStop or after a load is therefore the one the next load reads back.
     */
    private static final String playlistFilename = "Audio283035_playlist.json";
    /**
     * These four array resources describe the tracks. They are read together by
     * Playlist.isExpandable, PlaylistExpander.fromResources and the expand request, so all three
     * paths see the same track set.
     */
    private static final int trackArrayId = R.array.Audio283035_track_files;
    private static final int titleArrayId = R.array.Audio283035_track_titles;
    private static final int descriptionArrayId = R.array.Audio283035_track_descriptions;
    private static final int typeArrayId = R.array.Audio283035_track_types;
    /**
     * Assigned to every PlaylistExpander built here, both the synchronous one in onCreate and the
     * one in expandPlaylist, so both produce lists with the same id.
     */
    private static final String playlistId = "Audio283035/playlist_768836_703316_283035";
    /**
     * Passed to switchCache as soon as the cache service connects, so cache state is read from and
     * written to this activity's own data file.
     */
    private static final String cacheDataFilename = "Audio283035_cache.dat";
    /**
     * Names the preferences file that holds the shuffle and repeat modes. The scroll position and
     * current index go instead to getPreferences, a separate per-activity file.
     */
    private static final String preferencesName = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";
    /**
     * The shuffle and repeat modes are stored as enum name() strings, and loadShuffleMode and
     * loadRepeatMode parse them back with valueOf. A stored value must therefore be an exact
     * constant name.
     */
    private static final String playlistModeKey = "PLAYLIST_MODE";
    private static final String repeatModeKey = "REPEAT_MODE";

    protected RecyclerView recyclerView;

    private CacheSession cacheLoader;
    private int toolbarColor;
    private String statusText;

    /**
     * Codes 1 to 3 are both the runtime permission request codes and the selectors for the
     * RingtoneManager sound type in requestPermissionAndSetAs and onRequestPermissionsResult. Code
     * 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int PermissionRequestSetRingtone = 1;
    private static final int PermissionRequestSetNotification = 2;
    private static final int PermissionRequestSetAlarm = 3;
    private static final int PermissionRequestWriteSettings = 50;
    /**
     * Both hold -1 when nothing is waiting. They are filled before a permission dialog or settings
     * screen opens, so the result callbacks know which action and which playlist row to resume.
     * Every path that ends the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean retainingInstance;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady remembers that a spinner was asked for before the menu existed. Both
     * survive recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Cleared in onCreate. When set, the service connection and refreshTrackList start the first
     * track once both a playlist and the service are available, then clear it again.
     */
    private boolean refreshPending;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place. It gates the load and expand requests in onCreate and onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private MenuItem refreshMenuItem;

    /**
     * Only the default; onStart replaces it with the value from PodcastPreferences every time the
     * activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once on first use and then only retargeted, so a rapid second message replaces the
     * first rather than stacking another toast.
     */
    private Toast toast = null;

    /**
     * Defaults in place until applyColorTheme runs at the end of onCreate. themeColor tints the
     * active controls, and iconColor tints the shuffle and repeat indicators when they are off.
     */
    private int themeColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * Views found lazily by the setters and updateSeekBar. onStop nulls seekBar and trackTitleView
     * so they are looked up again after the next start. playTrackAt nulls trackTitleView so
     * updateSeekBar rewrites the title.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static final String formattedTrackInfoTitleKey = "TrackInfoTitle";
    private static final String formattedTrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String formattedTrackInfoArtistKey = "TrackInfoArtist";
    private static final String formattedTrackInfoYearKey = "TrackInfoYear";
    private static final String formattedTrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String formattedTrackInfoDescriptionKey = "TrackInfoDescription";

    private View trackInfoView;
    /**
     * Contents of the track-info dialog, kept as fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry the text and scroll offset across recreation. showingTrackInfo
     * is true only while dialog 2 is meant to be visible.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the row whose info is being fetched. It is saved in the bundle so a
     * recreated activity restarts the lookup when dialog 3 is shown again. trackInfoTask is the
     * running lookup, kept so cancel and onDestroy can stop it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read by code posted from other threads. It is restored from the
     * bundle in onCreate, and isNewErrorHtml compares a stream URL against it.
     */
    volatile String lastErrorHtml;

    private static final String startProgressKey = "StartProgressWhenActionReady";
    private static final String needRefreshActionKey = "NeedRefreshAction";
    private static final String isExpandablePlaylistKey = "PlaylistIsExpandable";
    private static final String playerTypeKey = "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE";

    private static final String statusKey = "StatusText";
    private static final String errorHtmlKey = "LastBad7Html";
    private static final String gettingTrackInfoKey = "GettingTrackInfo";
    private static final String infoScrollYKey = "TrackInfoScrollY";
    private static final String showingTrackInfoKey = "ShowingTrackInfo";
    private static final String currentItemKey = "currentTrack";
    private static final String playerStateKey = "playerState";
    private static final String listIndexKey = "listIndex";

    /**
     * serviceBindRequested stops a second bindService while the first connection is still pending.
     * serviceBound turns true only in onServiceConnected. onStop clears both after unbinding, so
     * the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Created in onCreate and shared by savePlaylistPosition and refreshTrackList, which save and
     * restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * These switches gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected. An entry that is switched off is neither shown nor acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareOptionEnabled = true;
    /**
     * Flipped by the blink runnable on every run, so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Built when the activity object is created, on the main thread. Lookup listeners and error
     * paths post to it so dialog and toast work runs on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    private CacheCleanupTask cacheCleanupTask;

    /**
     * -1 means no display name has been picked yet. onCreate fills in the default id, and the
     * share actions use it to name the app when there is no track text.
     */
    int appIndex = -1;

    // Toggles the current time label to make it blink while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The null check covers runs before setCurrentTimeText has first looked the label up.
            // The visibility follows the old blinkOn before it is flipped, so consecutive runs
            // alternate.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        // Reports the parent as reachable only when the shared ParentChecker accepts this activity
        // with the "material" key. Otherwise the result stays false.
        boolean status = false;
        if (parentChecker.isReachable(this, "material"))
            status = true;
        return status;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // Assumes the service returns a ServiceBinder holding a reference to itself. The
            // service object is read from that reference, and the seek bar is refreshed right away
            // because it stays disabled while audioService is null.
            ServiceBinder binder = (ServiceBinder)serviceBinder;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the screen binds makes the time label blink at
            // once, without waiting for a STATE_CHANGED broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // Reconciles the two playlists. A service with no tracks is handed this screen's list
            // without autoplay. A service already holding a matching list keeps its own instance,
            // which the screen and adapter adopt so the highlighted track and state agree with
            // playback. A service playing an unrelated list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A refresh that finished before the service connected starts from the first track
                // here, and the flag is cleared so refreshTrackList does not start it again.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service, so
            // they show what the user last chose even if the service's list has other modes.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;

            // Once connected, the cache service is switched to this activity's data file before
            // any download, progress or delete call is made through it.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache(cacheDataFilename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Drops the flag and the loader. Context-menu actions that find audioCacheService
            // unusable fall back to starting the cache service with explicit intents.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    private boolean cacheServiceBound;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ActivityTypeForAnalytics;
    }

    /**
     * Static and derived only from the constant, so every call yields "audio_event".
     */
    private static String getEventName() {
        return ActivityTypeForAnalytics.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. With a title it appends whichever of artist, album and
     * year exist, comma-separated in parentheses. For example, title "Intro", artist "Band", album
     * "Live" gives "Intro (Band, Live)". A remote item also gets its uri after a space. An
     * untitled item yields just its uri, and a null item leaves the text empty. The result is
     * always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;

                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                // The parentheses are added only when at least one of the three parts is
                // non-empty. A title alone therefore stays bare instead of gaining "()".
                if (hasArtist || hasAlbum || hasDate) {
                    nowPlaying += " (";

                    // Each branch starts with the first part that exists, so the comma separators
                    // never lead. For example, album and year without an artist give "(album,
                    // year)".
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasDate) {
                            nowPlaying += ", " + date;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasDate) {
                            nowPlaying += ", " + date;
                        }
                    }
                    else if (hasDate) {
                        nowPlaying += date;
                    }

                    nowPlaying += ")";
                }

                // This uri suffix only applies in the titled branch. An untitled item already
                // consists of the uri alone.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                // Without a title, artist, album and year are ignored even if present; only a
                // non-empty uri is used.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * This is the storage-permission half of the set-as-sound flow and runs after write-settings
     * access is confirmed. With storage already granted, the sound is set immediately and the
     * pending values are cleared. Otherwise the permission request is made, with an explanation
     * dialog first when the system recommends one. The grant arrives in
     * onRequestPermissionsResult, which reads pendingItemIndex.
     */
    private void requestPermissionAndSetAs(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which still equals requestCode because
                                        // it was stored at the top of the method and only the
                                        // cancel paths reset it.
                                        ActivityCompat.requestPermissions(Audio283035.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;

                                    // The negative button shares this listener, so any button
                                    // other than OK abandons the request and clears the pending
                                    // values.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio283035.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Codes other than the three sound types set nothing, but the pending values are still
            // cleared below.
            switch (requestCode) {
                case PermissionRequestSetRingtone:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PermissionRequestSetNotification:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PermissionRequestSetAlarm:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
     * Callers pass 0 or 86400000, which is one day. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.action.LOAD", null, this, Audio283035_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a finished lookup, possibly from a background thread, so all dialog work is posted
     * to uiHandler. The progress dialog 3 is removed, the fields are filled and dialog 2 is shown.
     * Artist, album and year are blanked, so onPrepareDialog hides those sections for stream
     * lookups.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public final void run() {
                                   removeDialog(3);

                                   String lineSeparator = System.getProperty("line.separator");

                                   // Compares by reference with StreamMetadata.empty(), which the
                                   // live path in onPrepareDialog passes directly when it skips
                                   // the fetch. In that case only the item's own title appears and
                                   // the stream section stays empty.
                                   if (metadata == null || metadata == StreamMetadata.empty()) {
                                       trackInfoTitle = item.title;
                                       trackInfoShoutcast = "";
                                   }
                                   else {
                                       // A reported song title goes under the item title after two
                                       // line separators. For example, item "Radio" with song
                                       // "Tune" shows "Radio", a blank line, then "Tune".
                                       if (metadata.getSongTitle().length() > 0)
                                           trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                                       else
                                           trackInfoTitle = item.title;

                                       // Any nonzero online value counts as online.
                                       String statusString = ((metadata.online != 0) ? getString(R.string.metadata_status_online) :
                                               getString(R.string.metadata_status_offline));
                                       // Five lines are joined by the platform line separator:
                                       // online status, current and unique listeners, peak,
                                       // maximum and bitrate. Each is formatted from a string
                                       // resource with the metadata's numbers.
                                       trackInfoShoutcast = statusString + lineSeparator +
                                               getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                               getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                               getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                               getString(R.string.metadata_bitrate, metadata.bitrate);
                                   }

                                   trackInfoArtist = "";
                                   trackInfoAlbum = "";
                                   trackInfoYear = "";
                                   trackInfoDescription = item.description;
                                   trackInfoScrollY = 0;

                                   showingTrackInfo = true;

                                   showDialog(2);

                                   isNewErrorHtml(item.uri);
                               }
                           }
            );
        }
    }

    /**
     * Readies dialog 2 for a lookup's result: the finished request is dropped, so that
     * onSaveInstanceState does not store it and restart it after recreation, and the dialog opens
     * scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Sequential mode puts back the shuffle drawable tinted with iconColor. Shuffle mode only
     * retints the current drawable with themeColor. Any other value falls to the default case with
     * the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is set and, for SHUFFLE, reshuffled first. The service's list is then
     * reshuffled only if its order differs from the local one. When the service holds the same
     * instance, adopted at connection, the check sees the same order, so the list is not shuffled
     * twice. The mode is then committed to preferences, and a toast is shown only when a message
     * is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (needShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(playlistModeKey, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Repeat-all uses the plain repeat drawable and repeat-one its own drawable, both tinted
     * themeColor. Off, and any unlisted value, uses the plain drawable tinted with the dimmer
     * iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, then on the local list, then on the indicator and in
     * preferences. Either object may be missing and is then skipped, but the preference is still
     * written. loadRepeatMode therefore returns the new mode even before a service or playlist
     * exists.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(repeatModeKey, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons get the same click listener, so callers must switch on the which argument. Back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when playback is running and the service holds this screen's
     * playlist. For example, when the service is playing a different list the play button stays
     * visible, so pressing it hands over this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null string that differs from lastErrorHtml. A null argument gives
     * false. onPrepareDialog uses this to choose between fetching live metadata and showing the
     * dialog with empty metadata.
     */
    private boolean isNewErrorHtml(String html) {
        boolean ret = false;

        if (html != null) {
            String lastHtml = lastErrorHtml;

            if (!html.equals(lastHtml)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * First stage of the set-as-sound flow when the app may not write system settings. OK opens
     * the system screen for this package with request code 50, and onActivityResult resumes
     * through requestPermissionAndSetAs if access was granted. Cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                Audio283035.this.startActivityForResult(intent, PermissionRequestWriteSettings);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached toast is retargeted and
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A toolbarColor of -1 takes the text color of the theme named by the toolbar_theme attribute.
     * Any other value is used as is. iconColor starts equal to themeColor and is replaced by the
     * theme's secondary color for it when that theme exists. Every control that exists in the
     * layout is then tinted or recolored; missing views are skipped.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else {
            themeColor = toolbarColor;
        }
        iconColor = themeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), themeColor);

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(themeColor);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(themeColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(themeColor);
    }

    /**
     * A toolbarColor of -1 leaves the controls' background unchanged. The text color is still
     * passed to applyColorTheme, where -1 means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        applyColorTheme(toolbarTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283035_activity_title);

        // The player controls are inflated from a stub into the music_controls slot. Passing -1,
        // the platform's no-id value, keeps the ids defined inside the inflated layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);

            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Caches the play and pause buttons for updatePlayPauseButtons and routes all six controls
        // to onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The recycler is used without a null check here and in later methods, so audio_main must
        // contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appIndex starts at -1 on a fresh object, so this normally runs on every create.
        if (appIndex == -1)
            appIndex = DisplayNames.getDefaultId(this);

        boolean pendingItemInfo = false;

        // Restores dialog text, scroll offset, status line and menu flags. A non-null
        // pendingTrackItem means a lookup was running, which also forces a zero-age playlist load
        // below. onPrepareDialog restarts the lookup itself when dialog 3 is shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(showingTrackInfoKey);

            lastErrorHtml = savedInstanceState.getString(errorHtmlKey);

            pendingTrackItem = savedInstanceState.getParcelable(gettingTrackInfoKey);
            if (pendingTrackItem != null)
                pendingItemInfo = true;

            trackInfoTitle = savedInstanceState.getString(formattedTrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(formattedTrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(formattedTrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(formattedTrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(formattedTrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(formattedTrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(infoScrollYKey, 0);

            // The saved status text goes straight back into the title view, so the last message or
            // track title appears before the service connects.
            statusText = savedInstanceState.getString(statusKey);
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(startProgressKey);
            needRefreshAction = savedInstanceState.getBoolean(needRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(isExpandablePlaylistKey);
        }

        refreshPending = false;
        // If the manager is idle, the track arrays decide. An expandable set triggers a load
        // request whose reply arrives by broadcast after onStart registers the receiver. Otherwise
        // the playlist is built here from the resources and shown at once. If the manager is busy,
        // nothing is requested and the running job's broadcast delivers the list.
        if (!Audio283035_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, typeArrayId, trackArrayId);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A track-info dialog that is showing or pending makes the load request use a
                // maximum age of 0. Otherwise the request accepts a list up to 86400000 ms, one
                // day, old.
                requestPlaylistLoad((showingTrackInfo || pendingItemInfo) ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = playlistId;
                // fromResources returns the expander that is configured next. Modes come from
                // preferences so the new list matches the indicators.
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, trackArrayId, titleArrayId, descriptionArrayId, typeArrayId);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();

                refreshTrackList();
            }
        }
        else {
            // After recreation the flags come from the bundle. Only a first create during a
            // running manager job derives them from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, typeArrayId, trackArrayId);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh spinner. If the menu does not exist yet,
            // showRefreshMenuItem only records the request for onCreateOptionsMenu.
            if (Audio283035_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passes -1 so the first tint comes from the toolbar theme. onToolbarSwatchReady may
        // recolor later with a real color.
        applyColorTheme(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running track lookup and stops the blinking. The service reference is
        // dropped because the connection is not used after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        if (blinkController != null) {
            blinkController.stop();
        }

        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the action bar with its icon when sharing is on, and
        // removed entirely when it is off.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. A spinner requested before the
        // menu was built, recorded in startProgressWhenReady, is attached here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshMenuItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the already-filled menu, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while a
        // lookup runs. These are managed dialogs, so the activity re-shows them after recreation
        // and onPrepareDialog then refills or restarts them.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the scroll offset and a
                                // recreated activity does not treat the dialog as showing.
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

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item, so
                        // a late result cannot open dialog 2 and recreation does not restart the
                        // request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the track-info fields. Each of artist, album, year, stream
        // statistics and description shows its heading, rule and text only when the text is
        // non-empty, and hides all three otherwise. A missing title is replaced by the
        // track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout has been
                        // measured; scrolling before that would have no content height to move
                        // through. This only happens when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Runs every time dialog 3 is shown, including the automatic re-show after recreation.
            // Live items go to a metadata fetch or straight to an empty result. Other items get an
            // asset or remote lookup. Each path records trackInfoTask so cancel and onDestroy can
            // stop it.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;

                        MetadataFetchTask.Listener trackInfoListener = new Audio283035MetadataListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(trackInfoListener);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    TrackInfoListener trackInfoListener = new Audio283035TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            // Asset items are opened relative to the playlist folder. For example,
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                            // folder leaves the uri as the path.
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath == null || "".equals(assetPath)) {
                                assetPath = url;
                            }
                            else {
                                assetPath += "/" + url;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor. The catch below then clears the lookup, closes the
                            // progress dialog and shows a toast naming the track.
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);

                            assetTask.execute(fd);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                // Removal is posted rather than done here because this method is
                                // running inside showDialog for the same dialog.
                                uiHandler.post(new Runnable() {
                                                   @Override
                                                   public final void run() {
                                                       removeDialog(3);
                                                       showToast(getString(R.string.unable_to_get_info_for, item.title));
                                                   }
                                               }
                                );
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;

                        remoteTask.execute(item.uri);
                    }
                }
            }
            else if (uiHandler != null) {
                // Dialog 3 shown with no item, for example after recreation with nothing saved,
                // posts the error runnable instead of starting a lookup.
                uiHandler.post(new Audio283035TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored preferences each time the menu opens.
        // Any non-sequential shuffle mode checks the shuffle-on entry, and any unlisted repeat
        // mode checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem item = subMenu.findItem(((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;

        switch (item.getItemId()) {
            // Repeat entries do nothing without a playlist and leave status false, so the base
            // class receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    status = true;
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    status = true;
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    status = true;
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // The shuffle entries never set status, so after applying the mode the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                status = true;
                // Stop is sent as an intent to the service's own stop action. Without a bound
                // service the entry is consumed and nothing happens.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.goto_current_track:
                status = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                status = true;
                // The scroll position is saved before expanding so refreshTrackList can return to
                // it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                status = true;

                String nowPlaying = "";

                // Prefers the service's now-playing text when it has a prepared track, ignoring
                // the no_track placeholder, and appends the uri of a remote current item.
                // Otherwise it formats the playlist's current item, and as a last resort names the
                // app. For example, a prepared remote stream titled "Radio" gives the listening_to
                // text for "Radio" followed by a space and its uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, DisplayNames.getName(this, appIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
        }

        return status || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed player preference applies without recreating the
        // activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action intent with auto-create, so the service is created if
        // needed. The flag stops a second bind while the first connection is pending. onStop
        // clears it after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(playerTypeKey, 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered here and unregistered in onStop, so playback,
        // ringtone and playlist broadcasts are handled only between start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause records the first fully visible row, the playback state and the current
        // index, so the next refreshTrackList scrolls back to the same place.
        savePlaylistPosition();
        retainingInstance = false;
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
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart. EXPANDED status triggers a new expansion.
        // SAVED status loads the file if it is at most one day old. Other statuses do nothing
        // here.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio283035_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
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
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);

        // The item is stored only while a lookup is pending. onCreate treats its presence as a
        // lookup to resume.
        if (pendingTrackItem != null)
            data.putParcelable(gettingTrackInfoKey, pendingTrackItem);
        data.putString(errorHtmlKey, lastErrorHtml);
        data.putBoolean(showingTrackInfoKey, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                data.putInt(infoScrollYKey, trackInfoScrollY);
            }
        }
        data.putString(formattedTrackInfoTitleKey, trackInfoTitle);
        data.putString(formattedTrackInfoAlbumKey, trackInfoAlbum);
        data.putString(formattedTrackInfoArtistKey, trackInfoArtist);
        data.putString(formattedTrackInfoYearKey, trackInfoYear);
        data.putString(formattedTrackInfoShoutcastKey, trackInfoShoutcast);
        data.putString(formattedTrackInfoDescriptionKey, trackInfoDescription);
        data.putBoolean(startProgressKey, startProgressWhenReady);
        data.putBoolean(needRefreshActionKey, needRefreshAction);
        data.putBoolean(isExpandablePlaylistKey, playlistExpandable);
        data.putString(statusKey, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A saved or expanding job in the manager already owns the file, so a save is only started
        // when the manager is not saving or expanding.
        if (playlistExpandable && !Audio283035_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again. The service itself is left
        // to its own lifecycle.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are dropped so the next start looks them up again. progressUpdater
        // stops rescheduling once it sees a null seekBar.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the whole playlist to the service and asks it to start at the playlist's
            // current index, or 0 with no playlist. The PLAYER_TYPE extra is 0, the same value
            // onStart binds with.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null)
                        currentIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra(playerTypeKey, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise they only move the local selection and redraw the rows without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between sequential and shuffle, with a toast that names
                // the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // The indicator cycles off, then one track, then all tracks, then back to off,
                // each with a toast. Any other stored value does nothing.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Needs mounted external storage, a valid row and a playlist. Live streams cannot be set as
     * any sound, and a ringtone needs a phone radio. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and reports back through the
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setItemAsSound(final int itemIndex, final int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // The index check also covers a pending index of -1, which then ends in the
                // could-not-get-item toast.
                final AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

                if (item != null) {
                    if (item.type.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasCellularService() && (type == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent messageIntent = new Intent(this, SetRingtoneService.class);
                        messageIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        messageIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        messageIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(messageIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the storage-permission step only if
        // access is now granted and a request is still pending. Otherwise the pending request is
        // dropped. Every result is passed on to the base class afterwards.
        if (requestCode == PermissionRequestWriteSettings) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestPermissionAndSetAs(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the stored pending index, because the request carries only the code. A denial or
        // empty result sets nothing. The pending values are cleared for every code, including ones
        // handled by the base class.
        switch (requestCode) {
            case PermissionRequestSetRingtone:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PermissionRequestSetNotification:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PermissionRequestSetAlarm:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean status = false;
        // The item id carries the playlist index and the group id selects the action, as added in
        // onCreateItemContextMenu.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    status = true;

                    // Setting a sound takes two grants. On systems that gate it, write-settings
                    // access is asked first. The storage permission is then checked in
                    // requestPermissionAndSetAs, and an accepted grant ends in setItemAsSound.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings())
                            requestPermissionAndSetAs(PermissionRequestSetRingtone, itemIndex);
                        else
                            requestWriteSettingsPermission(PermissionRequestSetRingtone, itemIndex);
                    }
                    break;
                case 2:
                    status = true;

                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings())
                            requestPermissionAndSetAs(PermissionRequestSetNotification, itemIndex);
                        else
                            requestWriteSettingsPermission(PermissionRequestSetNotification, itemIndex);
                    }
                    break;
                case 3:
                    status = true;

                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings())
                            requestPermissionAndSetAs(PermissionRequestSetAlarm, itemIndex);
                        else
                            requestWriteSettingsPermission(PermissionRequestSetAlarm, itemIndex);
                    }
                    break;
                case 4:
                    status = true;

                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String nowPlaying;

                        // Shares the chosen row instead of whatever is playing. Missing playlist
                        // or item produces an error toast and no share sheet.
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);

                            if (currentItem != null) {
                                nowPlaying = formatNowPlaying(currentItem);

                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, DisplayNames.getName(this, appIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    status = true;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            currentItem.type.isLive();

                            // Recording the item before showDialog(3) lets onPrepareDialog start
                            // the lookup, and lets onSaveInstanceState keep it if the activity is
                            // recreated mid-lookup.
                            pendingTrackItem = currentItem;

                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    status = true;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            // Only downloadable, non-live items are fetched. A connected cache
                            // service is called directly with true as the third argument.
                            // Otherwise an explicit DOWNLOAD intent with AUTOPLAY true starts the
                            // service.
                            if (currentItem.isDownloadable() && !currentItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(currentItem.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", currentItem.uri);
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
                    status = true;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            // Same as the entry above but with false in both the third argument
                            // and the AUTOPLAY extra.
                            if (currentItem.isDownloadable() && !currentItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(currentItem.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    status = true;

                    // Cancelling needs a connected cache service; without one the entry is
                    // consumed and nothing changes.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;

                case 14:
                    status = true;

                    // Both 14 and 15 start the chosen row, through the same path as tapping it.
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    status = true;

                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    status = true;

                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service holds this list and the chosen row is
                        // its current index. Pausing any other row does nothing.
                        boolean selected = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));

                        if (selected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    status = true;

                    if (audioService != null && playlist != null) {
                        // Stop has the same rule as pause: only the currently selected row of a
                        // list that matches the service's.
                        boolean selected = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));

                        if (selected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    status = true;

                    if (audioService != null && playlist != null) {
                        boolean selected = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                        boolean itemRemoved = false;

                        // For the current row the service seeks to 0 and the cached progress is
                        // reset. For other rows only the cached progress is reset, which needs a
                        // connected cache service. Rows are redrawn only if something was reset.
                        if (selected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);

                            itemRemoved = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            itemRemoved = true;
                        }

                        if (itemRemoved) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    status = true;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            // Deletion goes through the connected cache service or, without one, a
                            // DELETE intent carrying the item's uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(currentItem.uri);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    status = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            status = super.onContextItemSelected(item);
        }

        return status;
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private boolean canWriteSystemSettings() {
        boolean result = false;

        // Before API 23 there is no separate write-settings grant, so access is treated as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having service. Only a reported phone type of NONE,
        // as on devices without a phone radio, returns false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Also stores the text in statusText, which is what onSaveInstanceState keeps and the
     * stopped-state checks compare against no_track.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * The playlist's current index is always moved. Playback starts only if the adapter returns an
     * item at that index and the service is bound. The play intent doubles as the bind intent when
     * the connection was lost. A bound service refreshes the seek bar at once, otherwise the
     * connection callback does.
     */
    private void playTrackAt(final int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio283035.this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar take the now-playing text from
            // the service again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds a template playlist with the ids and modes and puts it in the manager's static slot.
     * The track arrays go as resource ids, along with the file name and a request to save after
     * expanding. The spinner stays until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283035_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The manager receives this list, built without fromResources, through a static slot. The
        // resource array ids sent below supply the tracks.
        Audio283035_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", trackArrayId);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", titleArrayId);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionArrayId);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeArrayId);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", playlistFilename);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenuItem();
    }

    void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist, so the
            // recycler keeps its state across reloads.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283035);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scrolls to the row saved by savePlaylistPosition, defaulting to 0. These preferences
            // come from getPreferences, which is separate from the shuffle and repeat file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(listIndexKey, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // A pending refresh starts the first track only when the service is stopped, or paused
            // on a different list. A paused service on the same list keeps its place.
            if (refreshPending && playlist != null && audioService != null) {
                final boolean same = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrackAt(0);

                refreshPending = false;
            }
        }
    }

    /**
     * With a readable preferences file the stored name, or OFF by default, is parsed with valueOf,
     * which throws for an unknown name. The fallbacks through the playlist and the service apply
     * only when getSharedPreferences gives null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(repeatModeKey, Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode with SEQUENTIAL as the stored default; the fallbacks run only
     * if no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(playlistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty or not yet laid-out list, is saved as row 0.
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == RecyclerView.NO_POSITION)
                visibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(listIndexKey, visibleItem);

                    if (playlist != null) {
                        // The playback state is stored by name and the current index may be -1.
                        // Both are written only when a playlist exists, and commit writes
                        // synchronously before returning.
                        editor.putString(playerStateKey, playlist.playbackState.name());
                        editor.putInt(currentItemKey, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected if it is in the new list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers in this file pass the playlist field itself, so this compares the
                // service's list with the new one. An equal list skips index recovery and only
                // takes the playback state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some unrelated playlist is left alone. It gets no
                    // setPlaylist call and no startIndex reset.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if the new list's item at it is the item
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by its URL.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !newPlaylist.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new list's own index
                    // unchanged. For example, a playing item found only by its URL at row 4
                    // selects row 4.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's state so the rows show playing or paused
                // correctly. The list is then installed in the service with startIndex reset.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service's playlist matches this screen's, so
            // another list's playback does not change this seek bar, title or buttons.
            if (isCurrentPlaylistPlaying()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra(playerTypeKey, 0);
                    // The STATE extra must be a PlaybackState constant name; valueOf throws for a
                    // missing or unknown name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                    switch (playerState) {
                        // Playing refreshes the seek bar, which also starts the once-per-second
                        // progress updates, and stops any blinking with the label left visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // Preparing resets the bar and time to zero and shows the pause button
                        // before the track is ready, so the controls do not flash back to play.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitleText(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no_track
                            // text, so that placeholder survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                            break;
                    }

                    // Every state change redraws all rows so the row markers follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null, which is the case from
                    // onStop until updateSeekBar looks it up again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. New text arriving while stopped is
                    // blanked unless the title already shows no_track. For example, a stopped
                    // service announcing "Song" while the title reads "Song" sets it to "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }

                    setTrackTitleText(text);
                }
                else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    private void updateSeekBar() {
        // Re-finds the bar on every call and enables it only while the service holds this list.
        // With a prepared track, max becomes the duration, and a reported -1 for position or
        // duration shows "0:00". The self-rescheduling progressUpdater is started only while
        // playing.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags are handled. The service seeks only when it
                                // holds this list, but the time label still follows the thumb.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying())
                                            audioService.seekTo(progress);
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True whenever the service holds a list matching this screen's, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void showRefreshMenuItem() {
        // Without a menu item yet, only the flag is set, and onCreateOptionsMenu attaches the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms while the service is playing. Pausing, stopping, or
            // onStop nulling seekBar ends the chain. A position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void savePlaylistToFile() {
        // The intent carries only the file name. The playlist itself goes through the manager's
        // static slot, so the slot is set before the service starts.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.action.SAVE", null,
                this, Audio283035_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio283035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries use the action as group id and the row index as item id, the encoding
        // onContextItemSelected reads. The info entry needs a non-null item, and the ringtone
        // entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularService())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist, or counts a service with no list.
                boolean audioServicePlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded list comes from the manager's static slot. Stored repeat and shuffle
                // modes replace whatever the file held, so the indicators and list agree.
                Playlist updatedPlaylist = Audio283035_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Writes the loaded list back to the file, with the current modes applied.
                    savePlaylistToFile();

                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the track resources, which ends in
                // PLAYLIST_EXPANDED or an expanding error.
                expandPlaylist();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as a load but without a save here, since the expand request
                // already asked the manager to save. The refresh spinner is hidden even when no
                // list arrived.
                boolean audioServicePlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist updatedPlaylist = Audio283035_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshMenuItem();
            }
            else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283035.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist in the background. Downloaded flags are cleared
     * when caching is off or the file is gone. Queued items are downloaded when auto-download is
     * on. Stale playing or streaming marks become stopped, and the current item's mark is set from
     * the service. The activity field must be assigned before execute, since every step reads
     * through it.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio283035 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean playlistChanged = Boolean.valueOf(false);

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean preload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    // With a different playlist, AudioItem.empty() is used so that no item matches
                    // as current.
                    if (isCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    // With caching disabled, keepCached is false, so every
                                    // downloaded record is cleared regardless of the file. With
                                    // caching on, only records whose file is missing are cleared.
                                    boolean cachedFileExists = (keepCached && activity.audioCacheService != null && (url != null && url.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(url))).exists());

                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        playlistChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued item is downloaded only when auto-download is on, and
                                // only if downloadable and not live. A playing or streaming mark
                                // on any row other than the current one of the service's list is
                                // reset to stopped.
                                if (preload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.audioCacheService.download(item.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The current row's mark is overwritten from the live service state:
                            // streaming or playing while playing, paused while paused. A stopped
                            // service leaves the mark as set above.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service there is no current item, so only the downloaded flags
                    // are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = (keepCached && activity.audioCacheService != null && (url != null && url.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(url))).exists());

                                    if (!cachedFileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistUpdated = (Boolean)result;

            // A cancelled task, or one that changed nothing, does not redraw. Otherwise every row
            // is rebound to show the new cache marks.
            if (!isCancelled() && playlistUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
