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
 * Serves as the click listener for the control bar buttons and as both the item-click and
 * context-menu listener of PlaylistAdapter; refreshList passes this instance to the adapter for
 * those roles.
 */
public class Audio283087 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned as the analytics activity type and lowercased by getEventName into "audio_event".
     */
    private static final String ACTIVITY_TITLE = "Audio";
    /**
     * Name of the SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE; it is a
     * separate file from getPreferences(), which holds listIndex, playerState and currentTrack.
     */
    private static final String ACTIVITY = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";
    /**
     * Identifier given to every PlaylistExpander built here, both when the manager is asked to
     * expand and when the list is built directly from resources.
     */
    private static final String PLAYLIST_ID = "Audio283087/playlist_768836_703316_283087";
    /**
     * File name the playlist manager loads from, saves to and expands into; the load, save and
     * expand intents all carry it as the FILENAME extra.
     */
    private static final String PLAYLIST_JSON = "Audio283087_playlist.json";
    /**
     * 86,400,000 ms is 24 hours; loadPlaylist gets it on a normal create and on a restart whose
     * stored status is SAVED, while a create that restores a track-info dialog passes 0 instead.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, and it
     * differs from the context types 1 to 3 that serve as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * These three values serve as context menu group ids, as request codes for the storage
     * permission and as the pendingRequestCode that onActivityResult replays; setAsSound and
     * onRequestPermissionsResult map them to ringtone types 1, 2 and 4.
     */
    private static final int contextTypeRingtone = 1;
    private static final int contextTypeNotificationSound = 2;
    private static final int contextTypeAlarmSound = 3;

    /**
     * Further group ids that onContextItemSelected dispatches on; onCreateItemContextMenu in this
     * class adds items only for groups 1, 2, 3, 4 and 6.
     */
    private static final int contextTypeShareItem = 4;
    private static final int contextTypeTrackInfo = 6;
    private static final int contextTypeDownloadAndPlay = 11;
    private static final int contextTypeDownload = 12;
    private static final int contextTypeRemoveFromCache = 13;
    private static final int contextTypePlay = 14;
    private static final int contextTypeContinue = 15;
    private static final int contextTypePause = 16;
    private static final int contextTypeStop = 17;
    private static final int contextTypeRestart = 18;
    private static final int contextTypeDeleteFile = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: preparing the
     * progress dialog starts a lookup, and the track-info dialog shows its result.
     */
    static final int dlgIdTrackInfo = 2;
    static final int dlgIdRemoteProgress = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour of the control bar, taken from the toolbar swatch when one is supplied.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next, the times and the title, and for shuffle and repeat
     * while active; applyColors replaces it, first from onCreate with -1 and again from
     * onToolbarSwatchReady.
     */
    private int tintColor = -536870913;
    /**
     * Tint for shuffle and repeat while they are off; applyColors derives it from tintColor
     * through the toolbar theme, or makes it equal to tintColor when no toolbar theme is set.
     */
    private int inactiveTintColor = -536870913;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown by the adapter and handed to the service; it is replaced by the manager's
     * current playlist on load or expansion, and by the service's own instance when that one
     * matches.
     */
    private Playlist activePlaylist;

    /**
     * Set when playbackConnection connects; onStop and onServiceDisconnected reset serviceBound
     * but leave this reference in place, so a non-null value does not by itself mean the service
     * is bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when cacheConnection connects; where it is null, download and delete requests are sent
     * to AudioCacheService as intents instead.
     */
    private AudioCacheService cacheService;

    private CacheSession cacheSession;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These three views are looked up lazily and cached; titleView is set back to null by
     * playTrack and onStop so that updateSeekBar writes the service's now-playing text again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Only one of the two is visible at a time; updateControls shows pause while the service plays
     * this list and play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Looked up again by each updateSeekBar call and cleared in onStop; the playback receiver and
     * progressUpdater skip their seek bar work while it is null.
     */
    private SeekBar seekBar;
    /**
     * serviceBound follows the playback connection; bindRequested is set as soon as bindService is
     * called so onStart and playTrack do not bind twice before the connection arrives, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True when the track resources can be expanded by the manager; it decides between loading
     * through the manager and building from resources, keeps the refresh menu item, saves the list
     * on stop and reloads it on restart.
     */
    private boolean playlistExpandable;
    /**
     * Visibility the blink runnable applies on its next tick; see blinkController.
     */
    private boolean blinkOn = false;

    private boolean retained;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from showTrackInfo and the asset error path run where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * When true, refreshList or the playback connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean needsRefresh;

    /**
     * Asks the playlist manager service to read PLAYLIST_JSON with maxAge as MAX_AGE_MILLISECS;
     * the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver, which expands from resources in the second case.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.action.LOAD", null, this, Audio283087_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the analytics event name from the activity title: "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
    private String getTypeName(int ringtoneType) {
        String typeName;
        // Any other value throws IllegalArgumentException; the callers in this class pass only 1,
        // 2 or 4, the values that setAsSound and onRequestPermissionsResult map the context types
        // onto.
        switch (ringtoneType) {
        case 1:
            typeName = getString(R.string.ringtone);
            break;
        case 2:
            typeName = getString(R.string.notification_sound);
            break;
        case 4:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the text for an item as "title (artist, album, year)", leaving out empty parts, and
     * the parentheses too when all three are empty. For example, title "T" with only year "Y"
     * gives "T (Y)". isRemote appends the url after a space. An untitled item falls back to its
     * url. A null item, or one with neither title nor url, passes empty text to the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    // A comma goes in front of album and year only when something precedes them
                    // inside the parentheses: artist "A" with album "B" gives "T (A, B)", album
                    // "B" with year "Y" gives "T (B, Y)", and all three give "T (A, B, Y)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the url is used once and the isRemote append above is not
                // reached, so an untitled remote item does not repeat its url.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Receives the playlist manager's broadcasts: LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before activePlaylist is replaced, so it says whether the service was
                // following the old list or had none; in that case the service is pointed at the
                // new list again below. For example, with the service playing an unrelated list,
                // isSynced is false, syncPlaylist returns early and the service keeps its list.
                boolean isSynced = audioService != null &&
                                   (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().matches(activePlaylist));
                // The modes come from preferences and overwrite whatever the loaded list carried,
                // so the user's stored choice wins over the saved JSON.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static field rather than the
                // intent; null leaves the current list in place.
                Playlist playlist = Audio283087_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activePlaylist = playlist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(activePlaylist);
                    refreshList();
                    updateIcons();
                    // The freshly loaded list is written back through savePlaylist, which also
                    // makes it the manager's current playlist again.
                    savePlaylist();
                    if (isSynced) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }
                    // After a load the seek bar is refreshed and, if the service is paused on this
                    // list, the elapsed time starts blinking just as after a fresh bind.
                    updateSeekBar();
                    if (audioService != null && isPlayingActivePlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the track resources;
                // that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSynced = audioService != null &&
                                   (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().matches(activePlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio283087_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activePlaylist = playlist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(activePlaylist);
                    refreshList();
                    updateIcons();
                    if (isSynced) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh animation whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; without the extra the error is not
                // acted on.
                String statusName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the name is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect below.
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

    /**
     * Both icons are redrawn from the stored preferences, not from activePlaylist's fields.
     */
    private void updateIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL and any other value share the plain icon and inactive tint; SHUFFLE keeps the
     * drawable already on the button and only switches it to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the shown list and the service's list, redraws the icon,
     * stores the mode as PLAYLIST_MODE and shows info as a toast when given. activePlaylist is
     * shuffled first so the service's list can be compared against that new order below.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }
        // The service's list is reshuffled only when there is no shown list or hasSameOrder
        // reports a different order from the one just produced; when the service holds the very
        // instance shuffled above, that shuffle already reaches it.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (activePlaylist == null || !playlist.hasSameOrder(activePlaylist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes the file before returning; getShuffleMode, updateIcons and
        // onPrepareOptionsMenu all read the mode back from here.
        SharedPreferences prefs = getSharedPreferences(ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass null, so only the toolbar buttons produce a toast.
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            // OFF draws the plain repeat icon with the inactive tint, ONE_TRACK switches to the
            // repeat-one icon with the active tint, and ALL_TRACKS uses the plain icon with the
            // active tint.
            switch (repeatMode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the shown list, redraws the icon, stores it as
     * REPEAT_MODE and shows info as a toast when given; with no service or list those steps are
     * skipped and the stored value still changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (activePlaylist != null) {
            activePlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * One listener receives both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal without a button, such as the back key, so callers reset their
     * pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Storage step of setting a sound, reached once write-settings access is present. The context
     * type and row are stored first so that onRequestPermissionsResult, called later with the
     * request code, still knows which row to use.
     */
    private void setAsSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Without the permission nothing is set now; the sound is applied from
        // onRequestPermissionsResult if the user grants it.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and the permission is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the context type here, so the
                                // result arrives under code 1, 2 or 3 and
                                // onRequestPermissionsResult maps it to a ringtone type.
                                ActivityCompat.requestPermissions(Audio283087.this,
                                        new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                // Requested straight away; the result arrives in onRequestPermissionsResult under
                // the same context-type code.
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Context types map onto ringtone types: 1 to 1, 2 to 2, and alarm's 3 to 4. For
            // example, choosing alarm on row 5 calls setItemAsSound(5, 4).
            switch (requestCode) {
            case contextTypeRingtone:
                setItemAsSound(position, 1);
                break;
            case contextTypeNotificationSound:
                setItemAsSound(position, 2);
                break;
            case contextTypeAlarmSound:
                setItemAsSound(position, 4);
                break;
            default:
                break;
            }
            // The pending pair is cleared after direct use so a later onActivityResult finds
            // nothing to replay.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service's list matches
     * activePlaylist; with playing true but the service on another list, play stays visible. A
     * button missing from the layout is looked up again on the next call.
     */
    private void updateControls(boolean playing) {
        boolean isActive = playing && isPlayingActivePlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a list matching the shown one, whatever its playback state: a
     * paused or stopped service on this list still counts. False before the service has connected.
     */
    private boolean isPlayingActivePlaylist() {
        return audioService != null && activePlaylist != null && activePlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions have no such runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * True when a file exists at the path the cache service gives for this url. Without a cache
     * service, or for a null or empty url, the answer is false. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFile(String itemUrl) {
        boolean isCached = false;
        if (cacheService != null && itemUrl != null && itemUrl.length() > 0) {
            String path = cacheService.getItemPath(itemUrl);
            File file = new File(path);
            isCached = file.exists();
        }
        return isCached;
    }

    /**
     * Compared by isNewHtml, restored in onCreate and saved in onSaveInstanceState under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * A null url is never new; any other url is new unless it equals lastBadHtml, so with
     * lastBadHtml null every non-null url is new. onPrepareDialog uses this to choose between
     * fetching a live stream's metadata and showing an empty result at once.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Result path of a track-info lookup: the task and item are dropped at once, so cancelling the
     * progress dialog finds nothing to cancel and the saved state records no request, and the
     * dialog work is posted to handler, which runs it on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog instead of only hiding it,
                    // so a later showDialog for it builds a new one.
                    Audio283087.this.removeDialog(dlgIdRemoteProgress);
                    updateTrackInfo(item, metadata);
                    // A new result always opens at the top; a saved offset only matters when the
                    // dialog is rebuilt after a restart.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(dlgIdTrackInfo);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Readies the track-info dialog for a lookup's result: the finished lookup and its item are
     * dropped, so the progress dialog's cancel listener finds no task and onSaveInstanceState
     * saves no request, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * True from the moment the track-info dialog is requested until its OK button or a cancel; it
     * is saved and restored, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, captured in onSaveInstanceState and applied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * These track-info fields are what onPrepareDialog shows; a null or empty field hides its row,
     * and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is saved as "GettingTrackInfo", and finding it on
     * restore counts as a pending track-info request in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Lookup running behind the progress dialog; cancelling that dialog cancels this task.
     */
    TrackInfoTask trackInfoTask;

    /**
     * For a stream with metadata, the stream title follows the item title after a blank line. The
     * stream section lists status, listeners and bitrate. Artist, album and year are emptied, so
     * onPrepareDialog hides those rows. Metadata identical to StreamMetadata.empty() is treated
     * like null.
     */
    private void updateTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // With item title "Radio" and stream title "Song", the title becomes "Radio", two
            // separators, then "Song"; an empty stream title leaves just "Radio".
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value reads as online; the five formatted string resources are
            // joined by line separators in the order status, current and unique listeners, peak,
            // maximum, bitrate.
            trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                 getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                 getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                 getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                 getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description is taken in both cases; a null or empty description hides that row.
        trackInfoDescription = item.description;
    }

    /**
     * First step of setting a sound when write-settings access is missing: the context type and
     * row are stored, and OK opens the system screen for this package under
     * REQUEST_WRITE_SETTINGS. onActivityResult checks the access again and continues with
     * setAsSound; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode,
                                      final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        Audio283087.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * The SAVE intent carries only the file name; the list to write reaches the manager through
     * its static current playlist, which is set to activePlaylist before the service is started.
     * The PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.action.SAVE", null, this, Audio283087_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        Audio283087_PlaylistManager.setCurrentPlaylist(activePlaylist);
        startService(intent);
    }

    /**
     * -1 marks no pending request; setAsSound and requestWriteSettings fill both, and the
     * permission and settings callbacks consume and reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Hands a newly arrived list to the service without losing its place. When the service already
     * has a list that isEqualTo does not match with activePlaylist, the new list must match it, or
     * the service is left alone; otherwise the current index is carried over and the playback
     * state copied before the service is switched to the list.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(activePlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is kept only if the new list's item there is the item
                    // the service is actually playing. Otherwise the current item is looked up in
                    // the new list, first as an item and then by its url. When nothing is playing
                    // the index becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !playlist.isValidIndex(index) || !playlist.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, with the service on index 3 playing X while the new list has Y
                    // at 3 and X at 5, the index becomes 5. If the result is -1 or outside the new
                    // list, the list keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a list, including when that list was equal to
                // activePlaylist.
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list yet, which then receives this one;
            // startIndex is reset to 0 on every handover in this class.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one shared Toast gets the new text and is
     * shown again.
     */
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
     * A base colour of -1 means none was chosen: the tint then comes from the text colour of the
     * toolbar theme, or stays as it was when no toolbar theme is set. The inactive tint is the
     * theme's secondary colour for that tint, or the tint itself without a toolbar theme.
     */
    private void applyColors(int baseColor) {
        if (baseColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                tintColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            tintColor = baseColor;
        }
        inactiveTintColor = tintColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveTintColor = ThemeUtils.getSecondaryColor(themedContext, tintColor);
        }
        // The active parts of the bar take the tint; shuffle and repeat get the inactive tint here
        // until updateShuffleIcon and updateRepeatIcon apply the current modes.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * Checks run in this order, each failure showing its own long toast: external storage mounted,
     * a list present, a valid row, not a live stream, and for ringtone type 1 a phone radio. The
     * work itself is done by SetRingtoneService, which receives the item, the list's folder and
     * the type.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (activePlaylist != null) {
                AudioItem item = activePlaylist.isValidIndex(position) ? activePlaylist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show(); 
                    } else if (hasCellular() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like setCurrentTime and setTrackTitle, a view missing from the layout is looked up again on
     * each call and the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated first, so the text survives in the saved state even when the title
        // view cannot be found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Plays a row of the shown list: the list's cursor is moved, the service gets the list with
     * startIndex 0 and autoplay off, and the play action is sent with TRACK_INDEX. Without a
     * connected service only the cursor moves.
     */
    private void playTrack(int position) {
        if (activePlaylist != null) {
            activePlaylist.setCurrentIndex(position);
        }
        // The adapter row position is taken to be the playlist index; recyclerView is used without
        // a null check, so this relies on onCreate's lookup having succeeded.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(activePlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets updateSeekBar put the service's now-playing text
            // for the new track into the title.
            titleView = null;
            // Without a binding yet, the same play intent is used to bind and the connection
            // callback refreshes the seek bar; with a binding the bar is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the four track resource arrays. A playlist built
     * by PlaylistExpander with the list id, current modes and this class name is installed as the
     * manager's current playlist first. The result arrives as PLAYLIST_EXPANDED, and the refresh
     * animation runs until then or until an ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283087_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio283087_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283087_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283087_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283087_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283087_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the current list; then scrolls
     * to the row stored as listIndex by saveListPosition, 0 when nothing was stored.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, activePlaylist, R.layout.audio_list_row_audio283087));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(activePlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // Needs both a list and a connected service; when either is missing the flag stays
            // set, and playbackConnection acts on it once the service connects.
            if (needsRefresh && activePlaylist != null && audioService != null) {
                boolean sync = activePlaylist.matches(audioService.getPlaylist());
                // With needsRefresh set, the first track is started when the service is stopped,
                // or when it is paused on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, with OFF when nothing is stored; a stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Used when no preferences object is available: the shown list's mode, then the service's,
        // then OFF.
        if (repeatMode == null) {
            if (activePlaylist != null) {
                repeatMode = activePlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL, with the
     * same fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (activePlaylist != null) {
                shuffleMode = activePlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Acts only once currentTimeView is known; visibility is restored because the blink may have
     * stopped on its invisible phase.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if it is not cached yet and sets it and the elapsed time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Each tick flips the elapsed-time view: with blinkOn false it goes INVISIBLE and blinkOn
     * becomes true, and the next tick makes it VISIBLE again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stores the first fully visible row as listIndex for refreshList, 0 when no row is fully
     * visible (NO_POSITION), together with the shown list's playback state and current index.
     * Called from onPause and before a refresh rebuilds the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int selectedItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedItemPosition == RecyclerView.NO_POSITION) {
                selectedItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", selectedItemPosition);
                    if (activePlaylist != null) {
                        prefsEditor.putString("playerState", activePlaylist.playbackState.name());
                        prefsEditor.putInt("currentTrack", activePlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Keeps the cache service reference and switches the service to this activity's own cache file
     * as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio283087_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * On connection the shown list and the service's list are reconciled. A service with no list
     * or an empty one receives activePlaylist; a matching list is adopted, so both sides share one
     * instance with its index and state and the adapter is pointed at it; any other list is left
     * playing untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service is shown by a blinking elapsed time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (activePlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(activePlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (activePlaylist.matches(playlist)) {
                    activePlaylist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A deferred request to start the first track is carried out now that the service
                // is available.
                if (needsRefresh) {
                    Audio283087.this.playTrack(0);
                    needsRefresh = false;
                }
            }
            // Icons are redrawn last, after any list swap, from the stored modes.
            updateIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The refresh menu item exists only after onCreateOptionsMenu; before that the request is
     * remembered in progressPending and replayed there.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears both the spinner and any remembered request, so a menu built later shows no spinner.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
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
     * A swatch colour of -1 leaves the control bar background unchanged; the chosen colour, where
     * -1 means theme colours, is passed on to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int chosenColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(chosenColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is answered by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TITLE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283087_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dispatches the control bar clicks; play, pause and stop need a connected service and do
     * nothing without one, while previous and next can still move the shown list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the shown list to the service and starts it at the list's current
                // index, or 0 when there is no list, with PLAYER_TYPE 0.
                if (audioService != null) {
                    audioService.setPlaylist(activePlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", activePlaylist != null ? activePlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the service even when it is playing another list.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it moves between tracks itself; otherwise only
                // the shown list's cursor moves and the rows are redrawn, without starting
                // playback. With no list at all, a no-playlist toast appears.
                if (isPlayingActivePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (activePlaylist != null) {
                    activePlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingActivePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (activePlaylist != null) {
                    activePlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between its two modes; the repeat button below cycles
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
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
     * Share is pinned to the toolbar with its icon, or removed when disabled. The refresh item is
     * kept only when refreshPending is set, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            // progressPending survives in the saved state, so a spinner requested before a restart
            // is restored here.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // With refreshItem null, startRefreshAnimation only records its request in
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Set when a spinner is wanted but the refresh item does not exist yet; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps the refresh item; set for expandable lists and saved as
     * "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh item.
     */
    private MenuItem refreshItem;

    /**
     * Runs each time the menu is shown and checks the radio items that match the stored modes, so
     * changes made with the toolbar buttons appear in the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleModeSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;

                }
                MenuItem repeatModeItem = repeatModeSubmenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to the playback service once per start, registers the three receivers, and refreshes
     * the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a start that follows playTrack's own bind from binding a second time
        // before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; binding alone does not
            // deliver the START action to onStartCommand.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, so a start without a preceding
        // stop does not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283087.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the connection arrives the seek bar is disabled; onServiceConnected calls this
        // again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped activity, an expandable list is refreshed according to the manager's
     * stored status: EXPANDED triggers a new expansion, SAVED a load with the 24-hour limit, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio283087_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles the cache service's record for each url in the shown list
     * with the cache settings, the files on disk and the service's playback. It returns true when
     * it changed a record, and onPostExecute then redraws the rows. owner must be set before
     * execute; the pass reads the activity's fields from its background thread and stops early
     * once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio283087 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            if (owner.activePlaylist != null && owner.cacheService != null) {
                boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                boolean isPrefetchingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Playback states are mirrored only when the service is on this list; for
                    // another list currentItem is AudioItem.empty().
                    boolean isSamePlaylist = owner.activePlaylist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.activePlaylist.size();
                    for (int i = 0; i < count && !isCancelled() ; i++) {
                        AudioItem item = owner.activePlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only urls the cache service already holds are checked for their
                            // downloaded flag and state.
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only when
                                    // CacheSettings.isCacheEnabled() is set and the cached file
                                    // still exists. In every other case the flag is cleared.
                                    boolean deleteEnabled = isCachingEnabled && owner.isCachedFile(url);
                                    if (!deleteEnabled) {
                                        owner.cacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are downloaded when they can
                                // be and are not live streams; the else branch runs for every
                                // other state, including QUEUED while auto-download is off.
                                if (isPrefetchingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current item on this list is reset to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isSamePlaylist || !isCurrentItem) {
                                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused, each counting as a change; in any other
                            // service state it is left as it is.
                            if (isSamePlaylist) {
                                if (isCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                            result = true;
                                        } else {
                                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                            result = true;
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded flags are checked.
                    int count = owner.activePlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.activePlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean deleteEnabled = isCachingEnabled && owner.isCachedFile(url);
                                    if (!deleteEnabled) {
                                        owner.cacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so AsyncTask can carry it to onPostExecute.
            return new Boolean(result);
        }

        /**
         * Runs on the main thread; rows are redrawn only when the pass changed something and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isModified = (Boolean) result;
            if (!isCancelled() && isModified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters the three receivers, drops cached views and stops the spinner; onStart
     * sets the binding and receivers up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio283087_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also clears bindRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cleared so the next updateSeekBar looks the seek bar up again and rewrites the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops the blinking so its runnable no longer changes the time view after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 until onCreate asks DisplayNames for its default; the style names the app in share texts
     * when no track text is available.
     */
    int displayNameStyle = -1;

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list, restores the saved track-info
     * and menu state, then either asks the manager for the list, builds it from resources, or
     * waits for a load already in progress. Ads, the music volume stream, the display rotation and
     * theme colours are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283087_activity_title);
        // With the inflated id set to NO_ID, the inflated layout keeps the id from its own file;
        // onToolbarSwatchReady later looks R.id.music_controls up again as a LinearLayout.
        ViewStub controller = (ViewStub)findViewById(R.id.music_controls);
        if (controller != null) {
            controller.setLayoutResource(R.layout.music_controls);
            controller.setInflatedId(ViewStub.NO_ID);
            View inflated = controller.inflate();
            if (inflated == null) {
                controller.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached; both get this activity as click listener.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Several methods use recyclerView without a null check, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (displayNameStyle == -1) {
            displayNameStyle = DisplayNames.getDefaultId(this);
        }
        boolean showTrackInfo = false;
        // A restored pendingItem or a dialog that was showing both count as a track-info request,
        // which makes the load below pass 0 as maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            } else if (showingTrackInfo) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so a request to start track 0 never outlives a restart.
        needsRefresh = false;
        // When no load is already running, expandable tracks go through the manager; otherwise the
        // list is built right away from the four resource arrays with the stored modes, and shown.
        if (!Audio283087_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283087_track_types, R.array.Audio283087_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the menu for expandable lists.
                refreshPending = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio283087_track_files,
                        R.array.Audio283087_track_titles,
                        R.array.Audio283087_track_descriptions,
                        R.array.Audio283087_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                activePlaylist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load started before the restart is still running, and its broadcast will install
            // the list. Only a fresh create recomputes expandability here, as after a restart the
            // saved flags are used; if the manager is expanding, the spinner is shown again.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio283087_track_types, R.array.Audio283087_track_files);
            }
            if (Audio283087_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads are placed into the contentAdLayout container.
        AdManager.attach(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies a chosen colour.
        applyColors(-1);
    }

    /**
     * Switches for the context menu entries, checked again in onContextItemSelected; showShareMenu
     * decides whether the toolbar share item stays.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    private boolean showShareMenu = true;

    /**
     * The row position becomes the menu item id and the action its group id, so
     * onContextItemSelected reads both back; choosing alarm on row 5 yields group 3 and id 5.
     * Nothing is added for a position outside the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (activePlaylist != null && activePlaylist.isValidIndex(itemPosition)) {
            AudioItem item = activePlaylist.getItem(itemPosition);
            if (item != null) {
                // Track info is offered only for a real item; otherwise the menu gets a generic
                // title.
                menu.setHeaderTitle(item.title);
                menu.add(contextTypeTrackInfo, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (showRingtoneOption && hasCellular()) {
                menu.add(contextTypeRingtone, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(contextTypeNotificationSound, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(contextTypeAlarmSound, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(contextTypeShareItem, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id is the row; an item id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int position = menuItem.getItemId();
        if (position != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
            case contextTypeRingtone:
                if (showRingtoneOption) {
                    // Setting a sound first needs write-settings access; without it,
                    // requestWriteSettings sends the user to the system screen and
                    // onActivityResult resumes with setAsSound.
                    if (canWriteSettings()) {
                        setAsSound(contextTypeRingtone, position);
                    } else {
                        requestWriteSettings(contextTypeRingtone, position);
                    }
                }
                break;
            case contextTypeNotificationSound:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setAsSound(contextTypeNotificationSound, position);
                    } else {
                        requestWriteSettings(contextTypeNotificationSound, position);
                    }
                }
                break;

            case contextTypeAlarmSound:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setAsSound(contextTypeAlarmSound, position);
                    } else {
                        requestWriteSettings(contextTypeAlarmSound, position);
                    }
                }
                break;

            // Sends the item's text as plain text with ACTION_SEND; the app's display name is used
            // when that text comes out empty.
            case contextTypeShareItem:
                if (showShareOption) {
                    Intent intent = null;
                    if (activePlaylist != null) {
                        AudioItem audioItem = activePlaylist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, DisplayNames.getName(this, displayNameStyle));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            // The item is stored and the progress dialog shown; onPrepareDialog for that dialog
            // starts the actual lookup.
            case contextTypeTrackInfo:
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(dlgIdRemoteProgress);
                    }
                }
                break;

            // Live streams and items that cannot be downloaded are ignored. A bound cache service
            // is called directly; otherwise the DOWNLOAD intent is sent with AUTOPLAY true.
            case contextTypeDownloadAndPlay:
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as download-and-play, with autoplay false.
            case contextTypeDownload:
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Needs a bound cache service; without one nothing happens.
            case contextTypeRemoveFromCache:
                if (activePlaylist != null && cacheService != null) {
                    AudioItem audioItem = activePlaylist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case contextTypePlay:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case contextTypeContinue:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current item of the list the service is
            // playing.
            case contextTypePause:
                if (audioService != null && activePlaylist != null) {
                    if (activePlaylist.matches(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case contextTypeStop:
                if (audioService != null && activePlaylist != null) {
                    if (activePlaylist.matches(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // For the service's current row the track is sought back to 0 and its saved progress
            // cleared; for any other row only the saved progress is cleared, which needs a bound
            // cache service. Rows are redrawn when either happened.
            case contextTypeRestart:
                if (audioService != null && activePlaylist != null) {
                    boolean itemChanged = false;
                    if (activePlaylist.matches(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String url = activePlaylist.getUri(position);
                            cacheService.setItemProgress(url, 0);
                        }
                        itemChanged = true;
                    } else if (cacheService != null){
                        String url = activePlaylist.getUri(position);
                        cacheService.setItemProgress(url, 0);
                        itemChanged = true;
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A bound cache service deletes the item directly; otherwise a DELETE intent is sent.
            case contextTypeDeleteFile:
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The track-info view is
     * kept in trackInfoView for onPrepareDialog to fill, and both OK and cancel end
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
        case dlgIdTrackInfo:
            trackInfoView = LayoutInflater.from(Audio283087.this).inflate(R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(Audio283087.this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

        // An indeterminate progress dialog; cancelling it cancels the running lookup, forgets the
        // item and discards the dialog, but only while a task is running.
        case dlgIdRemoteProgress:
            ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(dlgIdRemoteProgress);
                    }
                }
            });
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    /**
     * Runs before each display of a managed dialog: for track info it fills the kept view, and for
     * the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == dlgIdTrackInfo) {
            // Fills the view only while showingTrackInfo is set and the view exists; a null or
            // empty title shows the track_has_no_title text instead.
            if (showingTrackInfo && trackInfoView != null) {
                View heading;
                View line;
                TextView text;
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section below follows one rule: heading, divider line and text are shown
                // together when the text is non-empty and all hidden otherwise. Since
                // updateTrackInfo empties artist, album and year, those rows stay hidden for its
                // results.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the text
                        // has been laid out; trackInfoScrollY is 0 for a fresh result.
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == dlgIdRemoteProgress) {
            // The lookup depends on the item: a live stream gets a metadata fetch, an asset is
            // read from the app's assets, and anything else goes to RemoteInfoTask; each task is
            // kept in trackInfoTask so a cancel can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A url equal to lastBadHtml is not fetched; the item is shown with empty
                    // stream metadata at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio283087MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio283087TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = activePlaylist != null ? activePlaylist.folder : null;
                            // The asset path joins the list's folder and the item uri: folder
                            // "audio" with uri "a.mp3" opens "audio/a.mp3", and a null or empty
                            // folder opens "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio283087.this.removeDialog(dlgIdRemoteProgress);
                                        Toast.makeText(Audio283087.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio283087TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Saves the pending lookup, the track-info fields and dialog state, the spinner and refresh
     * flags, expandability and the title text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Turns playback broadcasts into UI updates, but only while the service's list matches the
     * shown one; broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingActivePlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as a PlaybackState constant name; valueOf throws when it
                    // is missing or unknown.
                    String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and pause, stops blinking and zeroes the bar;
                    // Stopped zeroes it too and shows play; Playing restarts progress updates;
                    // Paused shows play and blinks the time.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlink();
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updateControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                    }
                    // Rows are redrawn after each state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text is blanked when the service is
                    // stopped and the title does not already read no_track, which matches the
                    // Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                               audioService.getState() == AudioService.PlaybackState.Stopped &&
                               statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the rebuild so refreshList can return to it.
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

        // Repeat items count as handled only while a list is shown.
        case R.id.repeat_mode_off:
            if (activePlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (activePlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (activePlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        // The share text prefers the service's now-playing text when the service is prepared, plus
        // the uri for a remote item; without a prepared service the shown list's current item is
        // described; when both give nothing the app's display name is used. For example, remote
        // item "Show" at uri U gives the listening_to text for "Show", a space, then U.
        case R.id.share:
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item1.uri;
                }
            } else if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(activePlaylist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, DisplayNames.getName(this, displayNameStyle));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
            break;

        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Result of the storage permission request made with a context type as its code: a grant sets
     * the pending row with the mapped ringtone type 1, 2 or 4, and a denial does nothing. The
     * pending pair is cleared after every result, whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case contextTypeRingtone:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPosition, 1);
            }
            break;

        case contextTypeNotificationSound:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPosition, 2);
            }
            break;

        case contextTypeAlarmSound:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingPosition, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position is saved whenever the activity leaves the foreground, so refreshList can
     * restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * Starts blinking the elapsed time for a paused service.
     */
    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Back from the write-settings screen, access is checked again; if it was granted and a
     * request is pending, setAsSound continues with the storage permission step, and otherwise the
     * pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setAsSound(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the seek bar from the service: enabled only while the service holds this list, max
     * set to the duration, title refreshed when titleView was cleared, position and total time
     * shown with 0:00 for -1, and a progress update scheduled after 1000 ms while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrack or onStop, or before the view was first
                    // looked up, so only then is the title replaced here.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater keeps rescheduling itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Updates from progressUpdater arrive with fromUser false and are not sent
                        // back as seeks; a drag while the service is on another list only moves
                        // the displayed time.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingActivePlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // The play/pause buttons follow the service's own playing flag.
                updateControls(audioService.isPlaying());
            } else {
                // Without a service holding this list the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second while playing; a position of -1 shows 0:00 in the
     * time view. The chain ends by itself when playback stops or the seek bar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
