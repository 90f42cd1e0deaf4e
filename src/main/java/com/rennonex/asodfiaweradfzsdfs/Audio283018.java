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

/**
 * Serves as its own click listener for the player buttons and as the PlaylistAdapter's row-click
 * and context-menu listener; refreshPlaylistView passes this activity in all three roles when it
 * builds the adapter.
 */
public class Audio283018
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids: onCreateItemContextMenu adds each action under one of these groups
     * with the row position as the item id, and onContextItemSelected switches on the group. The
     * three sound-type ids also serve as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for; the values must stay
     * distinct from one another.
     */
    private static final int MENU_CONTEXT_SET_RINGTONE = 1;
    private static final int MENU_CONTEXT_SET_ALARM = 3;
    private static final int MENU_CONTEXT_SET_NOTIFICATION = 2;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU__CONTEXT_PLAY_IN_BACKGROUND = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_RESTART = 18;
    private static final int MENU_CONTEXT_CACHE_DOWNLOAD = 11;
    private static final int MENU_CONTEXT_CACHE_QUEUE_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_CACHE_DELETE = 19;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the info dialog shows the
     * fetched fields, and the getting-info dialog is the progress spinner whose preparation starts
     * the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow, and it differs from the menu ids that are used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Static, so all instances share one checker; isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means unset; onCreate replaces it with DisplayNames.getDefaultId, and both share actions
     * pass it to DisplayNames.getName when no track text is available.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Last text put in the title line, recorded even when the view is missing so
     * onSaveInstanceState can save it and the receivers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; uses are null-checked because
     * the binding completes asynchronously after onStart asks for it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation task; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads the scroll offset of its description.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, saved on recreation and reapplied by a
     * posted scrollTo; it is reset to 0 whenever a new lookup result is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog, written by setTrackInfo or restored from the saved
     * state; a null or empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup or its spinner is pending. It is
     * saved as a Parcelable, so a recreated activity resumes the lookup and loads its playlist
     * with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup, kept so the spinner's cancel listener and onDestroy can stop it with
     * cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewBadHtml compares against: a live stream whose URL equals it opens the dialog
     * with empty metadata instead of starting a fetch. Declared volatile so a write from one
     * thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expanding; the list then comes from the playlist
     * manager, and onStop saves it back.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item and its spinner state. showRefreshItem may run before the options menu
     * exists, so progressWhenReady remembers the request and onCreateOptionsMenu applies it;
     * needRefreshAction decides whether the refresh item is kept at all. Both flags survive
     * recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK button or by cancel.
     * After recreation it also selects a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. It may be a separate object whose content matches the service's list,
     * or the very same object once onServiceConnected adopts the service's list; index and mode
     * changes here reach playback only through setPlaylist or that sharing.
     */
    private Playlist playlist;
    private CacheSession cacheConnection2;
    /**
     * Views cached by lazy findViewById lookups; onStop clears seekBar and trackTitleView, and
     * playTrackAt clears trackTitleView so updateSeekBar reloads the now-playing title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending ringtone request: the code is a MENU_CONTEXT_SET_* group id and pendingRequestType
     * holds the playlist position; -1 in either means nothing is pending. They carry the request
     * across the settings screen and the permission prompt and are reset after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the text on screen instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Control tints, a mostly opaque white until applyThemeColors derives them from the toolbar
     * theme or swatch; primary marks active controls and secondary marks inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true while connected; serviceStarting is set once a bind has been requested,
     * which keeps onStart from binding a second time while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches: the first four are checked both when the context menu is built and when an
     * entry is chosen, and shareMenuEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity; lookup callbacks post their dialog
     * changes through it so those changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles the lists once the player service binds; the binder carries the service in a
        // reference read with get(). If the service has no list or an empty one, it receives the
        // activity's list without auto-play. If its list matches ours, the activity adopts the
        // service's object so both share index and state, and the adapter is pointed at it. A
        // non-matching list is left playing untouched.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused gets the blinking time display that the Paused
            // broadcast would otherwise have started.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkController != null) {
                    blinkController.start();
                }
            }
            if((playlist != null) && (audioService != null)) {
                // This local shadows the field; Audio283018.this.playlist is the activity's own
                // list.
                Playlist playlist = audioService.getPlaylist();
                if((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(Audio283018.this.playlist);
                    // Paired with setAutoPlay(false), so handing over the list here does not start
                    // playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if(Audio283018.this.playlist.matches(playlist)) {
                    Audio283018.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A refresh that was waiting for the binding starts the first track now.
                if(refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn from the persisted modes, which are read from preferences
            // rather than from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads the cache records kept under this activity's file name as soon as the cache
        // service is bound.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio283018_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnection2 = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * Blinks the current-time text while playback is paused: each run flips its visibility and
     * inverts blinkVisible, so the next run undoes it. The Preparing, Playing and Stopped
     * broadcasts stop the controller and force the text visible again.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if(currentTimeView != null) {
                        if(blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Polls the service once a second to move the seek bar. It reposts itself only while the
     * service reports playing, so a pause or stop ends the chain, and updateSeekBar (also run by
     * the Playing broadcast) starts it again. A position of -1 means none is known, and the time
     * then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();

                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then the non-empty album, artist and year in
     * parentheses joined by commas, then the URI for remote items, all inserted into the
     * listening_to template. Example: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". Without a title the URI alone is used, or an empty string; a null item
     * also yields the template around an empty string.
     */
    private String getListeningText(AudioItem selected) {

        String listeningTo = "";

        if(selected != null) {
            listeningTo = selected.title;

            if((listeningTo != null) && (listeningTo.length() > 0)) {
                String album = selected.album;
                String artist = selected.artist;
                String year = selected.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Each branch starts from the first field that is present, so the first value gets
                // no leading comma.
                if(haveAlbum || haveArtist || haveYear) {
                    listeningTo += " (";
                    if(haveAlbum) {
                        listeningTo += album;
                        if(haveArtist) {
                            listeningTo += (", " + artist);
                        }
                        if(haveYear) {
                            listeningTo += (", " + year);
                        }
                    } else if(haveArtist) {
                        listeningTo += artist;
                        if(haveYear) {
                            listeningTo += (", " + year);
                        }
                    } else if(haveYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                // Remote tracks get their URI appended after a space.
                if(selected.isRemote()) {
                    if(listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += selected.uri;
                }
            } else {
                // Items without a title fall back to the bare URI, without the parenthesised
                // details.
                if((selected.uri != null) && (selected.uri.length() > 0)) {
                    listeningTo = selected.uri;
                } else {
                    listeningTo = "";
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Storage step of the ringtone flow, reached once write-settings access is available. It
     * stores the code and position, then asks for the storage permission if it is missing, passing
     * the code as the request code so onRequestPermissionsResult can finish the job. With the
     * permission already granted it calls setAsRingtone right away; in that case codes other than
     * the three sound types are cleared without any action.
     */
    private void requestCopyPermission(int codeType, final int position) {
        pendingRequestCode = codeType;
        pendingRequestType = position;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so an
            // explanation appears first and the request is sent only from its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                // -- don't block this thread waiting for the user's response!
                // After the user sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored field because this listener runs after
                                        // the method has returned; the Cancel button and a
                                        // dismissal clear the pending request instead.
                                        ActivityCompat.requestPermissions(Audio283018.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // The grant or refusal arrives in onRequestPermissionsResult, which takes the row
                // position from pendingRequestType.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        codeType);
            }
        } else {
            switch(codeType) {
                case MENU_CONTEXT_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_CONTEXT_SET_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_CONTEXT_SET_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. onCreate and onRestart pass 86400000 ms (24 hours), and a recreation with
     * track info open or pending passes 0. The outcome arrives as PLAYLIST_LOADED, which adopts
     * the list, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.action.LOAD",
                null,
                this,
                Audio283018_PlaylistManager.class);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283018_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields. Without metadata (null, or the object StreamMetadata.empty()
     * returns, compared by reference) only the title is set and the stream section is cleared.
     * With metadata, a non-empty song title follows the item title after a blank line, and the
     * stream section lists online status, current and unique listeners, peak, maximum and bitrate
     * on five lines. Artist, album and year are cleared, so their sections are hidden.
     */
    private void setTrackInfo(AudioItem selected, StreamMetadata metadata) {
        // Platform line separator, used between the blocks of text.
        String lineEnd = System.getProperty("line.separator");

        if((metadata == null) || (metadata == StreamMetadata.empty())) {
            trackInfoTitle = selected.title;
            trackInfoShoutcast = "";
        } else {
            if(metadata.getSongTitle().length() > 0) {
                 trackInfoTitle = selected.title + lineEnd + lineEnd + metadata.getSongTitle();
            } else {
                trackInfoTitle = selected.title;
            }
            trackInfoShoutcast = (
                    (metadata.online != 0)
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + lineEnd
                    + getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners))
                    + lineEnd
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineEnd
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineEnd
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selected.description;
    }

    /**
     * Result hand-off for stream lookups. It drops the finished task and the pending item at once,
     * then posts the dialog work to the handler so that work runs on the activity's thread
     * whichever thread calls this. The spinner dialog is removed before the info dialog is shown,
     * and the scroll offset is reset to the top.
     */
    void showTrackInfo(final AudioItem selected, final StreamMetadata metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(selected, metadata);
                    trackInfoScrollY = 0;
                    // Marks the dialog for onPrepareDialog to fill and for saving across
                    // recreation.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(selected.uri);
                }
            });
        }
    }

    /**
     * Readies the track info dialog for a file track's lookup result: the finished lookup is
     * dropped, as showTrackInfo does for a stream, so a cancel or a recreation starts no other,
     * and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable and uses the primary colour,
     * while SEQUENTIAL and any other value restore the shuffle icon in the secondary colour. A
     * missing button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleIndicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicator.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                            primaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicator.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
       }
    }

    /**
     * Applies a shuffle mode to both lists, redraws the indicator, persists the mode and shows the
     * message if there is one. Choosing SHUFFLE reshuffles the activity's list. The service's list
     * is reshuffled only when there is no activity list or when hasSameOrder reports that it
     * differs from the activity's list, so a list already in the same order is not shuffled a
     * second time. The mode goes under the PLAYLIST_MODE key that getShuffleMode reads.
     */
    private void setShuffleMode(
            final Playlist.ShuffleMode mode,
            final String  alertMessage) {

        Playlist servicePlaylist = null;

        if(playlist != null) {
            // The activity's list is changed in place; the service's list is handled separately
            // below because it may be another object.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist != null) {
                    if(!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit() writes before returning; this named file differs from the activity-private
        // getPreferences file that holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if((alertMessage != null) && (alertMessage.length() > 0)) {
            showToast(alertMessage);
        }
    }

    /**
     * Draws the repeat button: OFF uses the repeat icon in the secondary colour, ONE_TRACK the
     * repeat-one icon in the primary colour, and ALL_TRACKS the repeat icon in the primary colour;
     * unknown values fall back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                            primaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    repeatIndicator.setColorFilter(
                            primaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, redraws the indicator,
     * stores the name under REPEAT_MODE for getRepeatMode, and shows the message when it is
     * non-empty; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String alertMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if((alertMessage != null) && (alertMessage.length() > 0)) {
            showToast(alertMessage);
        }
    }

    /**
     * Shows a two-button confirmation. One click listener serves OK and Cancel and tells them
     * apart by the button constant, while a back press or an outside tap goes to the cancel
     * listener.
     */
    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the service is playing and holds a list matching ours;
     * a different list playing in the service leaves this screen showing play. Both buttons are
     * looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean currentlyPlaying = isPlaying && isCurrentPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so a
     * live item without a URI opens with empty metadata.
     */
    private boolean isNewBadHtml(String url) {

        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Settings step of the ringtone flow, used when write-settings access is missing. It stores
     * the request, asks for confirmation, then opens the system screen for this package;
     * onActivityResult continues to requestCopyPermission if access was granted. Declining here
     * clears the pending request.
     */
    private void requestSettingsPermission(int codeType, final int destination) {

        pendingRequestCode = codeType;
        pendingRequestType = destination;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                // The result returns to onActivityResult under
                                // REQUEST_WRITE_SETTINGS whether or not the user granted access,
                                // which is why canWriteSettings is checked again there.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the service while keeping playback on the same track. If the
     * service's list already equals the new one, the list is handed over without index changes. If
     * the service's list differs and does not match the new list, the method returns and the
     * service keeps playing its own list. Otherwise the service's current track is located in the
     * new list, and the service's playback state is copied before setPlaylist.
     */
    private void applyPlaylist(Playlist newPlaylist) {

        if((audioService != null) && (newPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {

                Playlist.prepare();

                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new list itself.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while the new list's item at it is
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, first by equality and then by URI. -1 means it could not be found,
                    // and the new list's index is then left unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service is on index 3, but the reloaded list has a different
                    // item there; index 3 is rejected, and the item is searched for by equality,
                    // then by URI. If it is found at 5, 5 becomes the new current index.
                    if((trackIndex == -1)
                            || (!newPlaylist.isValidIndex(trackIndex))
                            || (!newPlaylist.getItem(trackIndex).matches(
                                    audioService.getCurrentItem())
                    )) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state, so the new list's playbackState (also saved by
                // saveListPosition) agrees with the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the Toast is created once and reused.
     */
    private void showToast(final String message) {

        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives control colours and tints the player controls. -1 means no swatch: the primary
     * colour then comes from the toolbar theme's text colour, or stays as it was when the theme
     * attribute is missing; otherwise the swatch colour is used. The secondary colour is computed
     * from the primary under the toolbar theme and otherwise equals the primary. Buttons and times
     * take the primary colour, and the shuffle and repeat indicators the secondary, until their
     * update methods retint them for the active mode.
     */
    private void applyThemeColors(int swatchColor) {

        if(swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(
                    this,
                    R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(
                this,
                R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            Context toolbarContext =  ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);

        if(img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if(img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if(txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if(txt != null) {
            txt.setTextColor(primaryColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if(img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if(img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if(img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if(img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView)findViewById(R.id.time_total);
        if(txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of the ringtone flow. It checks that external storage is mounted, that the
     * position names an item, that the item is not a live stream and, for the ringtone type only,
     * that isPhoneIdle holds. When all checks pass it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type; each failed check shows a long toast instead.
     */
    private void setAsRingtone(final int which, final int type) {

        Intent intent;

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selected = null;

            if(playlist != null) {
                if(playlist.isValidIndex(which)) {
                    selected = playlist.getItem(which);
                }
                if(selected != null) {
                    // Live streams are refused for every sound type. Notification and alarm sounds
                    // skip the telephony check, while a ringtone on a device that reports no phone
                    // radio gets the toast in the else branch.
                    if(selected.type.isLive()) {
                        Toast.makeText(
                                Audio283018.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if(
                            isPhoneIdle()
                                    || (type != RingtoneManager.TYPE_RINGTONE)) {
                        intent = new Intent(Audio283018.this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM",
                                selected);
                        intent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                Audio283018.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            Audio283018.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Audio283018.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio283018.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time view lazily and keeps it.
     */
    private void setTotalTimeText(final String text) {

        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The activity's cursor moves first, and the item is taken from
     * the adapter, so recyclerView must already exist. The service gets our list without
     * auto-play, then a play intent carrying the index is sent with startService, so playback is
     * not tied to the binding. Nothing plays when the adapter, item or service is missing, but the
     * cursor has still moved.
     */
    private void playTrackAt(final int position) {

        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = null;
        AudioItem selected =
                (((adapter = (PlaylistAdapter)recyclerView.getAdapter()) != null)
                ? (AudioItem)adapter.getItem(position)
                : null);

        if(selected != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                        position);
                startService(intent);
                // Clearing the cached view makes updateSeekBar reload the now-playing title for
                // the new track.
                trackTitleView = null;
                if(!serviceBound) {
                    serviceStarting = true;
                    // Binding with the play intent also creates the service if needed, and
                    // onServiceConnected reconciles the lists once it connects; when already
                    // bound, the seek bar is refreshed at once.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(final String text) {

        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and the callers pass only the three sound types.
     */
    private String getRingtoneTypeName(int type) {

        String name;

        switch(type) {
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
     * statusText is recorded before the view lookup, so the value survives for saving even without
     * a view.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays of files, titles,
     * descriptions and track types, and to save the result. The description of the list (id,
     * automatic source, current shuffle and repeat modes, this class's name) travels through the
     * manager's static current-playlist slot, not the intent. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio283018_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.playlistId = "Audio283018/playlist_768836_703316_283018";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio283018_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283018_track_files);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283018_track_titles);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283018_track_descriptions);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283018_track_types);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283018_playlist.json");
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds the current list to the RecyclerView: the first call creates the adapter with this
     * activity as context and as both listeners, and later calls swap the list into it. It then
     * scrolls to the row saved by saveListPosition, or 0 if none is saved. A pending refresh
     * starts track 0 only when the service is stopped, or is paused on a different list, so
     * playback of this list is not interrupted; the flag is cleared either way once the service is
     * known.
     */
    void refreshPlaylistView() {

        if(recyclerView != null) {

            PlaylistAdapter adapter = null;

            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio283018));
            } else {
                if((adapter = (PlaylistAdapter) recyclerView.getAdapter()) != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) {

                int listIndex = prefs.getInt("listIndex", 0);

                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(refreshPending
                    && (playlist != null)
                    && (audioService != null)) {

                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the persisted repeat mode, OFF when nothing is stored; an unknown stored name makes
     * valueOf throw IllegalArgumentException. The list and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);

        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);

        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the list's playback state and its current index in the
     * activity-private preferences. A result of -1, as with an empty list or no fully visible row,
     * is stored as 0, so refreshPlaylistView scrolls to the top.
     */
    private void saveListPosition() {

        if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {

                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list matching the activity's, whatever the playback state;
     * callers combine it with isPlaying or isPrepared when they need more.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needed no runtime grant, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * True when there is no telephony manager or the device reports a phone type other than
     * PHONE_TYPE_NONE. A device without a phone radio gives false, which hides the ringtone menu
     * entry and blocks ringtone requests.
     */
    private boolean isPhoneIdle() {
        TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tele == null)
                || (tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item for a progress view; before the options menu exists it sets
     * progressWhenReady instead, so onCreateOptionsMenu does the swap later.
     */
    private void showRefreshItem() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    void hideRefreshItem() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Re-syncs the seek bar with the service; the bar is enabled only while the service holds a
     * list matching ours. For a prepared track the maximum becomes the duration and the position
     * and times are copied (-1 shows 0:00). The title is reloaded when its cached view was
     * cleared, and the one-second poller starts while playing; an unprepared track shows progress
     * 0. A fresh change listener is attached on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {

                    int pos;

                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if(total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(
                                progressUpdater,
                                1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // Only user drags seek, and only when our list is the service's;
                                // the time text follows the thumb either way, while progress set
                                // by the poller is ignored here.
                                if(fromUser && (audioService != null)) {
                                    if(isCurrentPlaylistPlaying()) {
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
                // The buttons are updated only on this enabled path; with the bar disabled they
                // keep their previous state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the activity's list to the JSON file through the manager. The list travels through the
     * static current-playlist slot and is placed there before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.action.SAVE",
                null,
                this,
                Audio283018_PlaylistManager.class);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283018_playlist.json");
        Audio283018_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if(pos >= 0) {
            playTrackAt(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as its item id and
     * the action as its group, which onContextItemSelected decodes. An invalid position produces
     * an empty menu, and a null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuPosition) {

        if(playlist != null) {
            if(playlist.isValidIndex(menuPosition)) {

                AudioItem selected = playlist.getItem(menuPosition);

                if(selected != null) {
                    menu.setHeaderTitle(selected.title);
                    menu.add(
                            MENU_CONTEXT_TRACK_INFO,
                            menuPosition,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires isPhoneIdle, the same check setAsRingtone
                // repeats later.
                if(ringtoneEnabled && isPhoneIdle()) {
                    menu.add(
                            MENU_CONTEXT_SET_RINGTONE,
                            menuPosition,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled) {
                    menu.add(
                            MENU_CONTEXT_SET_NOTIFICATION,
                            menuPosition,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if(alarmEnabled) {
                    menu.add(
                            MENU_CONTEXT_SET_ALARM,
                            menuPosition,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled) {
                    menu.add(
                            MENU_CONTEXT_SHARE,
                            menuPosition,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283018_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen opened by requestSettingsPermission. If access is now
     * granted and a request is pending, the flow continues with the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestCopyPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands our list to the service and plays its current index
     * (0 without a list). Prev and next go to the service only when it holds our list; otherwise
     * they just move the activity's cursor and redraw the rows, playing nothing. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();

            if(viewId == R.id.play) {
                if(audioService != null) {
                    // Unlike playTrackAt this does not bind, so a tap before the service connects
                    // does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if(viewId == R.id.prev) {
                if(isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        // previous() and advance(MANUAL) move only the activity's cursor here; the
                        // service is not told.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.indicator_shuffle) {

                Playlist.ShuffleMode mode = getShuffleMode();

                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {

                Playlist.RepeatMode mode = getRepeatMode();

                switch(mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a row action: the item id holds the row position and the group id holds the
     * action, as set in onCreateItemContextMenu. An id of -1 and unknown groups go to the
     * superclass. The sound-type entries start at the settings step while write access is missing,
     * and otherwise at the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;
        int position = item.getItemId();

        if(position != -1) {
            handled = true;
            switch(item.getGroupId()) {
                case MENU_CONTEXT_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if(canWriteSettings()) {
                            requestCopyPermission(MENU_CONTEXT_SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(MENU_CONTEXT_SET_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_CONTEXT_SET_NOTIFICATION:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestCopyPermission(MENU_CONTEXT_SET_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(MENU_CONTEXT_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_CONTEXT_SET_ALARM:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestCopyPermission(MENU_CONTEXT_SET_ALARM, position);
                        } else {
                            requestSettingsPermission(MENU_CONTEXT_SET_ALARM, position);
                        }
                    }
                    break;

                case MENU_CONTEXT_SHARE:
                    if(shareEnabled) {

                        Intent intent = null;
                        String listeningTo;
                        AudioItem selected = null;

                        // Shares the chosen row's text through an ACTION_SEND chooser for plain
                        // text.
                        if(playlist != null) {
                            if((selected = playlist.getItem(position)) != null) {
                                listeningTo = getListeningText(selected);
                                if(listeningTo.length() == 0) {
                                    listeningTo = getString(
                                            R.string.listening_to,
                                            DisplayNames.getName(this, accentColor)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_CONTEXT_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU__CONTEXT_PLAY_IN_BACKGROUND:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds our list and the chosen row is
                // its current track; otherwise the choice is ignored.
                case MENU_CONTEXT_PAUSE:
                    if(audioService != null) {
                        if(playlist != null) {
                            if(playlist.matches(audioService.getPlaylist())) {
                                if(playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_CONTEXT_STOP:
                    if(audioService != null) {
                        if(playlist != null) {
                            if(playlist.matches(audioService.getPlaylist())) {
                                if(playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Restart rewinds the service when the row is the current track of our list, and
                // also zeroes the cached progress. For other rows only the cached progress is
                // zeroed, which needs the bound cache service. Rows are redrawn only if something
                // changed.
                case MENU_CONTEXT_RESTART:
                    if(audioService != null) {
                        if(playlist != null) {
                            boolean itemChanged = false;

                            if(playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if(cacheService != null) {
                                    cacheService.setItemProgress(
                                            playlist.getUri(position),
                                            0);
                                }
                                itemChanged = true;
                            } else if(cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(position),
                                        0);
                                itemChanged = true;
                            }
                            if(itemChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Track info only stores the item and shows the spinner; onPrepareDialog for that
                // spinner starts the lookup.
                case MENU_CONTEXT_TRACK_INFO:
                    if(playlist != null) {

                        AudioItem selected = playlist.getItem(position);

                        if(selected != null) {
                            selected.type.isLive();
                            pendingTrackItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads go straight to the bound cache service or, without it, through a
                // DOWNLOAD intent. This entry asks for auto-play after the download and the queue
                // entry below does not; live or non-downloadable items are skipped by both.
                case MENU_CONTEXT_CACHE_DOWNLOAD: {
                    if(playlist != null) {

                        AudioItem selected = playlist.getItem(position);

                        if((selected != null)
                                && selected.isDownloadable()
                                && !selected.type.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                        selected.uri);
                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case MENU_CONTEXT_CACHE_QUEUE_DOWNLOAD: {
                    if(playlist != null) {

                        AudioItem selected = playlist.getItem(position);

                        if((selected != null)
                                && selected.isDownloadable()
                                && !selected.type.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                        selected.uri);
                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Delete works through the bound service or a DELETE intent; cancel works only
                // with the bound service.
                case MENU_CONTEXT_CACHE_DELETE: {
                    if(playlist != null) {

                        AudioItem selected = playlist.getItem(position);

                        if(selected != null) {
                            if(cacheService != null) {
                                cacheService.deleteItem(selected.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                        selected.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case MENU_CONTEXT_CACHE_CANCEL_DOWNLOAD:
                    if(playlist != null) {
                        if(cacheService != null) {

                            AudioItem selected = playlist.getItem(position);

                            if(selected != null) {
                                cacheService.cancelDownload(selected.uri);
                            }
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
     * Builds the screen and starts getting the list. The music-control stub is inflated, the
     * controls are wired to onClick, and the saved dialog and menu state is restored. If the
     * playlist manager is idle, an expandable resource list is loaded from the saved JSON, while a
     * plain one is built from the resource arrays and shown at once. If the manager is busy, its
     * result arrives later as a broadcast.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio283018_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its layout file instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if(controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is later used without null checks, so R.layout.audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1) {
            accentColor = DisplayNames.getDefaultId(this);
        }

        boolean needRefresh = false;

        if(savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            // A lookup interrupted by recreation is resumed: its item is restored, and needRefresh
            // makes the load below pass a max age of 0 instead of 24 hours.
            if((pendingTrackItem = (AudioItem)savedState.getParcelable("GettingTrackInfo")) != null) {
                needRefresh = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            String statusText = savedState.getString("StatusText");

            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // The manager's state decides whether this activity may start its own load or must wait
        // for the running one.
        if(!Audio283018_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio283018_track_types,
                    R.array.Audio283018_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is open or pending.
                loadPlaylist(!showingTrackInfo && !needRefresh ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.playlistId = "Audio283018/playlist_768836_703316_283018";

                // A list that needs no expansion is built directly from the four parallel resource
                // arrays, so no manager round trip is needed.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio283018_track_files,
                        R.array.Audio283018_track_titles,
                        R.array.Audio283018_track_descriptions,
                        R.array.Audio283018_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy recomputes both flags; after recreation the
            // saved values are kept.
            if(savedState == null) {
                playlistExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio283018_track_types,
                                        R.array.Audio283018_track_files);
            }
            if(Audio283018_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            lastRotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Creates the two track-info dialogs. The info dialog clears showingTrackInfo on OK or cancel.
     * When a lookup is running, the spinner's cancel stops it with cancel(true), forgets its item
     * and removes the spinner, so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int type) {

        Dialog dlg = null;

        switch(type) {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                builder.setCancelable(true).setView(trackInfoView).
                                setPositiveButton(
                                        android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                ).
                                setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                );
                dlg = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDlg = new ProgressDialog(this);

                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(type);
        }
        return dlg;
    }

    /**
     * Inflates the options menu, pins the share item as an action with its icon or removes it, and
     * keeps the refresh item only when needRefreshAction is set. The refresh spinner starts here
     * if it was requested before the menu existed. The superclass overload receives the inflater
     * and false as its third argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {

            MenuItem item = menu.findItem(R.id.share);

            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops a running lookup and the blinking and drops the service reference; the binding itself
     * is released earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if(blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
    }

    /**
     * Handles options items. The shuffle items leave handled false, so the superclass also
     * receives them after the mode is set; the repeat items count as handled only when a list is
     * present. Share prefers the service's now-playing text when a track is prepared, adding the
     * URI for remote items, then falls back to the list's current item, and finally to the display
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first, so the rebuilt list reopens at the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {

                Intent intent = null;
                String listeningTo = "";

                if((audioService != null) && audioService.isPrepared()) {

                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder counts as no title.
                    if((trackTitle != null)
                            && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if((currentItem != null) && currentItem.isRemote()) {
                        if(listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    // Without a prepared track, the list's current item supplies the text through
                    // getListeningText.
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if(listeningTo.length() == 0) {
                    listeningTo = getString(
                            R.string.listening_to,
                            DisplayNames.getName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position on each pause, so a later refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedConfig = false;
    }

    /**
     * Fills or starts the track-info dialogs each time they are shown. For the info dialog, each
     * of artist, album, year, stream and description shows its heading, divider and text only when
     * its field is non-empty. For the spinner it starts the lookup that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int type, Dialog dlg) {
        super.onPrepareDialog(type, dlg);
        if(type == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && (trackInfoView != null)) {

                TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(txt != null) {
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        txt.setText(trackInfoTitle);
                    } else {
                        txt.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out, reapplying
                        // the offset saved before recreation.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
        } else if(type == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem selected = pendingTrackItem;

            if(selected != null) {
                // Live streams fetch stream metadata unless their URL equals lastBadHtml, in which
                // case the dialog opens at once with empty metadata.
                if(selected.type.isLive()) {
                    if(isNewBadHtml(selected.uri)) {
                        pendingTrackItem = selected;

                        MetadataFetchTask.Listener onStreamMetadata =
                                new Audio283018MetadataListener(this, selected);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(onStreamMetadata);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(selected.uri);
                    } else {
                        showTrackInfo(selected, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = selected;

                    TrackInfoListener onTrackInfo =
                            new Audio283018TrackInfoListener(this, selected);
                    // Packaged assets are read through a file descriptor, prefixed with the
                    // playlist folder when one is set: folder "music" and URI "a.mp3" open
                    // "music/a.mp3". Other tracks are fetched by URI through RemoteInfoTask.
                    if(selected.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(onTrackInfo);

                        trackInfoTask = assetTask;
                        try {

                            String assetName = selected.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;

                            if((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch(IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(
                                                Audio283018.this,
                                                getString(
                                                        R.string.unable_to_get_info_for,
                                                        selected.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(onTrackInfo);

                        trackInfoTask = remoteTask;
                        remoteTask.execute(selected.uri);
                    }
                }
            } else {
                // With no pending item, the error runnable is posted instead of starting a lookup.
                if(handler != null) {
                    handler.post(new Audio283018TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the persisted modes each
     * time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null) {

            SubMenu submenu = item.getSubMenu();

            if(submenu != null) {

                int checkId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = submenu.findItem(checkId);

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {

            SubMenu submenu = item.getSubMenu();

            if(submenu != null) {

                int checkId = R.id.repeat_mode_off;

                switch(getRepeatMode()) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(checkId);

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission step: the request code is the sound type's menu group id,
     * and pendingRequestType supplies the row position. A refused or empty result does nothing,
     * and the pending request is cleared for every request code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch(requestCode) {
            case MENU_CONTEXT_SET_RINGTONE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_CONTEXT_SET_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_CONTEXT_SET_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * On return from the background, an expandable list rereads the manager's status: after an
     * expansion the list is expanded again, and after a save it is reloaded with the 24-hour age
     * limit; other statuses leave it alone. Ads are refreshed at the same time.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio283018_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, flags and title text for recreation. The pending item is stored
     * only while it is set. The description's scroll offset is read from the live view only while
     * the info dialog is showing; otherwise it is not saved and is restored as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if(pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent and registers the service, ringtone and
     * playlist receivers, each only if not already set, so a second start without a stop does not
     * register twice. Because onStop unregisters them, broadcasts reach this screen only while it
     * is started. The seek bar is then resynced with whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.rennonex.asodfiaweradfzsdfs.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {

            // Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter audioFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if(ringtoneReceiver == null) {

            IntentFilter ringtoneFilter =
                    new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistManagerReceiver == null) {

            IntentFilter playlistFilter =
                    new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio283018.PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Releases what onStart acquired. It saves an expandable list unless the manager is still
     * saving or expanding it, cancels cache syncing, unbinds, unregisters the receivers, drops
     * cached views so the next start looks them up again, and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!Audio283018_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Applies the toolbar's derived colours: a background other than -1 colours the controls bar,
     * and the title colour, possibly -1, drives applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            if(!"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current list with
     * the persisted shuffle and repeat modes, pass it through applyPlaylist, and redraw the rows
     * and indicators. The list also goes to the service when the service had no list or was
     * playing the previous version. LOADED also saves the list back and resyncs the seek bar, and
     * EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();
            Playlist newPlaylist = null;

            if("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards matches would compare
                // against the new list.
                boolean newListIsCurrent =
                        ((audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if((newPlaylist = Audio283018_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = newPlaylist;
                    // The persisted modes override the loaded list's own modes, so the indicators
                    // and menus agree with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if(newListIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused track of this list resumes blinking after the swap.
                    if((audioService != null)
                            && isCurrentPlaylistPlaying()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean newListIsCurrent =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if((newPlaylist = Audio283018_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(newListIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.rennonex.asodfiaweradfzsdfs.Audio283018.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");

                if(status != null) {

                    // The status extra carries a PlaylistStatus name, and an unknown name makes
                    // valueOf throw; only ERROR_EXPANDING hides the spinner.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);

                    switch(code) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of this list's tracks with the files on disk and with the
     * player. doInBackground runs off the main thread and reads the shared playlist, cacheService
     * and audioService fields directly. onPostExecute redraws the rows when anything changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object... notUsed) {

            boolean changed = false;

            if((playlist != null) && (cacheService != null)) {

                // With caching enabled, a downloaded flag stays only while its file exists; with
                // caching disabled, every downloaded flag is cleared. Example: caching on and the
                // file gone clears the flag, while caching on and the file present keeps it.
                boolean deleteOnLowSpace = CacheSettings.isCacheEnabled();
                boolean automatic = CacheSettings.isAutoDownloadEnabled();

                if(audioService != null) {

                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentTrack =
                            isCurrentPlaylist
                                    ? audioService.getCurrentItem()
                                    : AudioItem.empty();

                    for(int i = 0, count = playlist.size(); i < count; i++) {
                        // Checked per item, so cancel(true) from onStop ends the loop early.
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem selected = playlist.getItem(i);

                        if(selected != null) {

                            String itemUri = selected.uri;
                            boolean currentTrackItem = selected.matches(currentTrack);

                            if(cacheService.containsItem(itemUri)) {

                                CacheItem cacheItem = cacheService.getItem(itemUri);

                                if(cacheItem.downloaded
                                        && !(deleteOnLowSpace && fileExists(itemUri))) {
                                    cacheService.setItemDownloaded(itemUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading without auto-play when automatic
                                // download is on. Items marked playing or streaming that are not
                                // the current track of our list in the service are reset to
                                // STOPPED.
                                if(automatic && (status == CacheItem.CacheState.QUEUED)) {
                                    if(selected.isDownloadable()
                                            && !selected.type.isLive()) {
                                        cacheService.download(
                                                selected.uri,
                                                false,
                                                false);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING)) {
                                    if(!isCurrentPlaylist || !currentTrackItem) {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of our list is then marked STREAMING, PLAYING or
                            // PAUSED from the service's state; a stopped service leaves its status
                            // untouched.
                            if(isCurrentPlaylist && currentTrackItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the downloaded flags are checked.
                    for(int i = 0, count = playlist.size(); i < count; i++) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem selected = playlist.getItem(i);

                        if(selected != null) {

                            String itemUri = selected.uri;

                            if(cacheService.containsItem(itemUri)
                                    && cacheService.getItem(itemUri).downloaded
                                    && !(deleteOnLowSpace && fileExists(itemUri))) {
                                cacheService.setItemDownloaded(itemUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if(playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }
            return changed;
        }

        /**
         * True when the cache service maps the URI to a path that exists; false without a service
         * or for a null or empty URI.
         */
        private boolean fileExists(String itemUri) {

            boolean exists = false;

            if((cacheService != null) && (itemUri != null) && (itemUri.length() > 0)) {

                String filePath = cacheService.getItemPath(itemUri);

                exists = (new File(filePath)).exists();
            }
            return exists;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if(!isCancelled()) {
                if(changed) {
                    if(recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(
            Context context,
            Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates, ignoring every broadcast while the service holds a
     * list that does not match the activity's. STATE_CHANGED carries a PlaybackState name and
     * updates the title, buttons, seek bar, blinking and rows. POSITION_CHANGED moves the seek
     * bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            if(isCurrentPlaylistPlaying()) {
                if("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");

                    intent.getIntExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                            0);
                    // A missing or unknown state name makes valueOf throw.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar restarts the one-second poller that the pause stopped.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // Stopping resets the bar and the time and clears the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if((blinkController != null) && (currentTimeView != null)) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                    }
                    // Rows are redrawn after each state change, so the adapter shows the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {

                        int seekPos = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A real text that arrives while the service
                    // is stopped, with a title other than no_track on screen, clears the line to
                    // empty instead.
                    if((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if(audioService != null) {
                            if((audioService.getState() == AudioService.PlaybackState.Stopped)
                                    && (statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlaying);
                } else if("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {

                    String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");

                    if(message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }
}
