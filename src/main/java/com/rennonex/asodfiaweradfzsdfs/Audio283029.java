/*
 * An Android activity that lists one playlist's tracks and drives a bound AudioService by sending
 * it intents for play, pause, stop, previous and next, with a seek bar, shuffle and repeat
 * controls. The playlist is either built at once from four resource arrays or, when expandable,
 * loaded and expanded by Audio283029_PlaylistManager. That manager hands the result over through
 * its static current playlist and reports through broadcasts that PlaylistManagerReceiver handles.
 * Playback state comes back through AudioServiceReceiver broadcasts and a one-second
 * positionUpdater loop, while shuffle and repeat modes are kept in shared preferences and pushed
 * to both the activity's and the service's playlist. Context-menu actions set a track as ringtone,
 * notification or alarm sound through a permission chain ending in SetRingtoneService, share text,
 * or look up track info into dialogs 2 and 3. The binding and receivers set up in onStart are
 * released again in onStop.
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

public class Audio283029 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugMode = true;

    /**
     * One static checker shared by every instance; isParentReachable asks it whether the parent
     * screen is reachable for the "material" key.
     */
    private static AndromoActivity.ParentChecker defaultPreferences = new AndromoActivity.ParentChecker();

    /**
     * Saved-playlist file and asset folder. The four array resources below are always passed
     * together, both to fromResources and to the playlist manager.
     */
    private static final String PlaylistFilename = "Audio283029_playlist.json";
    /**
     * Also serves as the playlistId given to both playlist builders, and as the asset folder
     * prefix when track info is read and playlist is still null.
     */
    private static final String PlaylistFolder = "Audio283029/playlist_768836_703316_283029";
    /**
     * Handed to AudioCacheService.switchCache when the cache connection comes up, so cache entries
     * for this screen are kept under their own file.
     */
    private static final String CacheFilename = "Audio283029_cache.dat";
    private static final int FileTracksArrayResId = R.array.Audio283029_track_files;
    private static final int TitleTracksArrayResId = R.array.Audio283029_track_titles;
    private static final int DescriptionTracksArrayResId = R.array.Audio283029_track_descriptions;
    private static final int TypeTracksArrayResId = R.array.Audio283029_track_types;

    /**
     * Dialog ids for showDialog/removeDialog: 2 shows gathered track info, 3 is the indeterminate
     * progress dialog shown while the lookup runs; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    private int toolbarColor;
    /**
     * Starting tint values; updateControlTints replaces both, first from onCreate with -1 and
     * later from onToolbarSwatchReady.
     */
    private int primaryTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    /**
     * Set by audioServiceConnection once the binder arrives and cleared in onDestroy; most
     * controls do nothing while it is null.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect;
     * serviceBindRequested stops onStart and beginPlayback from issuing a second bindService while
     * one is pending. onStop resets both after unbinding so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass over cache state; onStop cancels it so it does not outlive the visible
     * activity.
     */
    private CacheStateTask cacheStateTask;
    private CacheSession cacheConnectionHandle;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from DisplayNames.getDefaultId, and the share
     * actions use it for the fallback text when there is nothing to describe.
     */
    int appNameId = -1;
    /**
     * Pending ringtone request kept across the permission and settings round trips: the code is 1
     * (ringtone), 2 (notification) or 3 (alarm) and the arg is the track's position. Both are -1
     * when nothing is pending, and every path that finishes or abandons a request puts them back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * When true, refreshList and onServiceConnected restart playback at track 0 and then clear it;
     * onCreate starts it at false.
     */
    private boolean pendingRefresh;
    private PlayerType playbackSource = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Gate both the context-menu entries that onCreateItemContextMenu adds and the matching
     * handlers in onContextItemSelected; they are all true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareTrackMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private int displayRotation = -1;

    /**
     * True while dialog 2 should be showing. It is saved with instance state, cleared by the
     * dialog's OK and cancel handlers, and when set at recreation it makes onCreate load the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view: captured in onSaveInstanceState while
     * the dialog is showing, reset to 0 for each new result, and reapplied after layout by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section of dialog 2. They are saved and restored with instance state
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending. It is parcelled
     * into the saved state, so after recreation dialog 3's onPrepareDialog starts the lookup
     * again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel handler and onDestroy cancel it, and
     * prepareTrackInfoDialog and showTrackInfo drop it once a result is in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from another thread, hence volatile. It is saved and restored with instance state
     * and compared by isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Chooses between the manager's load/expand path and building the list directly from
     * resources, and also decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * The refresh menu item, or null before the options menu exists or when the refresh action was
     * removed; showRefreshProgress and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu then
     * starts it. It is also saved with instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean configChangeRetained;

    /**
     * Reads "REPEAT_MODE" from the named preferences file, defaulting to OFF's name, so with
     * nothing stored the result is OFF. valueOf throws for a stored name that is not a RepeatMode
     * constant. The fallback chain below only runs when no preferences object was returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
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
     * Same pattern as getSavedRepeatMode, but under the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default; setShuffleMode writes that same key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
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

    /**
     * Builds the share text "title (artist, album, year)" from the non-empty fields, then formats
     * it into R.string.listening_to. For example, title "T", artist "A", no album and year "Y"
     * gives "T (A, Y)". An item with no title uses its uri, and a null item formats an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                status = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album and year is present,
                // and those present are joined with ", " in that order; a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum)
                            status += ", " + album;
                        if (hasYear)
                            status += ", " + year;
                    } else {
                        if (hasAlbum) {
                            status += album;
                            if (hasYear)
                                status += ", " + year;
                        } else if (hasYear) {
                            status += year;
                        }
                    }
                    status += ")";
                }
                // Remote items also carry their uri after a space so the link can be shared.
                if (item.isRemote()) {
                    if (status.length() > 0)
                        status += " ";
                    status += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    status = item.uri;
                else
                    status = "";
            }
        } else {
            status = "";
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * WRITE_SETTINGS became a special permission on API 23 (M); on older releases the result stays
     * true and only the storage permission is asked for.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * First step of the ringtone chain on M and later. The request is stored, and OK opens the
     * system screen for this package with request code 50. onActivityResult then re-checks
     * canWriteSettings and resumes with requestStoragePermission using the stored values. Cancel
     * or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                // showConfirmDialog wires this one listener to both the OK and Cancel buttons, so
                // it switches on which button was pressed; Cancel falls through to the default
                // branch and clears the pending request.
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User clicked OK button
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User clicked Cancel button
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no telephony; a missing
     * TelephonyManager is treated as a phone. The result hides the ringtone menu item and makes
     * setAsRingtoneOrSound refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of the ringtone chain. If storage write is already granted, the action runs at
     * once and the pending values are cleared. Otherwise a request is made, directly or after a
     * rationale dialog, and the answer arrives in onRequestPermissionsResult, which reads the
     * stored pendingRequestArg.
     */
    private void requestStoragePermission(int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK button
                                ActivityCompat.requestPermissions(Audio283029.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicked Cancel button
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; onRequestPermissionsResult
            // uses the same mapping, so the two switches must change together.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws, so callers pass only
     * those constants.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without telephony.
     * Each failed check shows a long toast naming the problem. Otherwise the item, the playlist
     * folder and the type go to SetRingtoneService, whose outcome is broadcast back.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        Context appContext = Audio283029.this;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(appContext, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(appContext, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(appContext, SetRingtoneService.class);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(appContext, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(appContext, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(appContext, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the index in the playlist, then starts playback only if the adapter has an item
     * there and the service is bound. It hands the service this playlist, with startIndex 0 and
     * autoplay off, and sends the play action with TRACK_INDEX. It rebinds when the connection has
     * dropped, and otherwise refreshes the seek bar at once.
     */
    private void beginPlayback(int index) {
        Context appContext = Audio283029.this;
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, appContext, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next updateSeekBar call setTrackTitle with the
            // service's now-playing text, because it only does so when this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, repaints the indicator, and
     * commits the mode to preferences synchronously so later getSavedRepeatMode calls see it. A
     * null or empty toastMessage shows nothing, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // also need to update playlist for case where service isn't running
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        /* commit mode change to preferences */
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the activity's playlist first, shuffling it when turning shuffle on, and
     * then on the service's playlist; the indicator and the "PLAYLIST_MODE" preference follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // reshuffle the service's playlist unless it already has this playlist's order
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true))
                currentPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; in every other
     * case play is shown. The two buttons are kept mutually exclusive, and both views are looked
     * up lazily because onStop does not clear them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean serviceSaysPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (serviceSaysPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (serviceSaysPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Last title text passed to setTrackTitle, kept even when the view is missing. It is saved
     * with instance state and compared with R.string.no_track by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Flips on every blinker tick, so the current-time view alternates between visible and
     * invisible while paused.
     */
    private boolean statusVisible = false;
    // blinks the current time while playback is paused
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * The text is stored before the view lookup so it can be restored after recreation even when
     * the layout lacks R.id.track_title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Leaves the current-time view visible after stopping, so a blink cannot leave it hidden;
     * nothing happens until that view has been looked up.
     */
    private void stopBlinking() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (statusBlinker != null)
            statusBlinker.start();
    }

    /**
     * Puts the bar and the current-time text back to zero, as used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Primary tint marks shuffle as on and accent tint marks it as off; only the SEQUENTIAL branch
     * also resets the icon. The default label sits before SEQUENTIAL, so any other value falls
     * through into the SEQUENTIAL branch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
     * with accent tint for off and primary tint for the two on modes. Unknown values fall through
     * into OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the modes from preferences rather than from the playlist, so the indicators follow the
     * saved values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * A tint of -1 means: take the toolbar theme's text color, if the theme attribute is set. The
     * accent tint is the theme's secondary color derived from the primary tint, or equals the
     * primary tint when no toolbar theme is set. Transport buttons and texts get the primary tint,
     * and both mode indicators get the accent tint.
     */
    private void updateControlTints(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            primaryTint = tint;
        }
        accentTint = primaryTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryTint);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryTint);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryTint);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * "listIndex" that savePlaylistState stored. That value lives in the activity's own
     * preferences, not in the named file used for the modes.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283029));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            /* if we had a refresh pending then restart from the first track of the updated playlist */
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean newPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    beginPlayback(0);
                } else if (audioService.isPaused()) {
                    if (!newPlaylistIsPlaying) {
                        /* load track 0 of the new playlist */
                        beginPlayback(0);
                    }
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex", with NO_POSITION becoming 0, plus the
     * playlist's playback state and current track. It does nothing until the layout manager
     * exists. onPause and the refresh action call it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == RecyclerView.NO_POSITION)
                savedIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", savedIndex);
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
     * Asks the playlist manager to load the saved playlist file, passing the maximum age. Callers
     * pass 86400000 ms (24 × 60 × 60 × 1000, one day) or 0. The outcome arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.action.LOAD", null, this, Audio283029_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays, carrying the saved modes. The template goes
     * to the manager through its static setCurrentPlaylist rather than the intent, and it is set before
     * startService so it is in place when EXPAND arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283029_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = PlaylistFolder;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio283029_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", FileTracksArrayResId);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", TitleTracksArrayResId);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DescriptionTracksArrayResId);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", TypeTracksArrayResId);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PlaylistFilename);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Like expandPlaylist, the playlist is handed to the manager through its static setter before
     * the SAVE intent is sent. onStop and the LOADED broadcast call it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.action.SAVE", null, this, Audio283029_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Audio283029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The spinner can only go on an existing menu item, so before onCreateOptionsMenu runs the
     * request is recorded in startProgressWhenReady and started there.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // start once the options menu has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
     * recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Restores the refresh item's normal look and drops any deferred spinner request; called when
     * expansion finishes or fails and from onStop.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the track it is
     * on. When the service has no playlist, the new one is handed over directly. When the
     * service's playlist is not equal to the activity's and does not match the new one, the method
     * returns and the service keeps its own list. Otherwise the current index and playback state
     * are carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used as it stands only when it is set and
                    // newPlaylist's item at it is the item the service is playing. Otherwise the
                    // playing item is looked up in newPlaylist, first as an item and then by URI.
                    // Example: service index 3 while its current item now sits at position 5 of the
                    // new list, so the new index is 5.
                    if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex) || !newPlaylist.getItem(trackIndex).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copying the service's state lets the list show the same playing, paused or
                // stopped state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Re-looks up the bar on each call because onStop clears it. The bar is enabled only while the
     * service holds this playlist. When the service is prepared, the bar's maximum is the
     * duration, a position of -1 shows as 0 and "0:00", and a duration of -1 shows a total of
     * "0:00". The once-a-second updater starts only while playing, and the play/pause buttons are
     * synced at the end.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the programmatic setProgress calls made by
                        // positionUpdater and the receiver, which must not seek. A drag seeks only
                        // when the service holds this playlist, but the time text follows the
                        // thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs once a second through seekBar.postDelayed and reposts itself only while the service
     * reports playing. A null seekBar, as after onStop, or a missing service ends the chain; the
     * STATE_CHANGED Playing case starts it again through updateSeekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int stopPosition = audioService.getPosition();
                    if (stopPosition != -1) {
                        seekBar.setProgress(stopPosition);
                        setCurrentTimeText(TimeFormatter.format(stopPosition));
                    } else {
                        seekBar.setProgress(stopPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service is bound and holds a playlist that matches this one; it gates
     * controls, the seek bar and all AudioServiceReceiver handling.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks the disk for the cached copy of url; it needs the cache service to be bound and url
     * to be non-empty. CacheStateTask calls it off the main thread.
     */
    private boolean isCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getItemPath(url)).exists();
    }

    /**
     * The same listener is attached to both OK and Cancel, which is why the callers switch on the
     * button; cancelHandler covers back and outside taps, which click neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveHandler).setNegativeButton(android.R.string.cancel, positiveHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null is never new.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * A single Toast is created lazily and reused, with its text replaced before each show.
     */
    private Toast toast = null;

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the error paths post through it because lookup callbacks can arrive from
     * elsewhere.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Metadata counts only when it is non-null and not the shared empty() instance, compared by
     * reference. In that case a non-empty song title is added after a blank line, for example
     * title "T" and song "S" give "T", a blank line, then "S", and the online status, listener
     * counts and bitrate fill the shoutcast section. Artist, album and year are cleared, so those
     * sections hide in dialog 2.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero online value counts as online; listener counts and bitrate follow, one
            // per line.
            trackInfoShoutcast = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += lineSeparator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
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
     * Drops the task and item at once, so cancelling the progress dialog afterwards cancels
     * nothing. The rest is posted to mainHandler, so it runs on that handler's thread even when
     * called from a lookup callback. It closes dialog 3, fills the fields, resets the scroll and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Negative positions are ignored; any other position starts playback there through
     * beginPlayback.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            beginPlayback(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected switches on and reads back. Track info (group 6) is offered only when
     * the row has an item, ringtone (group 1) only on devices with telephony, and nothing is added
     * for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareTrackMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283029_activity_title);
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
        return defaultPreferences.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used;
     * canWriteSettings is checked again instead. When a full pending request survives, the chain
     * continues with the storage permission, otherwise it is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; without a bound service the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // if this playlist is loaded in the service then play the previous track, otherwise move the selection
                if (isPlayingThisPlaylist()) {
                    // The previous and next branches only move the selection when this playlist is
                    // not loaded in the service, redrawing the list so the new current row shows.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // if this playlist is loaded in the service then play the next track, otherwise move the selection
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist, so it stays in step with the
                // indicator that updateModeIndicators paints.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                /* cycle through repeat modes: none, one track, all tracks */
                Playlist.RepeatMode savedMode = getSavedRepeatMode();
                switch (savedMode) {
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
     * Switches on the group id set in onCreateItemContextMenu and reads the row position from the
     * item id. An item id of -1 and unknown groups go to the superclass. Every group handled here
     * reports handled even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // On M and later the write-settings permission is asked for first; its result
                    // path in onActivityResult then asks for storage, and only then does
                    // setAsRingtoneOrSound run.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareTrackMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                // An empty text falls back to "listening to" plus the app's
                                // display name.
                                String text = shareText.length() == 0 ? getString(R.string.listening_to, DisplayNames.getName(this, appNameId)) : shareText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    // gettingTrackInfoItem must be set before showDialog, because onPrepareDialog
                    // for dialog 3 reads it to start the lookup.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            gettingTrackInfoItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    // Groups 11 and 12 both download a downloadable, non-live item and differ only
                    // in autoplay: the bound service gets it as the third argument, and the
                    // DOWNLOAD intent used when the cache service is not bound gets it as
                    // AUTOPLAY.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the group does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start playback at the chosen row.
                    beginPlayback(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    beginPlayback(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the chosen row is the current track
                    // of the playlist the service holds; for any other row nothing is sent.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds the row: for the current track the service also seeks to 0, and the
                    // cached progress is reset whenever the cache service is bound. The list
                    // redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Deletes the cached copy, through the bound service if there is one and
                        // otherwise by sending a DELETE intent.
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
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
    public void onCreate(Bundle bundle) {
        // The layout comes from setContentView; the controls stub is then inflated and its buttons
        // wired to onClick. After that comes the list setup, state restore and playlist choice.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio283029_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty controls area takes
            // space.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = DisplayNames.getDefaultId(this);
        boolean restoringTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            boolean wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was pending or dialog 2 was open; either
            // case makes the playlist load with a maximum age of 0.
            restoringTrackInfo = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;
        // Only when the manager is not already loading is a new load started, or the playlist
        // built here. If it is loading, as after a recreation during a load, the pending broadcast
        // will deliver the playlist and only the refresh flags and spinner are restored.
        if (!Audio283029_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, TypeTracksArrayResId, FileTracksArrayResId);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog asks for a saved playlist up to 86400000
                // ms (one day) old; a restart with dialog 2 open passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = PlaylistFolder;
                // A non-expandable playlist is built synchronously from the four arrays with the
                // saved modes, so the list is ready before onStart binds the service.
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, FileTracksArrayResId, TitleTracksArrayResId, DescriptionTracksArrayResId, TypeTracksArrayResId);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // With saved state these flags were already restored above; only a fresh start has to
            // compute them.
            if (bundle == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, TypeTracksArrayResId, FileTracksArrayResId);
            if (Audio283029_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies real
        // colors.
        updateControlTints(-1);
    }

    /**
     * Dialog 2's view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. Its OK and cancel handlers clear
     * showingTrackInfo so it is not reopened after recreation. Cancelling dialog 3 cancels a
     * running lookup, forgets the item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    /**
     * Share is forced to show as an action with its icon, or removed when disabled. The refresh
     * item is kept only for expandable playlists, and a spinner deferred by showRefreshProgress
     * starts here now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup and stops the pause blinker. Dropping the service reference makes
     * later callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Refresh saves the scroll position before expanding so the list can return there. The shuffle
     * entries return false after applying the mode, so the superclass also sees them. Repeat
     * entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // A prepared service supplies its now-playing text, unless that equals
                // R.string.no_track, plus the uri for remote items. Otherwise the playlist's
                // current item is described, and empty text falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? getString(R.string.listening_to, DisplayNames.getName(this, appNameId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track on every pause, so refreshList can scroll back
     * after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChangeRetained = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 each of artist, album, year, shoutcast and
     * description is shown only with non-empty text and hidden otherwise, and a missing title
     * shows R.string.track_has_no_title. For dialog 3 it starts the lookup for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live streams query stream metadata only when isNewBadHtml accepts the URI;
            // otherwise the dialog opens at once with empty metadata. Assets are read from the
            // APK, and other items by URL. A null item, which can happen after recreation, closes the
            // progress dialog with an unable-to-get-track-info toast.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask.Listener listener = new MetadataDownloadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio283029TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : PlaylistFolder;
                            // The asset path is folder plus "/" plus uri, so folder "F" and uri
                            // "a.mp3" give "F/a.mp3". A null or empty folder leaves the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Posted because this runs inside onPrepareDialog, before the dialog has
                            // finished showing; the title and description are shown instead.
                            if (mainHandler != null) {
                                mainHandler.post(new ShowBasicTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Audio283029TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries from the saved modes each time the menu opens;
     * unknown repeat values tick "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the stored action only when the first result is a grant; an empty result array, as for
     * an interrupted request, does nothing. The pending values are cleared in every case,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * For expandable playlists, the manager's last status decides the reload: EXPANDED expands
     * again, SAVED loads a copy up to one day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio283029_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is captured only while dialog 2 shows and its view exists. Otherwise no
     * value is written, and onCreate reads 0. The keys here must match the ones onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds only when neither bound nor pending. Each receiver is registered only when its field
     * is null, which prevents a double registration that onStop's single unregister would leave
     * behind. updateSeekBar then shows whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Bound with the START action and player type 0, the same type the play button sends.
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then undoes onStart:
     * cancels the cache pass, unbinds and resets both bind flags so onStart binds again, and
     * unregisters and nulls every receiver. Clearing the cached views makes them be looked up
     * again, and the seekBar null also ends the position loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio283029_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no toolbar color, leaving the controls' background unchanged; the
     * tint goes through updateControlTints, where -1 again means "from theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        updateControlTints(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to AudioService. The binder is expected to be a ServiceBinder whose
     * serviceReference holds the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Adopts a matching service playlist so the list shows the service's current track. A
        // service with no playlist, or an empty one, is given this one instead, while a service
        // playing a different non-empty playlist keeps it. A pending refresh then starts track 0,
        // and the indicators are repainted from preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // adopt the service's copy of this playlist
                        playlist = servicePlaylist;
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
                if (pendingRefresh) {
                    beginPlayback(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnectionHandle = null;
        }
    };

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
     * Handles the manager's outcome. LOADED and EXPANDED adopt its static current playlist with
     * the saved modes, sync the service and redraw. NOT_LOADED falls back to expanding, and
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adapterSaysPlaying = true;
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the flag turns false when there is no service, or
                // when the service holds a playlist that does not match the old one; a service
                // with no playlist keeps it true, which also keeps audioService non-null at 1981.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    adapterSaysPlaying = false;
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio283029_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // Saved preferences win over the modes stored in the playlist file, so the
                    // modes the user chose last survive a reload.
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded playlist back with the modes just applied; the EXPANDED
                    // branch skips this because expandPlaylist already asks for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (adapterSaysPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    adapterSaysPlaying = false;
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio283029_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (adapterSaysPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283029.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. Otherwise STATE_CHANGED
     * updates buttons, blinking and seek bar per state and redraws the list, POSITION_CHANGED
     * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                        // Preparing shows the pause button early and zeroes the time; Playing
                        // calls updateSeekBar, which sets the maximum and restarts the
                        // once-a-second position loop.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it already shows
                            // R.string.no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newValue = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes R.string.no_track. Non-empty text that arrives after a
                    // stop is blanked unless the title shows no_track, so a stale track name does
                    // not reappear.
                    if (newValue != null && newValue.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            newValue = "";
                    } else {
                        newValue = getString(R.string.no_track);
                    }
                    setTrackTitle(newValue);
                } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorText != null)
                        setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the player's state
    final class CacheStateTask extends AsyncTask {
        /**
         * Read without a null check in doInBackground and onPostExecute, so it has to be set
         * before execute.
         */
        Audio283029 activity;

        /**
         * Walks the playlist, checking cancellation each step. With the service bound it clears
         * stale downloaded flags, queues auto-downloads for QUEUED items, and demotes PLAYING or
         * STREAMING items that are not current to STOPPED. The current item is then marked
         * STREAMING, PLAYING or PAUSED from the service. Without the service only downloaded flags
         * are checked. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isDirty;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The names are used as CacheSettings supplies them: isDeleting is the
                // cache-enabled flag, and isAutoQueuing is the auto-download flag.
                boolean isDeleting = CacheSettings.isCacheEnabled();
                boolean isAutoQueuing = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), which lets isCurrentItem come out false for every row so
                    // any stale playing state is demoted.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    isDirty = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // An item stays marked downloaded only if caching is on and
                                // its cached file exists; in every other case the flag is cleared.
                                if (cacheItem.downloaded && !(isDeleting && activity.isCachedFile(itemUrl))) {
                                    activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                    isDirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item is only downloaded when auto-download is on and it
                                // is downloadable and not live; the else-if means that only
                                // PLAYING or STREAMING states are considered for demotion.
                                if (isAutoQueuing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.audioCacheService.download(item.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                            // The current item's state is written even when it has no cache entry
                            // yet.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        isDirty = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        isDirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    isDirty = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.containsItem(itemUrl) && activity.audioCacheService.getItem(itemUrl).downloaded
                                    && !(isDeleting && activity.isCachedFile(itemUrl))) {
                                activity.audioCacheService.setItemDownloaded(itemUrl, false);
                                isDirty = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                isDirty = false;
            }
            return new Boolean(isDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass was not cancelled,
         * something changed and the recycler exists.
         */
        @Override
        protected final void onPostExecute(Object rawResult) {
            Boolean isDirty = (Boolean) rawResult;
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
