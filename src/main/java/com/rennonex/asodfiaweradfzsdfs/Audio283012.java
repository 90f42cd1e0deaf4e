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
 * The control bar's OnClickListener and PlaylistAdapter's row-click and context-menu callbacks are
 * all implemented here, so taps on the bar and on list rows both lead into this activity's
 * methods.
 */
public class Audio283012 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created along with the activity on the main thread, so anything posted here runs on the UI
     * thread. showTrackInfo and the track-info error paths post through it, which keeps their
     * dialog work on the UI thread whichever thread calls them.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set when dialog 2 is requested and cleared by its OK button or a cancel. It is saved across
     * recreation, it gates the field filling in onPrepareDialog, and in onCreate it switches the
     * playlist load to a max-age value of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view. onSaveInstanceState captures it only while
     * dialog 2 is showing, and onPrepareDialog reapplies it after layout. Each new lookup resets
     * it to 0, so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the values dialog 2 shows. A null or empty value hides that
     * section's heading, divider and text, and all of them are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup started by onPrepareDialog for dialog 3. The progress dialog's cancel and
     * onDestroy use it to stop the work, and finished lookups drop it through showTrackInfo or
     * prepareTrackInfoDialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh entry. When
     * it is null, showRefreshAction records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Last text written to the track title, kept even when the view is missing, so onCreate can
     * put it back after recreation.
     */
    private String statusText;
    /**
     * Compared with a track uri by isNewHtml: a live track whose uri equals this value skips the
     * metadata fetch and opens the dialog with empty metadata. It is volatile, so every read sees
     * the latest write from any thread.
     */
    volatile String lastBadHtml;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reads the repeat mode stored under REPEAT_MODE in the preferences file that setRepeatMode
     * writes, with OFF as the default when nothing was stored. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                android.content.Context.MODE_PRIVATE
        );
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // When no mode came from preferences, the local playlist's mode is used, then the
        // service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Applies one repeat mode to every place it is kept: the service, the local playlist, the
     * indicator icon and the preferences file, so getRepeatMode returns it after recreation.
     * commit() writes synchronously before the toast. A null or empty toastMessage shows nothing,
     * which is how the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                android.content.Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Maps each mode to an icon and a tint: OFF shows the plain repeat icon in secondaryColor,
     * ALL_TRACKS the plain icon in primaryColor, and ONE_TRACK the repeat-one icon in
     * primaryColor. The colors come from applyThemeColors, so the tints follow the theme only once
     * that has run.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Starts at -1 and is filled in onCreate from DisplayNames.getDefaultId. It is later passed to
     * DisplayNames.getName when building the fallback share text.
     */
    int accentColor = -1;
    /**
     * Last toolbar swatch color other than -1, used as the music controls' background.
     */
    private int toolbarSwatchColor;
    /**
     * Pending sound request. The code is 1, 2 or 3 for ringtone, notification or alarm, and the
     * type carries the playlist index of the chosen track. Both hold -1 when nothing is pending,
     * and every refusal, cancel and completion resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. Such a
     * playlist is loaded, expanded and saved through Audio283012_PlaylistManager instead of being
     * built in place. The flag is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next refreshListAdapter or service connection starts track 0 and then clears
     * the flag. onCreate sets it to false.
     */
    private boolean refreshPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. Once the service connects it may be the same object the service
     * holds, so a change made through one field shows through the other.
     */
    private Playlist playlist;
    private CacheSession playlistLoadTask;
    AudioItem gettingTrackInfoItem;
    /**
     * A single Toast that showToast reuses for every status message.
     */
    private Toast statusToast = null;

    /**
     * Builds the share line for a track: the title, then whichever of artist, album and year
     * exist, comma separated in parentheses, then the uri for remote tracks. With no title, the
     * uri alone is used, without details. For example, title Intro, artist Band and album Live
     * give "Intro (Band, Live)", which is then placed inside the listening_to string. With neither
     * title nor uri, the string is formatted around an empty value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String value = "";
        if (item != null) {
            value = item.title;
            if (value == null || value.length() <= 0) {
                value = item.uri;
                if (value == null || value.length() <= 0) {
                    value = "";
                }
                else {
                    value = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The opening parenthesis is added only when at least one detail exists, so a
                // title with no details gets no empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    value += " (";
                    if (haveArtist) {
                        value += artist;
                        if (haveAlbum) {
                            value += ", " + album;
                        }
                        if (haveYear) {
                            value += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        value += album;
                        if (haveYear) {
                            value += ", " + year;
                        }
                    }
                    else {
                        if (haveYear) {
                            value += year;
                        }
                    }
                    value += ")";
                }
                if (item.isRemote()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, value);
    }
    /**
     * Checks storage write permission before a sound is set. When it is already granted,
     * setAsRingtoneOrSound runs at once and the pending fields are cleared. Otherwise the
     * permission is requested, after a rationale dialog when the platform advises one, and the
     * answer arrives in onRequestPermissionsResult with the same request code. The fields are
     * stored first because the dialog callbacks and the permission result read them later.
     */
    private void requestSaveFilePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives this same listener to OK and Cancel, so
                                // any value other than BUTTON_POSITIVE is a refusal that clears
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio283012.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // The codes match the context-menu groups: 1 ringtone, 2 notification sound, 3 alarm.
            // The type argument goes through as the track index.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    /**
     * Asks Audio283012_PlaylistManager to load the playlist stored in Audio283012_playlist.json,
     * passing maxAgeMillis as the MAX_AGE_MILLISECS extra. onCreate passes 0 or 86400000 (24
     * hours), and onRestart passes 86400000. The outcome arrives at PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.action.LOAD",
                null, this, Audio283012_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283012_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Fills the fields that dialog 2 shows. With stream metadata the title becomes the track
     * title, a blank line and the song, so "Morning Show" and "Song A" show as two paragraphs. The
     * Shoutcast block lists online state, current and unique listeners, peak, maximum and bitrate,
     * one per line. Null metadata, or the very instance StreamMetadata.empty() returns, keeps the
     * plain title and an empty Shoutcast block. Artist, album and year are blanked on every call,
     * so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Without a song title, the track title is shown alone rather than followed by empty
            // lines.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    (metadata.online != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + separator +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            separator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Lower-casing gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Turns a RingtoneManager type into its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared only by its disconnect callback. The paths that use
     * audioCacheService check it for null and, where they can, fall back to intents sent to
     * AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBindRequested covers the gap between bindService and the connection, so
     * onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context-menu entries and the handlers that act on them; all of
     * them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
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
        return "Audio";
    }
    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sLoggingEnabled = true;
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * The SAVE intent carries only the file name, so the playlist itself is published through the
     * manager's static setCurrentPlaylist before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.action.SAVE",
                null, this, Audio283012_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283012_playlist.json");
        Audio283012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * blinkVisible is the visibility the next tick applies before it flips, so the first tick
     * hides the label and the second shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the current-time label between visible and invisible; BlinkController sets
     * the timing. It is started for Preparing, Playing and Stopped, and stopped for Paused, in
     * onDestroy, and when the service connects or a load finds it paused.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service while it plays, moving the seek bar and the time label, and reposts itself
     * one second later only while isPlaying() holds, so it ends by itself after a pause or stop. A
     * position of -1 shows 0:00; SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283012_activity_title);
    }

    /**
     * True only when the service is bound and holds a playlist that matches this one. The seek
     * bar, buttons and player broadcasts act on the service only under this test.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }
    /**
     * WRITE_SETTINGS needs a user grant only from API 23 (M); earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Audio283012.this);
    }
    /**
     * A device counts as cellular unless its phone type is PHONE_TYPE_NONE, and a missing
     * TelephonyManager also counts as cellular. The ringtone entry and the ringtone setting both
     * require this.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Swaps the refresh item's view for the progress layout. If the menu is not built yet, it
     * records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Restores the plain refresh item and drops any deferred spinner request, so a later menu
     * rebuild does not bring the spinner back.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Looks the seek bar up again on each call, since onStop drops it. When the service plays this
     * playlist, the bar is enabled and, once the player is prepared, sized to the track duration
     * and set to the position with matching time labels, and the one-second poll starts if
     * playing; an unprepared player only resets the bar to 0. Otherwise the bar is disabled. A
     * duration or position of -1 shows 0:00.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleText is null after onStop or playTrackAt, which makes the title
                    // refresh here from the service's now-playing text.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the service plays this playlist. The
                // time label follows the thumb whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * A row tap plays that row; a negative index is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands the whole playlist to the service and asks it to play from the playlist's
            // current index, or from 0 when there is no playlist. PLAYER_TYPE 0 is sent with the
            // request.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only the local cursor moves and the list redraws, without
                // starting playback, and with no playlist a toast reports it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
                // with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each step.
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
     * Runs when a lookup finishes. The lookup state is cleared at once; then, on the UI thread,
     * progress dialog 3 is closed and discarded, the fields are filled and dialog 2 opens scrolled
     * to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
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
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry is offered only on cellular devices.
                if (isCellularDevice()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor. SHUFFLE only tints the current icon
     * with primaryColor and leaves its drawable as it is.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling each when
     * switching to SHUFFLE, then updates the icon and stores the mode under PLAYLIST_MODE in the
     * same file as REPEAT_MODE. A null or empty toastMessage shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when hasSameOrder says it is not already in
            // the local playlist's order, so an order that already mirrors the local one is kept.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !playerPlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                android.content.Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Tint for active controls and tint for inactive indicators; applyThemeColors replaces both
     * defaults.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Works out the two tints and applies them to the control bar. A swatchColor of -1 means no
     * swatch, so primary becomes the contrast color of the toolbar theme when that attribute
     * resolves, and otherwise keeps its previous value; any other value is used as primary
     * directly. Secondary is the toolbar theme's inactive version of primary, or primary itself
     * when the attribute is missing. Play, pause, previous, next, the title and both times take
     * primary, and shuffle and repeat take secondary until their update methods tint them again.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeStyleRes = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeStyleRes != 0) {
                int toolbarThemeStyle = ThemeUtils.getThemeColor(this,
                        toolbarThemeStyleRes);
                primaryColor = ThemeUtils.getContrastColor(toolbarThemeStyle);
            }
        }
        else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int themeStyleRes = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeStyleRes != 0) {
            int toolbarThemeStyle = ThemeUtils.getThemeColor(this,
                    themeStyleRes);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarThemeStyle, primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView button2 = (ImageView) findViewById(R.id.pause);
        if (button2 != null) {
            button2.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        TextView text2 = (TextView) findViewById(R.id.time_current);
        if (text2 != null) {
            text2.setTextColor(primaryColor);
        }
        ImageView ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ib2 = (ImageView) findViewById(R.id.next);
        if (ib2 != null) {
            ib2.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ib3 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib3 != null) {
            ib3.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView ib4 = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib4 != null) {
            ib4.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text3 = (TextView) findViewById(R.id.time_total);
        if (text3 != null) {
            text3.setTextColor(primaryColor);
        }
    }
    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: external
     * storage mounted, a playlist, a valid index holding an item, a track that is not live, and
     * for ringtones a cellular device. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The item id is the track index set in onCreateItemContextMenu. An id of -1 and unknown
     * groups go to the superclass. Groups 1 to 3 need WRITE_SETTINGS first and then storage
     * permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one path. Without the WRITE_SETTINGS grant, the settings
                // screen comes first, and onActivityResult then continues with
                // requestSaveFilePermission using the same code and track index.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveFilePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share uses the long-pressed row, not the playing track, and reports a
                    // missing playlist or item with a toast instead of sending anything.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String shareText = buildNowPlayingText(playlistItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            DisplayNames.getName(this, accentColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Live and recorded items take the same route here: the item is stored and
                // progress dialog 3 opens, and onPrepareDialog then picks the metadata fetch or
                // the tag reading by the item type.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null) {
                            if (!trackInfoItem.type.isLive()) {
                                gettingTrackInfoItem = trackInfoItem;
                                showDialog(3);
                            }
                            else {
                                gettingTrackInfoItem = trackInfoItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                // Group 11 downloads the row into the cache with autoplay requested, and group 12
                // downloads it without. Both skip live and non-downloadable items and go through
                // the bound cache service when connected, otherwise through a DOWNLOAD intent on
                // the application context.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the service's current track in this
                // playlist, with autoplay turned off before the request is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Rewinds the current track to 0 and resets its saved cache progress. A row that
                // is not current only gets its cache progress reset, and only when the cache
                // service is bound. The list redraws afterwards so progress indicators follow.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needIndicatorUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            needIndicatorUpdate = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            needIndicatorUpdate = true;
                        }
                        if (needIndicatorUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cache entry through the bound service, or with a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(cacheItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Any other group, and any item id of -1, goes to the superclass.
                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            success = super.onContextItemSelected(item);
        }
        return success;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283012_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout itself declares.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ImageButton ib2 = (ImageButton) findViewById(R.id.next);
        if (ib2 != null) {
            ib2.setOnClickListener(this);
        }
        ImageButton ib3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib3 != null) {
            ib3.setOnClickListener(this);
        }
        ImageButton ib4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib4 != null) {
            ib4.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must exist in audio_main, since this line and later code use it
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = DisplayNames.getDefaultId(Audio283012.this);
        }
        boolean savedShowingTrackInfo = false;
        // Restores the track-info and toolbar state saved by onSaveInstanceState. A restored
        // gettingTrackInfoItem means a lookup was running, and that also selects the max-age value
        // of 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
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
        // When the manager is not already loading, an expandable playlist is loaded from its file,
        // with a max-age value of 0 when a track-info dialog was open or being fetched and
        // 86400000 ms otherwise. A playlist that is not expandable is built at once from the
        // resource arrays, with the stored modes, and shown.
        if (!Audio283012_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283012_track_types,
                    R.array.Audio283012_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !savedShowingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId =
                        "Audio283012/playlist_768836_703316_283012";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
                        R.array.Audio283012_track_files,
                        R.array.Audio283012_track_titles,
                        R.array.Audio283012_track_descriptions,
                        R.array.Audio283012_track_types
                );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = this.getClass().getName();
                playlist = trackExpander.build();
                refreshListAdapter();
            }
        }
        else {
            // While the manager is loading, only a fresh start works out expandability, since
            // restored state already carries it, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283012_track_types,
                        R.array.Audio283012_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio283012_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adParent);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // First pass with -1, which means no swatch; onToolbarSwatchReady repeats it with the
        // swatch text color.
        applyThemeColors(-1);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        audioService = null;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio283012.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only an active lookup is cancelled. removeDialog discards the dialog, so
                        // the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(Audio283012.this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text views and its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio283012.this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // All five sections follow one rule: a non-empty value shows heading, divider and
            // text, and otherwise all three are hidden. A missing title shows track_has_no_title
            // instead of hiding.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                        // The saved scroll position is reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done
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
        else if (id == 3) {
            // Starts the lookup for the stored item. A live stream fetches stream metadata unless
            // isNewHtml rejects its uri, in which case the dialog opens at once with empty
            // metadata. A recorded track reads tags from the packaged asset or from the remote
            // uri. Each listener receives this activity and the item, and trackInfoTask is stored
            // so cancel and onDestroy can stop it.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask.Listener metadataListener = new Audio283012MetadataListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener tagsListener = new Audio283012TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagsListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed by the playlist folder: folder music with
                            // uri a.mp3 opens music/a.mp3, and a null or empty folder opens the
                            // uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio283012BasicTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else if (mainHandler != null) {
                mainHandler.post(new Audio283012TrackInfoErrorRunnable(this));
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Null or empty messages are ignored. The toast is created on first use with empty text and
     * reused afterwards, with only its text changed.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }
    /**
     * Asks the user before opening the system WRITE_SETTINGS screen for this package with request
     * code 50, where onActivityResult picks up the chain. A refusal or a cancel clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }
    /**
     * Both buttons share okClickListener, which tells them apart by its which argument;
     * cancelListener handles a cancel of the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }
    /**
     * True for a non-null uri that differs from lastBadHtml. With lastBadHtml null, every non-null
     * uri counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String newHtml) {
        boolean result = false;
        if (newHtml != null) {
            if (!newHtml.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }
    /**
     * Records the text in statusText for restoration even when the view is missing, and caches the
     * view lookup for later calls.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service plays this playlist, so a service playing another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
    /**
     * Caches the view lookup; when the view is missing the call does nothing. setCurrentTimeText
     * below works the same way.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }
    /**
     * Moves the local cursor to index and, when the adapter has an item there and the service is
     * bound, hands the playlist to the service and asks it to play that index. trackTitleText is
     * dropped so the next refreshPlaybackControls takes the service's title. If the service is not
     * bound yet, the play intent also binds it; otherwise the controls refresh now. Without a
     * service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackControls();
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before asking the manager for a fresh expansion.
            case R.id.refresh:
                savePreferencesState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text when the player is prepared and the text
                // is not no_track, plus the uri of a remote current item. Otherwise it uses the
                // playlist's current item, and when the text is still empty, the name from
                // DisplayNames.getName.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            DisplayNames.getName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestSaveFilePermission(pendingRequestCode, pendingRequestType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio283012_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    /**
     * Saves, in this activity's own preferences, the first fully visible row (0 when there is
     * none) plus the playlist's playback state and current index. refreshListAdapter scrolls back
     * to the saved row.
     */
    private void savePreferencesState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. A pending refresh starts track 0 when the service is stopped, or when it is
     * paused on another playlist; && binds tighter than ||, so a service paused on this playlist
     * keeps its place.
     */
    void refreshListAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio283012);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }
    /**
     * The playlist sent ahead through setCurrentPlaylist carries only the id, the modes, the
     * source and the class name, while the track arrays travel as resource ids in the intent.
     * SAVE_AFTER_EXPANDING is true, and FILENAME is the same file that loadPlaylist and
     * savePlaylistToFile use. The spinner stays until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio283012_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId =
                "Audio283012/playlist_768836_703316_283012";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio283012_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283012_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283012_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283012_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283012_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283012_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    /**
     * When the service already holds a non-empty playlist that matches this one, the activity
     * adopts the service's instance, so both work on one Playlist object. A service with no
     * playlist or an empty one receives this one. A service playing a different non-empty playlist
     * is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Controls refresh first, now that isPlayingPlaylist can see the service.
            refreshPlaybackControls();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.matches(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh plays track 0 once the service is known, then clears the flag.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators redraw from the stored modes now that the service may have changed
            // the playlist object.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it switches to this screen's cache file,
     * Audio283012_cache.dat. A disconnect clears the bound flag and playlistLoadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio283012_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };
    @Override
    protected void onPause() {
        super.onPause();
        savePreferencesState();
        configChanging = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Reads PLAYLIST_MODE the way getRepeatMode reads REPEAT_MODE, with SEQUENTIAL as the default.
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                android.content.Context.MODE_PRIVATE
        );
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the service arrives later through
            // playerConnection.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The action names carry the same Audio283012 PlaylistManager prefix as the LOAD, SAVE
            // and EXPAND intents sent from this class.
            IntentFilter ringtoneFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, ringtoneFilter);
            }
        }
        refreshPlaybackControls();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio283012_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Player broadcasts are ignored unless the service plays this playlist, so a service playing
     * another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // stateName must name a PlaybackState constant; valueOf throws for any other
                    // value.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Preparing shows the title, the pause button, a blinking time label and
                        // 0:00. Playing refreshes all controls. Paused shows play and stops the
                        // blink. Stopped resets to 0:00, shows play and blanks any title other
                        // than no_track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            refreshPlaybackControls();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.stop();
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
                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.start();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the list so the row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the player is stopped, a new non-empty
                    // text is replaced by a blank unless the title is null or already reads
                    // no_track; for example, a stopped player showing Song gets a blank title,
                    // while one showing no_track gets the new text.
                    String nowPlayingText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message changes nothing.
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    // Hands a newly loaded playlist to the player, keeping the track that is currently playing selected
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // In both callers playlist already refers to newPlaylist, so this compares the
                // service's playlist with the new one, and an equal playlist skips the index
                // remapping. A service playlist that does not match the new one ends the sync with
                // nothing handed over.
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The player's own index is used only when newPlaylist's item at that index
                    // matches the service's current item. Otherwise the current item is looked up
                    // in newPlaylist, first as an item and then by its uri. A null current item
                    // yields -1.
                    int currentTrack = playerPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !newPlaylist.isValidIndex(currentTrack) ||
                            !newPlaylist.getItem(currentTrack).matches(
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // For example, the service is on index 3, the new playlist's item 3 is a
                    // different track, and the current track sits at 5: the lookup yields 5 and
                    // the new playlist moves to it. An index of -1 or out of range leaves the new
                    // playlist's own index as it is.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied so the new playlist reports the same state as the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service held no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts true; only the load and expand branches can clear it.
            boolean isPlayingSavedPlaylist = true;
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This reads as audioService == null || (player playlist != null && not matches
                // playlist), because && binds tighter than ||. A bound service with no playlist
                // therefore counts as playing the saved one. The test uses the playlist held
                // before this reload replaces it. isPlayingSavedPlaylist stays true only when
                // audioService is non-null, and the setPlaylist call further down relies on that.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    isPlayingSavedPlaylist = false;
                }
                // The stored modes override whatever the loaded file holds. The playlist is then
                // synced to the service, shown, and written back to the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio283012_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    // The playlist goes to the service a second time when the service was playing
                    // the saved playlist or held none, after syncPlayerPlaylist may already have
                    // done so.
                    if (isPlayingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackControls();
                    // A player paused on this playlist gets its blink stopped, which
                    // refreshPlaybackControls does not do.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.stop();
                        }
                    }
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion.
                expandPlaylist();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without the file write or the control refresh, and the
                // spinner ends here.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    isPlayingSavedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio283012_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283012.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is handled, by ending the spinner. statusName must name a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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
    private int lastRotation = -1;
    private CacheCheckTask cacheCheckTask;
    /**
     * Brings the cache service's records in line with the files and the player, in the background.
     * Each playlist item found in the cache has its downloaded flag cleared when its file is
     * missing; when CacheSettings.isCacheEnabled() is false the file check is skipped, so every
     * downloaded entry is marked not downloaded. The result says whether anything changed, and
     * onPostExecute then redraws the list. owner must refer to the activity before execute, and
     * onStop cancels the task.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio283012 owner;
        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean watchdog = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Here playerPlaylist is a flag that is true when the service plays this
                    // activity's playlist.
                    boolean playerPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, empty() ensures no item counts as
                    // current.
                    AudioItem currentItem = playerPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean isCurrent = playlistItem.matches(currentItem);
                            if (owner.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (watchdog) {
                                        if (owner.audioCacheService != null) {
                                            if (itemUri != null && itemUri.length() > 0) {
                                                fileExists = new File(owner.audioCacheService.getItemPath(itemUri)).exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items are started again.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                                        owner.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playerPlaylist || !isCurrent) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and nothing while
                            // stopped. This runs whether or not the cache already contains the
                            // item.
                            if (playerPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            if (owner.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (watchdog) {
                                        if (owner.audioCacheService != null) {
                                            if (itemUri != null && itemUri.length() > 0) {
                                                fileExists = new File(owner.audioCacheService.getItemPath(itemUri)).exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object arg) {
            // A cancelled task skips the redraw.
            boolean update = (Boolean) arg;
            if (!isCancelled() && update) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
