/*
 * Runs an audio playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView
 * and steers a bound AudioService through start intents and direct calls. Player state comes back
 * as broadcasts that AudioServiceReceiver turns into button, seek bar, blink and title updates.
 * Lists loaded or expanded by Audio283041_PlaylistManager arrive through its static getter and a
 * broadcast, and PlaylistManagerReceiver adopts them and syncs the service through
 * syncServicePlaylist. Menus, dialogs and callbacks share the playlist, audioService and pending
 * permission fields. onStart binds and registers receivers, and onStop saves the list, unbinds and
 * unregisters them.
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

/**
 * Implements the PlaylistAdapter callbacks so a row click starts a track and a long press builds
 * the per-track context menu; in that menu the group id selects the action in
 * onContextItemSelected and the item id is the row position.
 */
public class Audio283041 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sEnabled;

    protected RecyclerView playlistView;
    /**
     * Kept so savePlaylistPosition can read the first fully visible row and refreshPlaylistAdapter
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Name of the file the playlist manager uses for this screen's playlist; savePlaylist,
     * expandPlaylist and startPlaylistLoad all pass it as the FILENAME extra.
     */
    final private static String sPlayListFilename = "Audio283041_playlist.json";

    /**
     * Last toolbar swatch color from onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;

    static
    {
        sEnabled = true;
    }

    /* Utility method used to provide the Analytics 'event' name when recording events.
     */
    private static String getAnalyticsEventName()
    {
        // Lower-cases the event label and appends a suffix, so "Audio" yields "audio_event".
        String analyticsEventName = "Audio";

        return analyticsEventName.toLowerCase() + "_event";
    }

    /**
     * Colors for active and inactive controls; these defaults hold until applyThemeColors replaces
     * them from the theme or the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of creating another Toast.
     */
    private Toast toast = null;

    /* Dialog ids.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
     * dialog. The progress dialog starts the info lookup and the info dialog shows its result.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * serviceBindRequested is set before bindService is called and serviceBound only once
     * onServiceConnected runs, so onStart can skip a second bind while the first is still pending;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false; // true if we're successfully bound to the audio player service
    private boolean serviceBindRequested = false; // true if we asked to bind to the audio player service
    private boolean cacheServiceBound; // true if we're successfully bound to the audio cache service
    /**
     * Set in onServiceConnected and cleared in onDestroy; most callers test it for null because
     * clicks and broadcasts can arrive before the connection is made.
     */
    private AudioService audioService; // reference to the audio player service
    /**
     * Set by cacheConnection; the cache actions in the context menu fall back to starting
     * AudioCacheService with intents while this is null.
     */
    private AudioCacheService audioCacheService; // reference to the audio cache service
    /**
     * The playlist the UI shows. It can be replaced by a loaded or expanded list, or by the
     * service's own list when that one matches, so code re-reads this field instead of keeping its
     * own reference.
     */
    private Playlist playlist;
    /**
     * When true, refreshPlaylistAdapter and onServiceConnected start the first track and then
     * clear it; onCreate sets it to false.
     */
    private boolean pendingRefresh;
    private CacheSession cache;
    private boolean retainingInstance;

    /* Context menu group ids, also used as permission request codes.
     */
    private final static int RINGTONE_MASK = 1;
    /**
     * Each value is both a context menu group id and a permission request code, which lets
     * onRequestPermissionsResult map a grant back to the kind of sound.
     */
    private final static int NOTIFICATION_MASK = 2;
    private final static int ALARM_MASK = 3;
    private final static int SHARE_MASK = 4;

    // Audio Player controls
    private boolean enableRingtone = true;
    /**
     * Feature switches for the per-track context menu; each one is checked when the menu is built
     * and again when an entry is chosen.
     */
    private boolean enableNotificationSound = true;
    private boolean enableAlarmSound = true;
    private boolean enableShare = true;
    private boolean showShareAction = true;
    /**
     * Player bar views looked up lazily with findViewById; onStop nulls seekBar and trackTitleView
     * so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /* Broadcast receiver that gets activity messages from the AudioService
     */
    private AudioServiceReceiver audioServiceReceiver;
    /* Broadcast receiver that gets activity messages from the SetRingtoneService
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /* Broadcast receiver that gets activity messages from the PlaylistManager
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* Blinker used to animate the current position text while paused
     */
    private boolean blinkOn = false;
    /**
     * Each tick flips currentTimeView between hidden and visible: with blinkOn false the view is
     * hidden and the flag set, so the next tick shows it again. stopBlinking makes the view
     * visible afterwards so a stop mid-cycle doesn't leave the time hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /* Handler used to post UI work from callbacks
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio283041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /** Returns the names of the parent classes of this activity as defined in the metadata array file.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Check if the activity has one or more parent classes reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /* Returns true if this activity needs to display the toolbar custom title.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * audio_main must contain the recycler and the controls stub, since onCreate uses the recycler
     * without a null check.
     */
    @Override
    protected void setContentView()
    {
        /* Set the content view
         */
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /* Reference to the currently displayed track info.
     */
    private View trackInfoView;
    int trackInfoScrollY; // Persistent copy because the view can only exist when the activity is active.
    /**
     * True while the info dialog is open; cleared by its OK button or cancel, saved across
     * recreation, and it makes onCreate pass a zero max age to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Text for the sections of the info dialog; onPrepareDialog hides a section whose string is
     * null or empty. showTrackInfo leaves artist, album and year empty in both of its branches.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it survives recreation under the GettingTrackInfo key, so
     * the progress dialog can start the lookup again after a rotation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup; the progress dialog's cancel listener and onDestroy cancel it, while
     * showTrackInfo and prepareTrackInfoDialog drop it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares URIs against this value to decide whether live stream metadata is
     * fetched; it is saved and restored under the LastBad7Html key, and volatile makes a write
     * from another thread visible to the next read.
     */
    volatile String lastBadHtml;

    // Playlist autoexpand support.
    private boolean playlistExpandable;

    /* String to show in the track title view.
     */
    private String statusText;

    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then shows
     * the spinner.
     */
    private boolean startProgressWhenReady; // true if we should start the progress indicator when the menu item is ready.
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable when
     * onCreate computes it and is restored from the bundle after recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item of the current options menu, or null when the menu hasn't been built or has
     * no refresh entry; showRefreshItem and hideRefreshItem test it before use.
     */
    private MenuItem refreshMenuItem;

    // String resource id used for the app name in share texts.
    int appNameResId = -1;

    // Tracking permission requests across method calls.
    private int pendingRequestIndex = -1;
    /**
     * Hold the context menu group (used as the request code) and the track index while a
     * permission request or the write settings screen is in progress; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestType = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /* Checks the external storage permission and sets the sound once it is granted.
     */
    private void requestSavePermission(int requestIndex, int requestType)
    {
        /* Remember the parameters in case we get destroyed and recreated during the permission request.
         */
        pendingRequestIndex = requestIndex;
        pendingRequestType = requestType;

        // Without the storage permission the grant comes back later in onRequestPermissionsResult,
        // keyed by requestIndex; with it, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the user confirms first: OK issues the
            // request with the stored index, while Cancel or dismissal clears the pending pair, so
            // onActivityResult finds nothing to resume.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio283041.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestIndex);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestIndex = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestIndex = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else
            {
                // Will call onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestIndex);
            }
        }
        else
        {
            // requestType carries the track index here. SHARE_MASK and any other index reach the
            // default branch and do nothing.
            switch (requestIndex)
            {
                case RINGTONE_MASK:
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_MASK:
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_MASK:
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here only on the immediate path; the dialog and permission result callbacks
            // clear the pair on their own paths.
            pendingRequestIndex = -1;
            pendingRequestType = -1;
        }
    }

    /* Asks the user to grant the write settings permission in the system settings screen.
     */
    private void requestWriteSettingsPermission(int requestIndex, int requestType)
    {
        // Stored so onActivityResult can resume with requestSavePermission after the user comes
        // back from the settings screen.
        pendingRequestIndex = requestIndex;
        pendingRequestType = requestType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen where this package can be allowed to modify
                        // system settings; request code 50 is matched in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestIndex = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestIndex = -1;
                pendingRequestType = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and callers tell them apart by the which argument;
        // the cancel listener covers back presses and touches outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the share text for one item: the title, an optional parenthesised artist, album and
     * year joined by commas, and the URI for remote items. For example title "Song", artist "A",
     * no album and year "1999" give "Song (A, 1999)" before it is wrapped by the listening_to
     * string. With no title the URI is used alone, and with neither, or a null item, an empty
     * string is passed to the format.
     */
    private String describeItem(AudioItem item)
    {
        String title;
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                String itemLocation = item.uri;
                if (itemLocation != null && itemLocation.length() > 0)
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
        }
        else
        {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions have no such runtime
     * check here, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Used to refuse ringtones and hide the ringtone menu entry when the phone type is
     * PHONE_TYPE_NONE; a missing TelephonyManager counts as a phone.
     */
    private boolean hasPhoneHardware()
    {
        TelephonyManager phonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phonyManager == null)
        {
            // Assume we have a phone
            return true;
        }
        else
        {
            return phonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Puts the progress layout in the refresh item's action view; when the options menu hasn't
     * been created yet the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request, so a menu built later shows the plain
     * refresh item.
     */
    void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /* Sets the selected track as the system sound of the given kind.
     */
    private void setAsSound(int trackIndex, int kind)
    {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a phone; the first failure shows a long toast and nothing
        // else happens.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneHardware() && kind == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        /* Push work to a background service.
                         */
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The work runs in SetRingtoneService; the item, the playlist folder and
                        // the RingtoneManager kind travel as extras.
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", kind);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Notify the user.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
        }
    }

    /* Return the localized name of the specified sound type.
     */
    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        String name;

        switch (type)
        {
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

    /* Requests the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        // The playlist is not put in the intent; it goes through the manager's static setter,
        // which is called before the service is started.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.action.SAVE", null, this, Audio283041_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", sPlayListFilename);
        Audio283041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when there is none), the playback state name and the
     * current track in the activity's private preferences; commit writes synchronously, so the
     * values are stored before this returns.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /* Returns true if the player service is playing the playlist showing in the UI, false otherwise.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // matches is the test used throughout to decide whether the service's state belongs to
        // this screen; both sides must be non-null for a true result.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /* Starts the PlaylistManager service in expand mode.
     */
    private void expandPlaylist()
    {
        // Starts a fresh expansion: the expander here gets only the id, source, modes and class
        // name, while the track arrays go as resource id extras. The result arrives later as
        // PLAYLIST_EXPANDED, and the spinner shows until then.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283041_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283041/playlist_768836_703316_283041";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.className = getClass().getName();
        Audio283041_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283041_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283041_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283041_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283041_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", sPlayListFilename);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /* Updates the shuffle and repeat indicators from the saved preferences.
     */
    private void applyPlaybackIndicators()
    {
        // Reads the saved shuffle and repeat modes and repaints both indicators.
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * Reads PLAYLIST_MODE from a shared preferences file, defaulting to SEQUENTIAL. The playlist,
     * the service and SEQUENTIAL are tried, in that order, only when no preferences object is
     * returned; a stored name that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleModePref, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /* Shows the current playlist in the list and restores the saved list position.
     */
    void refreshPlaylistAdapter()
    {
        // Does nothing before onCreate has set playlistView. The first call creates the adapter
        // and later calls swap its playlist, so the list keeps one adapter; the saved listIndex is
        // then restored.
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283041));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            /* Start the first track after a refresh if the player was stopped, or paused on another playlist.
             */
            if (pendingRefresh && playlist != null && audioService != null)
            {
                // matches is computed before the test, and pendingRefresh is cleared whether or
                // not a track starts, so one refresh triggers at most one start.
                boolean matches = playlist.matches(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped || (audioService.isPaused() && !matches))
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Marks the index current on the local playlist, then reads the item from the adapter; with no
     * item or no service nothing else happens. playlistView must already exist because its adapter
     * is read without a check.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                /* Force the audio player service to start the new item at the beginning.
                 */
                audioService.startIndex = 0;
                // Auto play is switched off and the chosen index travels in the play intent's
                // TRACK_INDEX extra.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio283041.this, audioService.getClass());
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                /* Clear trackTitleView so the received broadcast can show the new track title.
                 */
                trackTitleView = null;
                // Binding reuses the play intent; when already bound, updateSeekBar refreshes at
                // once and, because trackTitleView is now null, rewrites the title once the
                // service is prepared.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /* Loads the saved playlist through the PlaylistManager service.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // maxAge is in milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // and the latter triggers an expansion.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.action.LOAD", null, Audio283041.this, Audio283041_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", sPlayListFilename);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /* Copies the current position of the service playlist into the new playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Keeps the service on the same track when a reloaded list replaces the old one. Both
        // arguments must be non-null, and the service must already hold a list for any position to
        // carry over. At the receiver call sites the field already points at newPlaylist, so
        // isEqualTo compares the service list with the new one. When the service list doesn't
        // match the new one the method returns without handing it over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Example: the service is at index 3 but the new list holds a different track
                    // there; the current item is searched by item, then by URI, and if found at 5,
                    // index 5 becomes current. If neither search finds it, -1 fails isValidIndex
                    // and the new list keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when the new playlist's item at it
                    // is the item the service is actually playing. Otherwise the index is recovered
                    // from the new playlist, first by item and then by URI.
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) || !newPlaylist.getItem(currentIndex).matches(audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a list and the early
                // return didn't happen, even when the index step was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service playlist, the new one is handed over without copying any state. In
            // both cases startIndex is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this screen's list;
     * otherwise the play button shows, so a player busy with another list still offers Play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Updates the seekbar.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field. Nothing is enabled unless the
        // service plays this screen's list; an unprepared player shows zero progress, and a
        // position or duration of -1 is shown as 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        /* Only reset the progress timer if the player is playing.
                         */
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A drag updates the time label, but the service is told to seek only if it still
                // plays this list at that moment.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            /* Only seek if the service is playing the current playlist.
                             */
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons follow the player's live state each time the seek bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /* Set the title string shown in the player bar.
     */
    private void setTrackTitleText(String title)
    {
        // statusText keeps the text even when the view is missing, so onSaveInstanceState can
        // restore the title after recreation and the receiver can compare it with the no_track
        // message.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Nothing happens before currentTimeView has been found; otherwise the view is made visible
     * after the stop.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /* Handles changes to the player state. Controls the visibility of the play and pause buttons, and the blinker.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service plays this screen's list, so another list's
         * events don't move this UI. State names must be AudioService.PlaybackState constants,
         * since valueOf throws otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing shows the new title and the Pause button and resets the time
                        // before playback starts.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped:
                        {
                            // The seek bar is looked up if needed, so it can be zeroed even before
                            // updateSeekBar has run.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            /* Clear the title view only if we're not showing the no-track message.
                             */
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        // Playing refreshes the whole seek bar, which also schedules the progress
                        // timer.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused shows the Play button and starts the blinking time.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // After any state change every row is redrawn; playlistView must exist here.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged(); // Force the state bitmap to change for the current item.
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position is in milliseconds and is ignored until the seek bar has been
                    // found.
                    if (seekBar != null)
                    {
                        int newTrackTimeInMsecs = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newTrackTimeInMsecs);
                        setCurrentTimeText(TimeFormatter.format(newTrackTimeInMsecs));
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes the no_track message. While stopped, a real title is
                    // blanked unless the no_track message is on screen, so a stopped player
                    // doesn't keep showing the last title.
                    String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    if (message == null || message.length() == 0)
                    {
                        /* The service has no track title yet.
                         */
                        message = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                message = "";
                            }
                        }
                    }
                    setTrackTitleText(message);
                }
                else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
                {
                    // Reached only for ERROR, since TRACK_CHANGED is excluded; the service's
                    // message replaces the title, and a missing message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /* Receives messages from the SetRingtoneService.
     */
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

    /* Handles cache actions completed in the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * SEQUENTIAL and unknown modes use the inactive color, SHUFFLE the active one; SHUFFLE keeps
     * whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color, ALL_TRACKS the same
     * icon in the active color, and ONE_TRACK the single-track icon in the active color. In
     * ALL_TRACKS the later setColorFilter call is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; live stream lookups go out only in
     * that case, and otherwise the dialog shows empty metadata.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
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
     * Clears the lookup state at once, then posts the dialog work to the handler, which runs it on
     * the thread that created the activity after the current callback returns.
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
                public void run()
                {
                    // Removes the progress dialog so only the info dialog remains.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String newline = System.getProperty("line.separator");
                    String trackInfo;
                    // metadata is compared by reference with the value empty() returns. With
                    // metadata, a non-empty song title goes below the item title after a blank
                    // line, and the listener counts, peak, maximum and bitrate fill the shoutcast
                    // section; otherwise only the title is kept and that section is hidden.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value is shown as online, and zero as offline.
                        trackInfo = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfo + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked so onPrepareDialog hides them, and the
                    // scroll offset is reset so the dialog opens at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        /* Result of the write settings screen.
         */
        if (requestCode == 50)
        {
            // On return from the write settings screen, the original request continues through the
            // storage check if writing is now allowed and something is pending; a refusal clears
            // the pending pair.
            if (canWriteSettings())
            {
                if (pendingRequestIndex != -1 && pendingRequestType != -1)
                {
                    requestSavePermission(pendingRequestIndex, pendingRequestType);
                }
            }
            else
            {
                pendingRequestIndex = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /* AudioItem context menu handler. Handles click actions on a track such as "Set as ringtone".
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set by onCreateItemContextMenu, and the group id picks
        // the action. Handled groups return true; unknown groups and an id of -1 go to the base
        // class.
        boolean result;
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            int group = item.getGroupId();
            switch (group)
            {
                // The three sound groups share one path: with settings writable the storage check
                // runs next, otherwise the user is sent to the write settings screen first, and
                // the track index rides along as the request type.
                case RINGTONE_MASK:
                    if (enableRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestSavePermission(RINGTONE_MASK, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_MASK, trackIndex);
                        }
                    }
                    break;

                case NOTIFICATION_MASK:
                    if (enableNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            requestSavePermission(NOTIFICATION_MASK, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NOTIFICATION_MASK, trackIndex);
                        }
                    }
                    break;

                case ALARM_MASK:
                    if (enableAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            requestSavePermission(ALARM_MASK, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ALARM_MASK, trackIndex);
                        }
                    }
                    break;

                // Share builds a plain text send intent from describeItem; a missing item or
                // playlist shows a toast instead.
                case SHARE_MASK:
                    if (enableShare)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);
                                // Use a generic quote if the item has no data.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, DisplayNames.getName(this, appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info only records the item and opens the progress dialog; the lookup
                // itself starts in onPrepareDialog, which reads pendingTrackInfoItem.
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Cache and play: a downloadable, non-live item is downloaded with auto play,
                // directly through the bound cache service when there is one, otherwise by
                // starting it with a DOWNLOAD intent.
                case 11: // cache & play
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(cacheItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Cache only: the same path as cache and play without auto play; the early break
                // skips the intent once the bound service has taken the request.
                case 12: // cache
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(cacheItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null)
                        {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                // Both this group and the next start the chosen track from its beginning.
                case 14:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing.
                case 16: // pause
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio283041.this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio283041.this, audioService.getClass()));
                    }
                    break;

                // Rewinds the track to 0 when it is the service's current track of this list, and
                // marks its cache entry as not downloaded when the cache service is bound; the
                // rows are redrawn unless neither of these happened.
                case 18: // reset the track and mark it as not cached
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean needsRefresh;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemDownloaded(playlist.getUri(trackIndex), false);
                            }
                            needsRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemDownloaded(playlist.getUri(trackIndex), false);
                            needsRefresh = true;
                        }
                        else
                        {
                            needsRefresh = false;
                        }
                        if (needsRefresh)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged(); // Force the state bitmap to change for the current item.
                            }
                        }
                    }
                    break;
                }

                // Delete cache: the bound service deletes directly, otherwise a DELETE intent
                // starts it.
                case 19: // delete cache
                    if (playlist != null)
                    {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(cacheItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /* Handles clicks on the player controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v)
    {
        // Routes clicks by view id. Play hands the service this list and starts at its current
        // index, or at 0 with no list.
        if (v != null)
        {
            int viewID = v.getId();
            if (viewID == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewID == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewID == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewID == R.id.prev)
            {
                // Previous and next go to the service when it plays this list; otherwise only the
                // local current index moves and the rows are redrawn, so the choice takes effect
                // on the next Play.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved preference, not on the
                // playlist field.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatModePref();
                switch (mode)
                {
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
     * Applies the mode to the local list and to the service's list, repaints the indicator, saves
     * PLAYLIST_MODE and shows the description as a toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when hasSameOrder reports it out of step with
            // the local playlist. With no local playlist, it is always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /**
     * Sets the mode on the service, the local list, the indicator and REPEAT_MODE; menu callers
     * pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (description != null && description.length() > 0)
        {
            showToast(description);
        }
    }

    /* Paint the player controls with the theme colors.
     */
    private void applyThemeColors(int primaryColor)
    {
        // -1 means no swatch color: the contrast color of the toolbar theme is used, or the
        // previous primary color when the theme attribute is missing. The inactive color is
        // derived from the theme and the new primary and falls back to the primary. Playback
        // buttons and texts take the primary color, the shuffle and repeat indicators the inactive
        // one.
        if (primaryColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /* Runnable used to update the seekBar as the player progresses.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Runs from the seek bar's message queue and re-posts itself every 1000 ms while playing.
        // The loop ends when playback stops, the service reference is dropped, or onStop clears
        // seekBar.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores saved state, then chooses the playlist source. A
     * non-expandable list is built straight from the resource arrays and shown at once; an
     * expandable one is loaded by the playlist manager and arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283041_activity_title);

        /* Inflate the audio controls.
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub, and NO_ID lets the inflated view keep its
        // own id; if inflation returns null the stub is hidden.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        /* Register for button events.
         */
        if (playButton == null)
        {
            // The controls are looked up only after the stub is inflated, since they come from the
            // music_controls layout.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        // The recycler must exist in the layout; it is used without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
        {
            appNameResId = DisplayNames.getDefaultId(this);
        }

        /* On rotation, restore the saved state.
         */
        boolean restoringTrackInfo;
        // After recreation the track info fields, status text and menu flags come back from the
        // bundle; restoringTrackInfo is true when a lookup was pending or the info dialog was
        // open.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;
        // When the playlist manager isn't busy this instance starts the work itself; otherwise it
        // waits for the running job's broadcast and only sets the menu flags and spinner.
        if (!Audio283041_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283041_track_types, R.array.Audio283041_track_files);
            if (playlistExpandable)
            {
                // The refresh menu action appears only for expandable lists. The max age below is
                // 86400000 ms, that is 24 × 60 × 60 × 1000.
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A fixed list is built from the four resource arrays with the saved modes and
                // shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio283041/playlist_768836_703316_283041";
                expander = expander.fromResources(this, R.array.Audio283041_track_files, R.array.Audio283041_track_titles, R.array.Audio283041_track_descriptions, R.array.Audio283041_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModePref();
                expander.repeatMode = getRepeatModePref();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation both flags were already restored from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio283041_track_types, R.array.Audio283041_track_files);
            }
            if (Audio283041_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        /* Add the ad view.
         */
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        /* Apply the theme colors to our fixed layout elements.
         */
        applyThemeColors(-1);
    }

    /**
     * TRACK_INFO_DIALOG inflates a new info view each time it is created and keeps it in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // The indeterminate progress dialog cancels a running lookup on back press and removes
            // itself; if no task is set, the cancel leaves the state untouched.
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Adds the share action when enabled and keeps the refresh item only when needRefreshAction is
     * set, replaying a deferred spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // The item is kept so later spinner calls can reach it without the menu.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels the info lookup and stops the blinker after the base call, then drops the service
     * reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkController != null)
        {
            blinkController.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int itemId = item.getItemId();
        // goto_current_track only shows a toast. Refresh saves the list position before expanding,
        // so the new list scrolls back to it.
        if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        else if (itemId == R.id.refresh)
        {
            savePlaylistPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            // The repeat entries need a loaded playlist and pass no toast text.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (itemId == R.id.share)
        {
            /* Construct a generic quote if nothing is playing.
             */
            String quote = "";

            // A prepared player supplies its now playing text, unless it is the no_track message,
            // plus the URI of a remote current item; otherwise the playlist's current item is
            // described. An empty result falls back to the app name.
            if (audioService != null && audioService.isPrepared())
            {
                String metadata = audioService.getNowPlayingText();
                if (metadata != null && metadata.length() > 0 && !metadata.equals(getString(R.string.no_track)))
                {
                    quote = getString(R.string.listening_to, metadata);
                }

                AudioItem trackUri = audioService.getCurrentItem();
                if (trackUri != null && trackUri.isRemote())
                {
                    if (quote.length() > 0)
                    {
                        quote += " ";
                    }
                    quote += trackUri.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                quote = describeItem(playlist.getCurrentItem());
            }
            if (quote.length() == 0)
            {
                quote = getString(R.string.listening_to, DisplayNames.getName(this, appNameResId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(android.content.Intent.EXTRA_TEXT, quote);

            startActivity(intent);

            result = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            // The shuffle entries leave result false, so the base class also receives the
            // selection.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled from the trackInfo fields, each section shown only when its
        // text is non-empty; a missing title shows track_has_no_title.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // Each time the progress dialog appears it starts a lookup for pendingTrackInfoItem,
            // which also restarts one after recreation.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                // A live stream fetches stream metadata only when isNewBadHtml accepts its URI;
                // otherwise the dialog goes straight to empty metadata.
                if (audioItem.type.isLive())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.Listener callback = new Audio283041MetadataDownloadListener(this, audioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(audioItem.uri);
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new TrackInfoLoadedListener(this, audioItem);
                    // Asset items are opened from the app assets under the playlist folder: folder
                    // "tracks" and file "a.mp3" open "tracks/a.mp3", and a null or empty folder
                    // uses the file name alone.
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTrackInfoTask;
                        try
                        {
                            String filename = audioItem.uri;
                            String pathname = playlist != null ? playlist.folder : null;
                            String path = pathname != null && !"".equals(pathname) ? pathname + "/" + filename : filename;
                            assetTrackInfoTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException ioe)
                        {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // item's title and description are shown. This is posted because this
                            // code runs inside the progress dialog's own prepare step.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new EmptyTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Other items are looked up by URI with RemoteInfoTask; every non-live
                        // result goes through the same TrackInfoLoadedListener.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    }
                }
            }
            else if (handler != null)
            {
                /* Pending item not set.
                 */
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries from the saved preferences each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the item that matches the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the item that matches the current repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatModePref();
                int id;
                switch (repeat)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = repeatMenu.findItem(id);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the context menu group; on a grant the sound is set for the stored track
     * index. A denial, an empty result array or an unknown code sets nothing here, and the pending
     * pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_MASK:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_MASK:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_MASK:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestIndex = -1;
        pendingRequestType = -1;
    }

    /**
     * With an expandable list, the manager's status decides: an EXPANDED list is expanded again
     * and a SAVED one is reloaded if under a day old; other states leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus state = Audio283041_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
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

    /**
     * Marks the instance as retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the flags onCreate reads back; the scroll offset is taken
     * from the live view only while the info dialog shows, and otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService unless a bind is done or pending, registers the
     * three receivers if onStop removed them, and refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        /* Bind to the audio player service.
         */
        if (!serviceBound && !serviceBindRequested)
        {
            // The START intent carries player type 0; BIND_AUTO_CREATE creates the service if
            // needed, and onServiceConnected finishes the setup.
            serviceBindRequested = true;
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        /* Prepare to watch for player state changes.
         */
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        /* Initialize the seekbar.
         */
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and forgets cached views, so onStart can redo
     * each step.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio283041_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Unbind from the audio player service.
         */
        if (serviceBound)
        {
            // Unbinds only when bound, and resets the requested flag with it so the next onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        /* Unregister all receivers.
         */
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /* Called when a toolbar Palette swatch has been calculated.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark)
    {
        // -1 means the swatch gave no color, and the background is left alone; primaryColorDark,
        // possibly -1, becomes the control color, where -1 falls back to the theme.
        if (primaryColor != -1)
        {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryColorDark);
    }

    /**
     * Reacts to the playlist manager's results by adopting a loaded or expanded list, expanding
     * when nothing could be loaded, and hiding the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                /* Hand the new playlist to the service if it has none or is playing this playlist.
                 */
                boolean movingToCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // movingToCurrent is computed before the field is replaced, so it tells whether
                // the service was idle or playing the old version of this list. The saved modes
                // are copied onto the new list so a reload doesn't reset shuffle or repeat.
                Playlist.RepeatMode currentRepeatMode = getRepeatModePref();
                Playlist.ShuffleMode currentShuffleMode = getShuffleModePref();

                Playlist refreshedPlaylist = Audio283041_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null)
                {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    applyPlaybackIndicators();
                    // The loaded list is saved again, and a service that was idle or on the old
                    // list takes the new one with startIndex 0; the seek bar and blink then follow
                    // the service's state.
                    savePlaylist();
                    if (movingToCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, it is expanded from the resources instead.
                expandPlaylist();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded list, without the save and the seek bar refresh;
                // the spinner started by expandPlaylist is hidden whether or not a list came back.
                boolean movingToCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatModePref();
                Playlist.ShuffleMode currentShuffleMode = getShuffleModePref();

                Playlist refreshedPlaylist = Audio283041_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null)
                {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    applyPlaybackIndicators();
                    if (movingToCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283041.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING hides the spinner; a STATUS that isn't a PlaylistStatus
                // name makes valueOf throw.
                String errorStateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (errorStateName != null)
                {
                    PlaylistStatus errorState = PlaylistStatus.valueOf(errorStateName);
                    switch (errorState)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Tracks audio player service state changes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService; any
            // other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // With the service known, the seek bar and the blink pick up its current state.
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                /* Give the service our playlist if it has none, or adopt the service playlist if it matches ours.
                 */
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches this one replaces the local field and the
                // adapter's list, so the UI shows the service's position; a non-matching one is
                // left with the service. An empty or missing one receives this list, without auto
                // play.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // pendingRefresh starts track 0 once and is then cleared.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            applyPlaybackIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it switches the service to this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio283041_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cache = null;
        }
    };

    /* Synchronizes the cache state of the playlist items with the files and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * owner must be set before execute, since the background pass reads its playlist and
         * services without a null check. The result is a Boolean that tells onPostExecute whether
         * any cache entry changed.
         */
        Audio283041 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Both settings are read once per run. A downloaded entry is marked not downloaded
                // unless deleteOnError is true and its file exists, so with deleteOnError false
                // every downloaded entry is reset.
                boolean deleteOnError = CacheSettings.isCacheEnabled();
                boolean autocacheOnCellular = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // When the service isn't playing this list, movingToCurrent is false and
                    // AudioItem.empty() is used as its track, so every PLAYING or STREAMING entry
                    // becomes STOPPED.
                    boolean movingToCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem serviceTrack = movingToCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int songCount = owner.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item so a cancel from onStop ends the
                    // pass early.
                    for (int index = 0; index < songCount && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean matchesCurrentSong = item.matches(serviceTrack);
                            if (owner.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(deleteOnError && owner.isCachedFilePresent(uri)))
                                {
                                    owner.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // QUEUED entries are downloaded when autocacheOnCellular is set
                                // and the item is downloadable and not live; PLAYING or STREAMING
                                // entries that aren't the service's current track of this list
                                // become STOPPED.
                                if (autocacheOnCellular && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    /* Cache remote items marked for download.
                                     */
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!movingToCurrent || !matchesCurrentSong))
                                {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the live player; a stopped player leaves its entry unchanged.
                            if (movingToCurrent && matchesCurrentSong)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only the downloaded flags are checked against the
                    // files.
                    int songCount = owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < songCount && !isCancelled(); index++)
                    {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri) && owner.audioCacheService.getItem(uri).downloaded
                                    && !(deleteOnError && owner.isCachedFilePresent(uri)))
                            {
                                owner.audioCacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * A cancelled task or an unchanged cache leaves the list alone; otherwise every row is
         * redrawn to show the new cache states.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.playlistView != null)
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* Returns true if the cached file of the given item exists.
     */
    private boolean isCachedFilePresent(String uri)
    {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }

    private CacheSyncTask cacheSyncTask;

    /* Event handler called by the PlaylistAdapter when a playlist item is clicked.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other row starts playing from its beginning.
        if (position >= 0)
        {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /* Event handler called by the PlaylistAdapter when a playlist item is long-clicked.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for a valid row. Each entry uses its action's group id and
        // the row position as item id, which onContextItemSelected reads back. Track info is
        // offered only for a real item, and the ringtone entry only on devices with phone
        // hardware.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (enableRingtone && hasPhoneHardware())
            {
                menu.add(RINGTONE_MASK, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (enableNotificationSound)
            {
                menu.add(NOTIFICATION_MASK, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (enableAlarmSound)
            {
                menu.add(ALARM_MASK, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (enableShare)
            {
                menu.add(SHARE_MASK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
