/*
 * Shows an audio playlist in a RecyclerView with transport controls. Playback runs in a bound
 * AudioService, and per-track download state lives in a bound AudioCacheService. Loading,
 * expanding and saving the playlist is done by Audio283080_PlaylistManager, which is started with
 * intents and replies with broadcasts; PlaylistManagerReceiver takes each new playlist, re-aligns
 * it with the service and refreshes the adapter. Playback progress reaches the screen through
 * AudioServiceReceiver broadcasts and a one-second poll that runs while a track plays. Shuffle and
 * repeat modes are kept in shared preferences and copied into both the local and the service
 * playlist. Setting a track as a system sound first clears a write-settings check and then a
 * storage-permission check, and track details go through a progress dialog and then an info
 * dialog.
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
 * The adapter calls back into this activity for row taps (onItemClick) and row long-presses
 * (onCreateItemContextMenu), while View.OnClickListener serves the transport buttons and the
 * shuffle and repeat indicators that onCreate wires up.
 */
public class Audio283080 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sInitialized = true;
    /**
     * Shared by all instances. Only isParentReachable uses it, asking whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentNavigator = new AndromoActivity.ParentChecker();

    /**
     * Holds the request code (1 ringtone, 2 notification, 3 alarm) of a set-as-sound action while
     * a permission prompt is open. -1 means nothing is pending, and every way out of the prompt
     * resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist row position that the pending set-as-sound action
     * applies to. onRequestPermissionsResult and onActivityResult read it back, and -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from Playlist.isExpandable in onCreate and kept across recreation. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistAdapter that finds both a
     * playlist and a service may start track 0, and then clears it. onCreate always resets it to
     * false.
     */
    private boolean pendingTrackStart;

    private int lastRotation = -1;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. The audioService
     * reference itself is not cleared on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection callback arrives, so onStart and
     * playTrackAt do not bind twice in that gap. onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * onStop cancels it and drops the reference, so a sync never delivers its result after the
     * screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a request to show the refresh spinner that came before the options menu existed.
     * onCreateOptionsMenu applies it once refreshMenuItem is found, and it survives recreation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely. It is set for expandable
     * playlists and kept in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Null while the menu is not yet built or has no refresh action. showRefreshMenuItem and
     * hideRefreshMenuItem attach and remove the spinner view through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist this screen shows. When it matches the service's list, onServiceConnected
     * replaces it with the service's own instance, so the current index and playback state the
     * service updates are the ones the adapter draws.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is kept in the saved state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private CacheSession cacheRequest;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 until onCreate fills in the default from DisplayNames. The share actions use it to pick a
     * fallback name when there is no track text.
     */
    int themeIndex = -1;

    private int toolbarBackgroundColor;
    /**
     * Tint for the transport icons, labels and active mode indicators. applyColorTheme replaces
     * the default with the toolbar swatch or theme text color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for an indicator whose mode is off. applyColorTheme derives it from activeColor through
     * ThemeUtils.getSecondaryColor, and it equals activeColor when the theme has no toolbar_theme
     * attribute.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Created once and reused, so quick repeated taps on shuffle or repeat replace the visible
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * These flags decide which context-menu actions onCreateItemContextMenu offers and whether
     * onContextItemSelected carries them out. shareActionEnabled instead decides whether the
     * toolbar share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The visibility the next blink tick applies to the current-time label. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted to it runs on the main thread. Track-info
     * callbacks use it to open and close dialogs after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * The info dialog's content view. onCreateDialog(2) inflates it once, onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the info dialog. It is saved only while that dialog is
     * showing, restored in onCreate, and reapplied by a posted scrollTo when the description is
     * filled in.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. onPrepareDialog(3) reads it to start the lookup,
     * and it is saved as a Parcelable so a lookup in progress can be restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running detail lookup. The progress dialog's cancel listener cancels it, and onDestroy
     * cancels any that remain.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile so that a write from a lookup thread is seen by the main thread.
     * isDifferentFromLastBadHtml compares a stream URI against it to skip fetching metadata again
     * for the same URI, and it is kept under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Set just before showDialog(2) and cleared when that dialog is confirmed or cancelled.
     * onPrepareDialog fills the fields only while it is true, and onCreate forces a fresh playlist
     * load (max age 0) when it was set.
     */
    boolean showingTrackInfo;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder passed back is a ServiceBinder whose serviceReference leads to the
            // service object itself, so methods are called on it directly rather than through an
            // interface.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs first so that an ongoing track's duration, position and title appear straight
            // away. updateSeekBar does nothing for a service that plays a different playlist.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Three cases follow. If the service has no tracks, it is given this playlist without
            // auto-play. If it already plays an equal list, this screen adopts the service's
            // instance. Otherwise the service keeps its other playlist and this screen keeps its
            // own.
            if (!(playlist == null || audioService == null))
            {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(service_playlist))
                {
                    // After this assignment the activity, the adapter and the service share one
                    // Playlist object, so index and state changes made by the service show up in
                    // the list without copying.
                    playlist = service_playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter_wrapper = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter_wrapper)
                        adapter_wrapper.setPlaylist(service_playlist);
                }

                // A deferred start waits here until the service exists. It always plays index 0
                // and then clears the flag so the start happens only once.
                if (pendingTrackStart)
                {
                    playTrackAt(0);
                    pendingTrackStart = false;
                }
            }
            // Reads the persisted modes, not the service's, so the indicators show what the user
            // chose on this screen.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService still points at the old object until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the cache index file that belongs to this screen's playlist, so cache
            // entries of different audio screens are kept apart.
            cacheService.switchCache("Audio283080_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // Each tick applies the current flag and then inverts it. blinkVisible starts false, so
        // the first tick hides the label and the second shows it again. stopBlinking forces the
        // label back to VISIBLE whatever phase the blink is in.
        @Override
        public final void run()
        {
            if (!(currentTimeView == null))
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Schedules itself again 1000 ms later, and only while the service reports isPlaying. The loop
     * therefore ends by itself after a pause or stop, and updateSeekBar or a Playing broadcast
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (!(audioService == null || seekBar == null))
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The label then shows "0:00" instead
                // of formatting -1.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio283080_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * These three setters look up their view the first time and cache it. onStop clears the cached
     * views for the seek bar and title, so they are found again after the screen returns.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded even when the title view cannot be found, so the saved state and
        // the Stopped checks still see the latest text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Does nothing until the current-time view has been looked up. Setting VISIBLE afterwards
        // stops the label staying hidden if the blink stopped in its hidden phase.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops, so the next track starts drawing from zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators()
    {
        // Both indicators are drawn from shared preferences, so they are correct even before a
        // playlist or service exists.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts and the comma before them.
     * For example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". A
     * remote item then gets " " plus its URI appended. With no title, the bare URI is used and the
     * rest is skipped. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = item.uri;
                    message = title;
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasYear)
                        title = title + year;
                    title = title + ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                message = title;
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only an explicit PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is
        // treated as a phone. Without telephony the ringtone entry is left out of the context menu
        // and refused in setAsRingtoneOrSound.
        boolean hasTelephony = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private void applyColorTheme(int color)
    {
        // -1 means no swatch color was given. The text color of the toolbar theme is then used,
        // and if the theme has no toolbar_theme attribute the previous activeColor stays.
        if (color == -1)
        {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
        }
        else
            activeColor = color;
        inactiveColor = activeColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeColor);

        ImageView playview = (ImageView) findViewById(R.id.play);
        if (playview != null)
            playview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseview = (ImageView) findViewById(R.id.pause);
        if (pauseview != null)
            pauseview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        TextView timeview = (TextView) findViewById(R.id.time_current);
        if (timeview != null)
            timeview.setTextColor(activeColor);
        ImageView prevview = (ImageView) findViewById(R.id.prev);
        if (prevview != null)
            prevview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextview = (ImageView) findViewById(R.id.next);
        if (nextview != null)
            nextview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The indicators start with the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when their mode is on.
        ImageView shuffleview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleview != null)
            shuffleview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatview = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatview != null)
            repeatview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalview = (TextView) findViewById(R.id.time_total);
        if (totalview != null)
            totalview.setTextColor(activeColor);
    }

    /**
     * Keys are the RingtoneManager type constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2,
     * TYPE_ALARM 4), not the request codes 1 to 3 used by the permission flow, so alarm is 4 here
     * but 3 there. Any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String label = null;
        switch (type)
        {
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 1:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only when it plays this screen's playlist. While another audio
        // screen's list plays, this screen shows the play button.
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Exactly one of play and pause is visible at a time. A missing button is just skipped.
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the mode on both the local playlist and the service's playlist, redraws the
     * indicator, persists the choice and optionally shows a toast. SHUFFLE reorders the local list
     * right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist audio_service_playlist = audioService != null ? audioService.getPlaylist() : null;

        if (audio_service_playlist != null)
        {
            audio_service_playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when hasSameOrder reports that its order
                // differs from the local list, so a service list that already has the local order
                // is not shuffled a second time.
                if (this.playlist == null || !audio_service_playlist.hasSameOrder(this.playlist))
                    audio_service_playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored under PLAYLIST_MODE in a preferences file shared by name, and
        // loadShuffleMode reads it from there. commit() writes before returning, so a read
        // straight afterwards sees the new value.
        SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False when either side is missing. Prev, next, the seek bar, the play and pause buttons
        // and AudioServiceReceiver all rely on this check to leave another playlist's playback
        // alone.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The pending fields are stored before anything else, because the rationale dialog and
     * onRequestPermissionsResult finish the action later from them. When the permission is already
     * granted, the action runs at once: request code 3 maps to TYPE_ALARM, 2 to TYPE_NOTIFICATION
     * and 1 to TYPE_RINGTONE. The pending fields are then cleared.
     */
    private void ensureStoragePermissionThenSave(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the request waits for the user. OK requests
            // the permission with the stored code, while Cancel, any other button or back-cancel
            // clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio283080.this, new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers dismissal without a button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The checks run in this order: external storage is mounted, a playlist exists, the position
     * is valid and gives an item, the item is not a live stream, and a ringtone is not requested
     * on a device without telephony. Each failure shows its own long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and it
     * reports back by broadcast.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    if (item.type.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode)
    {
        setShuffleMode(shuffleMode, null);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            // SHUFFLE only re-tints and keeps the drawable already shown. SEQUENTIAL and any other
            // value reset the drawable and use the inactive tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no separate write-settings grant, so it counts as given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        setRepeatMode(repeatMode, null);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the active
            // tint, and OFF or anything else uses the inactive tint with the plain repeat
            // drawable.
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so that the next track change follows the new mode. The local
     * playlist, the indicator and the REPEAT_MODE preference are then updated, and the toast
     * appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private static String getAnalyticsEventName()
    {
        // Always evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, so
     * onActivityResult can continue the flow. Refusing or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;

                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface arg0)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // The result code of the settings screen is not checked. Permission is checked again
            // instead, and only when it is now granted does the stored action go on to the
            // storage-permission step.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    ensureStoragePermissionThenSave(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the set-as-sound requests, and each runs only when the first result is
        // a grant. Other codes go to the superclass. The pending fields are cleared afterwards in
        // every case, so a denied or unrelated result never leaves a stale action.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private boolean isCachedFile(String uri)
    {
        // An empty or null URI, or no bound cache service, counts as not cached. Otherwise the
        // path the cache service gives for the URI must exist on disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    // Brings the cache state of every playlist item in line with the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(). doInBackground reads the activity's playlist and services
         * without a null check on this field, and onPostExecute reads its RecyclerView.
         */
        Audio283080 activity;

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            // Reports whether any cache entry changed, so the list is redrawn only when something
            // it shows may differ.
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean same_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no row of this list is treated as current.
                    AudioItem current_item = same_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean is_current_item = item.matches(current_item);

                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem data = activity.cacheService.getItem(uri);
                                // The downloaded flag is cleared unless
                                // CacheSettings.isCacheEnabled() is true and the file is actually
                                // on disk. For example, with that setting false, every entry
                                // marked downloaded is reset to not downloaded.
                                if (data.downloaded && !(deleteUnused && activity.isCachedFile(uri)))
                                {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = data.state;

                                // With auto-download on, entries left QUEUED are restarted, but
                                // only for downloadable items that are not live streams.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!same_playlist || !is_current_item))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. changed is set even when the
                            // status was already the same.
                            if (same_playlist && is_current_item)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded flags are reconciled. Playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String home_uri = item.uri;

                            if (activity.cacheService.containsItem(home_uri) && activity.cacheService.getItem(home_uri).downloaded && !(deleteUnused && activity.isCachedFile(home_uri)))
                            {
                                activity.cacheService.setItemDownloaded(home_uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. A cancelled task, for example one stopped by onStop, does not
         * touch the list.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed.booleanValue())
            {
                if (!(activity.recyclerView == null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (!(adapter == null))
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored. The event name and title are computed here, but their
        // results are not used.
        if (position >= 0)
        {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.prev:
                    // While the service plays this playlist, prev is sent to the service as an
                    // intent. Otherwise only the local current index moves back and the list is
                    // redrawn, with no playback.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    // Same split as prev: the service advances during playback, or else the local
                    // index advances with reason MANUAL and the list is redrawn.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.play:
                    // Hands the local playlist to the service and starts at the local current
                    // index, or at 0 when there is no playlist. Player type 0 goes along with it.
                    // Nothing happens before the service is bound.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the persisted mode, not the playlist's, so it stays right
                    // when no playlist has loaded yet.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat_mode = loadRepeatMode();
                    // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                    // ALL_TRACKS to OFF, with a toast naming the new mode.
                    switch (repeat_mode)
                    {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id carries the row position and the group id selects the action, as set up in
        // onCreateItemContextMenu. An id of -1 is passed straight to the superclass.
        int id = item.getItemId();

        if (id != -1)
        {
            handled = true;
            int position = id;

            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // The set-as-sound groups 1 to 3 check write-settings first. When it is
                        // missing, the user is sent to the system settings screen and the storage
                        // step follows in onActivityResult.
                        if (canWriteSettings())
                            ensureStoragePermissionThenSave(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermissionThenSave(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermissionThenSave(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audio_item = playlist.getItem(position);
                            if (audio_item != null)
                            {
                                String text = buildNowPlayingText(audio_item);
                                // An empty text is replaced by listening_to with the display name
                                // for themeIndex. The chooser starts only when an intent was
                                // built.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, DisplayNames.getName(this, themeIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem track_info_item = playlist.getItem(position);
                        if (track_info_item != null)
                        {
                            track_info_item.type.isLive();
                            // The item is stored first because showDialog(3) makes onPrepareDialog
                            // start the lookup for whatever pendingTrackInfoItem holds.
                            pendingTrackInfoItem = track_info_item;

                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem cacheItem = this.playlist.getItem(position);
                        // Only downloadable, non-live items are fetched. Group 11 downloads with
                        // auto-play, group 12 without it.
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive())
                        {
                            if (this.cacheService != null)
                                this.cacheService.download(cacheItem.uri, false, true);
                            else
                            {
                                Intent cacheIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem cacheItem = this.playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive())
                        {
                            if (this.cacheService != null)
                                this.cacheService.download(cacheItem.uri, false, false);
                            else
                            {
                                Intent cacheIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. Without it nothing happens.
                    if (playlist != null && this.cacheService != null)
                    {
                        AudioItem item_to_cancel = playlist.getItem(position);
                        if (item_to_cancel != null)
                            cacheService.cancelDownload(item_to_cancel.uri);
                    }
                    break;
                case 14:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // the playlist the service is playing. They also switch off auto-play and
                        // reset startIndex before sending the action.
                        boolean target_is_current = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (target_is_current)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean target_is_current = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (target_is_current)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean list_changed = false;
                        boolean target_is_current = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // Restarting the current track seeks the service to 0 and resets its saved
                        // cache progress. For any other row only the stored progress is reset, and
                        // only when the cache service is bound. The list is redrawn when either
                        // happened.
                        if (target_is_current)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            list_changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            list_changed = true;
                        }
                        if (list_changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audio_item = playlist.getItem(position);
                        if (audio_item != null)
                        {
                            // Deletes the cached copy through the bound service, or otherwise by
                            // sending the DELETE action to AudioCacheService.
                            if (cacheService != null)
                                cacheService.deleteItem(audio_item.uri);
                            else
                            {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audio_item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is enabled it is shown as an always-visible toolbar action with the share
        // icon. Otherwise the item is removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is captured so showRefreshMenuItem can attach the spinner later. A
        // spinner requested before the menu existed is applied here.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                showRefreshMenuItem();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the sub-menu entry matching the persisted shuffle and repeat modes each time the
        // menu opens, so changes made with the indicator buttons show up in the menu too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu sub_menu = shuffleItem.getSubMenu();
            if (sub_menu != null)
            {
                MenuItem mode_item = sub_menu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode_item != null)
                    mode_item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu sub_menu = repeatItem.getSubMenu();
            if (sub_menu != null)
            {
                Playlist.RepeatMode repeat_mode = loadRepeatMode();
                int id;
                switch (repeat_mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mode_item = sub_menu.findItem(id);
                if (mode_item != null)
                    mode_item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The shuffle entries leave handled false, so the item is also passed to the superclass.
        // The repeat entries do nothing without a playlist.
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list scroll position is stored before re-expanding, so
                // refreshPlaylistAdapter can return to it when the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String text = "";

                // A prepared service supplies the text, unless it is empty or the no_track string,
                // and a remote item gets its URI appended. Without one, the local current item is
                // described. If both give nothing, the display-name fallback is used.
                if (audioService != null && audioService.isPrepared())
                {
                    String message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(this.getString(R.string.no_track)))
                        text = getString(R.string.listening_to, message);

                    AudioItem service_item = audioService.getCurrentItem();
                    if (service_item != null && service_item.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + service_item.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, DisplayNames.getName(this, themeIndex));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent service_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service_intent);
                }

                handled = true;
                break;


        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog createdDialog = null;

        // Dialogs are managed by id: 2 is the track info view and 3 is the progress shown while
        // details are fetched.
        switch (dialogId)
        {
            case 2:
                // The info view is inflated once per dialog creation and kept, because
                // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                createdDialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                createdDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup, forgets its item and
                        // removes dialog 3. The next showDialog(3) then builds it again, and
                        // onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                createdDialog = super.onCreateDialog(dialogId);
                break;
        }

        return createdDialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case 2:
                // Fields are filled only while showingTrackInfo is set, which showTrackInfo sets
                // before showDialog(2).
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    View view_artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View view_artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView view_artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text only when the value
                    // is non-empty, and otherwise hides all three. fillTrackInfo always leaves
                    // artist, album and year empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view_artistHeading != null)
                            view_artistHeading.setVisibility(View.VISIBLE);
                        if (view_artistLine != null)
                            view_artistLine.setVisibility(View.VISIBLE);
                        if (view_artistText != null)
                        {
                            view_artistText.setText(trackInfoArtist);
                            view_artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view_artistHeading != null)
                            view_artistHeading.setVisibility(View.GONE);
                        if (view_artistLine != null)
                            view_artistLine.setVisibility(View.GONE);
                        if (view_artistText != null)
                            view_artistText.setVisibility(View.GONE);
                    }

                    View view_albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View view_albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView view_albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view_albumHeading != null)
                            view_albumHeading.setVisibility(View.VISIBLE);
                        if (view_albumLine != null)
                            view_albumLine.setVisibility(View.VISIBLE);
                        if (view_albumText != null)
                        {
                            view_albumText.setText(trackInfoAlbum);
                            view_albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view_albumHeading != null)
                            view_albumHeading.setVisibility(View.GONE);
                        if (view_albumLine != null)
                            view_albumLine.setVisibility(View.GONE);
                        if (view_albumText != null)
                            view_albumText.setVisibility(View.GONE);
                    }
                    View view_yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View view_yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView view_yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view_yearHeading != null)
                            view_yearHeading.setVisibility(View.VISIBLE);
                        if (view_yearLine != null)
                            view_yearLine.setVisibility(View.VISIBLE);
                        if (view_yearText != null)
                        {
                            view_yearText.setText(trackInfoYear);
                            view_yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view_yearHeading != null)
                            view_yearHeading.setVisibility(View.GONE);
                        if (view_yearLine != null)
                            view_yearLine.setVisibility(View.GONE);
                        if (view_yearText != null)
                            view_yearText.setVisibility(View.GONE);
                    }

                    View view_shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View view_shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView view_shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view_shoutcastHeading != null)
                            view_shoutcastHeading.setVisibility(View.VISIBLE);
                        if (view_shoutcastLine != null)
                            view_shoutcastLine.setVisibility(View.VISIBLE);
                        if (view_shoutcastText != null)
                        {
                            view_shoutcastText.setText(trackInfoShoutcast);
                            view_shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view_shoutcastHeading != null)
                            view_shoutcastHeading.setVisibility(View.GONE);
                        if (view_shoutcastLine != null)
                            view_shoutcastLine.setVisibility(View.GONE);
                        if (view_shoutcastText != null)
                            view_shoutcastText.setVisibility(View.GONE);
                    }

                    View view_descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View view_descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView view_descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view_descriptionHeading != null)
                            view_descriptionHeading.setVisibility(View.VISIBLE);
                        if (view_descriptionLine != null)
                            view_descriptionLine.setVisibility(View.VISIBLE);
                        if (view_descriptionText != null)
                        {
                            view_descriptionText.setText(trackInfoDescription);
                            view_descriptionText.setVisibility(View.VISIBLE);

                            ScrollView view_scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (view_scrollView != null)
                            {
                                final ScrollView scroll = view_scrollView;
                                // Posted so the scroll runs after the dialog has been laid out.
                                // This restores trackInfoScrollY, which is 0 for a fresh result or
                                // the saved offset after recreation.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view_descriptionHeading != null)
                            view_descriptionHeading.setVisibility(View.GONE);
                        if (view_descriptionLine != null)
                            view_descriptionLine.setVisibility(View.GONE);
                        if (view_descriptionText != null)
                            view_descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
            {
                // The lookup starts here and not in onCreateDialog, because onPrepareDialog runs
                // on every showDialog(3), including after a cancel or a recreation.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLive())
                    {
                        // A live stream whose URI equals lastBadHtml skips the network fetch and
                        // goes straight to the info dialog with empty metadata.
                        if (isDifferentFromLastBadHtml(trackItem.uri))
                        {
                            pendingTrackInfoItem = trackItem;
                            MetadataFetchTask.Listener listener = new MetadataFetchListener(this, trackItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(trackItem.uri);
                        }
                        else
                            showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = trackItem;
                        TrackInfoListener listener = new Audio283080TrackInfoLoadedListener(this, trackItem);
                        if (trackItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String file_asset = trackItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;

                                // Assets inside a playlist folder are opened by their joined path.
                                // For example, folder "music" and URI "a.mp3" open "music/a.mp3",
                                // while an empty folder opens "a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder))
                                    file_asset = playlistFolder + "/" + file_asset;
                                AssetFileDescriptor afd = getAssets().openFd(file_asset);
                                assetTask.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Dialog removal and the toast are posted, not done here, because
                                // this code runs inside the preparation of dialog 3 itself.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_get_info_for, trackItem.uri));
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(trackItem.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item pending, for example after recreation with nothing to fetch, an
                    // error task is posted to the main thread.
                    handler.post(new ShowTrackInfoErrorTask(this));
                }
                break;
            }
        }
    }

    private boolean isDifferentFromLastBadHtml(String url)
    {
        // A null URL counts as not different, so a live item without a URI never starts a metadata
        // fetch.
        boolean different = url != null && !url.equals(lastBadHtml);
        return different;
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the local one
     * and are realigned with the service. A failed load triggers an expansion, and an expansion
     * error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean syncService = true;
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist is replaced, so it compares the service's list with
                // the old local one. No service, or a service holding a different non-null list,
                // means the service is not handed the new list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    syncService = false;

                // The persisted modes override whatever modes the loaded playlist carried, so a
                // reload never resets the user's shuffle or repeat choice.
                Playlist.RepeatMode local_repeat_mode = loadRepeatMode();
                Playlist.ShuffleMode local_shuffle_mode = loadShuffleMode();

                Playlist new_playlist = Audio283080_PlaylistManager.getPlaylist();
                if (new_playlist != null)
                {
                    playlist = new_playlist;
                    playlist.repeatMode = local_repeat_mode;
                    playlist.shuffleMode = local_shuffle_mode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A freshly loaded list is saved straight away. The expanded branch below does
                    // not save, because the expand request already asks for saving afterwards.
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    syncService = false;

                Playlist.RepeatMode local_repeat_mode = loadRepeatMode();
                Playlist.ShuffleMode local_shuffle_mode = loadShuffleMode();

                Playlist new_playlist = Audio283080_PlaylistManager.getPlaylist();
                if (new_playlist != null)
                {
                    playlist = new_playlist;
                    playlist.repeatMode = local_repeat_mode;
                    playlist.shuffleMode = local_shuffle_mode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden whether or not a playlist came back, so the spinner never keeps spinning
                // after an expansion ends.
                hideRefreshMenuItem();
            }
            else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status_text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (status_text != null)
                {
                    // The status extra must be the name of a PlaylistStatus constant, because
                    // valueOf throws for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_text);
                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Makes the service's playlist follow the newly loaded one, keeping the current track
    private void syncPlaylistWithService(Playlist managerPlaylist)
    {
        // Nothing happens without a service or a new list. A service with no playlist is simply
        // handed the new one.
        if (audioService != null && managerPlaylist != null)
        {
            Playlist audio_playlist = audioService.getPlaylist();
            if (audio_playlist != null)
            {
                Playlist.prepare();
                // The index is remapped only when the service's list differs from the local one.
                // If the service plays an unrelated list, the method returns early and the service
                // keeps it.
                if (!audio_playlist.isEqualTo(playlist))
                {
                    if (!audio_playlist.matches(managerPlaylist))
                        return;
                    int newIndex = audio_playlist.getCurrentIndex();
                    // The service's index is kept when the new list has the same track at it.
                    // Otherwise the current track is searched by item and then by URI. For
                    // example, if the service is at index 5 playing X and the reloaded list moved
                    // X to index 2, index 5 holds another item, so the index becomes 2.
                    if (newIndex == -1 || !managerPlaylist.isValidIndex(newIndex) || !managerPlaylist.getItem(newIndex).matches(audioService.getCurrentItem()))
                    {
                        AudioItem track_item = audioService.getCurrentItem();
                        if (track_item != null)
                        {
                            newIndex = managerPlaylist.indexOf(track_item);
                            if (newIndex == -1)
                                newIndex = managerPlaylist.indexOf(track_item.uri);
                        }
                        else
                            newIndex = -1;
                    }
                    if (managerPlaylist.isValidIndex(newIndex))
                        managerPlaylist.setCurrentIndex(newIndex);
                }
                // Copies the service's playback state so the list draws the current row as playing
                // or paused.
                managerPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(managerPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void fillTrackInfo(AudioItem audio_item, StreamMetadata metadata)
    {
        // Real metadata adds the stream's song title under the item title, separated by two line
        // breaks, and builds the status text from online state, current, unique, peak and maximum
        // listeners and bitrate. Missing or empty metadata leaves just the item title and no
        // status text.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            String stream_name = metadata.getSongTitle();
            if (stream_name.length() > 0)
                trackInfoTitle = audio_item.title + newline + newline + stream_name;
            else
                trackInfoTitle = audio_item.title;

            trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = audio_item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audio_item.description;
    }

    /**
     * Readies the info dialog for a lookup's result: the finished lookup and its pending item are
     * dropped, so the progress dialog's cancel listener finds no task, and the info dialog opens
     * scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Can be called from a lookup's listener. The task references are cleared at once, and the
     * dialog changes are posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Order matters: the progress dialog closes first, the fields are filled, and
                    // showingTrackInfo is set before showDialog(2) so onPrepareDialog fills the
                    // view.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every service broadcast is ignored while the service plays another playlist, so this
            // screen never shows someone else's progress.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
                {
                    String play_state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name, because valueOf throws on null
                    // or any other string. Preparing shows pause and clears progress, Playing
                    // restarts the seek-bar poll, Paused shows play and blinks the time, and
                    // Stopped resets the bar and blanks a real title.
                    switch (AudioService.PlaybackState.valueOf(play_state))
                    {
                        case Preparing:
                            if (null != audioService)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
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
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the row icons follow the playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text that arrives while stopped
                    // becomes "" if a real title is showing, so a stopped player does not keep
                    // displaying the old track name.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                }
                else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
                {
                    // Error broadcasts show their message in the title line. A broadcast without a
                    // message changes nothing.
                    String error_message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (error_message != null)
                        setTrackTitle(error_message);
                }
            }
        }
    }

    private void registerAudioServiceReceiver()
    {
        // Each receiver is registered at most once, from onStart, and unregistered in onStop.
        // Broadcasts therefore reach the screen only while it is visible, and the null check stops
        // unregisterReceiver being called on a receiver that is not registered.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
    }

    private void unregisterAudioServiceReceiver()
    {
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    }

    private void registerSetRingtoneReceiver()
    {
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
    }

    private void unregisterSetRingtoneReceiver()
    {
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
    }

    private void registerPlaylistManagerReceiver()
    {
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
    }

    private void unregisterPlaylistManagerReceiver()
    {
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * The local index moves first. The track itself is taken from the adapter at that position,
     * and with no item or no service only the index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio283080.this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar refresh the title from
            // the service's now-playing text.
            trackTitleView = null;
            // If the service is not yet bound, the play intent is also used to bind.
            // onServiceConnected then updates the seek bar, and serviceStartRequested stops
            // onStart from binding again.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position gives an empty menu. Each entry puts the action in the group id and
        // the row position in the item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created on first use with empty text and then only gets new text. Empty
            // or null messages are never shown.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int activeColor)
    {
        // A background of -1 leaves the control bar's color as it is. The activeColor parameter
        // hides the field here, and applyColorTheme derives the theme color when it is -1.
        if (backgroundColor != -1)
        {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null)
                toolbar.setBackgroundColor(toolbarBackgroundColor);
        }
        applyColorTheme(activeColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    void refreshPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            // The adapter is created once. Later playlists are swapped into it, so the
            // RecyclerView keeps its adapter and scroll state.
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(Audio283080.this, this, Audio283080.this, playlist, R.layout.audio_list_row_audio283080);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter_wrapper = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter_wrapper)
                    adapter_wrapper.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Returns to the first fully visible row that savePlaybackPosition stored in this
                // activity's own preferences, or 0 when none was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(listIndex);
            }
            if (pendingTrackStart && playlist != null && audioService != null)
            {
                boolean is_same = playlist.matches(audioService.getPlaylist());
                // A deferred start plays track 0 only when the service is stopped, or paused on
                // another playlist, so a paused track of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !is_same))
                    playTrackAt(0);
                pendingTrackStart = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeat_mode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeat_mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeat_mode == null)
        {
            if (this.playlist != null)
                repeat_mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeat_mode = this.audioService.getRepeatMode();
            else
                repeat_mode = Playlist.RepeatMode.OFF;
        }
        return repeat_mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffle_mode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffle_mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffle_mode == null)
        {
            if (this.playlist != null)
                shuffle_mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffle_mode = this.audioService.getShuffleMode();
            else
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle_mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean wasShowingTrackInfo;
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio283080_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep whatever id their layout gives them
            // instead of taking a new one.
            musicControlsStub.setInflatedId(-1);
            View inflatedContent = musicControlsStub.inflate();
            if (inflatedContent == null)
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeIndex == -1)
            this.themeIndex = DisplayNames.getDefaultId(this);
        if (savedInstanceState != null)
        {
            // A lookup that was in progress also counts as showing info. Either case forces a
            // fresh playlist load below, with max age 0.
            wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null)
                wasShowingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last title is restored into the view right away, before the service reconnects
            // and supplies its own text.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            wasShowingTrackInfo = false;
        this.pendingTrackStart = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // accepting a copy up to 86,400,000 ms old (24 × 60 × 60 × 1000, one day), and a fixed
        // playlist is built from the resource arrays here. When the manager is busy, its broadcast
        // delivers the playlist later and only the flags are set here.
        if (!Audio283080_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio283080_track_types, R.array.Audio283080_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if (this.showingTrackInfo || wasShowingTrackInfo)
                    maxAge = 0L;
                requestPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio283080/playlist_768836_703316_283080";
                Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Audio283080_track_files, R.array.Audio283080_track_titles, R.array.Audio283080_track_descriptions, R.array.Audio283080_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = loadShuffleMode();
                configured.repeatMode = loadRepeatMode();
                configured.className = getClass().getName();
                // A fixed playlist is built with the persisted modes and shown straight away,
                // without going through the manager.
                this.playlist = configured.build();
                this.refreshPlaylistAdapter();
            }
        }
        else
        {
            // The flags come from the saved state after recreation and are recomputed only on a
            // fresh start. The spinner is shown when an expansion is already running.
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio283080_track_types, R.array.Audio283080_track_files);
            if (Audio283080_PlaylistManager.isExpanding(this))
                showRefreshMenuItem();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();

        this.applyColorTheme(-1);
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on each call, because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist, and otherwise it is
            // disabled. Before the player is prepared the bar just shows 0.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's maximum is the track duration, so progress and the seek position
                    // share the units the service uses for getPosition and getDuration.
                    this.seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
                else
                    this.seekBar.setProgress(0);

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist. The
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null)
                        {
                            if (Audio283080.this.isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                this.seekBar.setEnabled(false);
        }
    }

    private void showRefreshMenuItem()
    {
        // If the menu is not built yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu applies it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    void hideRefreshMenuItem()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        // Also cancels any pending spinner request, so a later menu build does not show it again.
        startProgressWhenReady = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.action.SAVE", null, this, Audio283080_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283080_playlist.json");

        // The playlist is handed to the manager through a static setter before the service starts.
        // The intent carries only the action and the file name.
        Audio283080_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.action.LOAD", null, this, Audio283080_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283080_playlist.json");
        // The max age is in milliseconds, and the result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283080.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283080_PlaylistManager.class);
        // Seeds the manager with a playlist that carries this screen's id, source, class and
        // persisted modes. The manager then fills it from the four resource arrays named in the
        // intent, saves it, and answers with PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283080/playlist_768836_703316_283080";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio283080_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283080_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283080_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283080_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283080_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283080_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenuItem();
    }

    private void savePlaybackPosition()
    {
        if (this.layoutManager != null)
        {
            // Stores the list scroll position, not the audio position: the first fully visible
            // row, or 0 when none is fully visible. The playlist's playback state and current
            // index are stored next to it.
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1)
                firstVisibleItemPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0. The two flags keep a rebind after
        // returning from the background from binding twice.
        if (!this.serviceBound && !this.serviceStartRequested)
        {
            this.serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();
        // Runs before the service connects as well. At that point it only disables the bar, and
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists refresh on return. An EXPANDED status expands again, and a
        // SAVED status reloads the file when it is less than one day old.
        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio283080_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving the list position on every pause lets the next refreshPlaylistAdapter scroll back
        // to it.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding.
        if (this.playlistExpandable && !Audio283080_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again. Receivers are
        // unregistered and cached views are dropped so they are looked up fresh.
        if (this.serviceBound)
        {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A lookup that is still running is cancelled so its result never reaches a destroyed
        // activity. The blinker is stopped so it does not keep toggling a view that no longer
        // exists.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        if (blinker != null)
        {
            blinker.stop();
        }
    }
}
