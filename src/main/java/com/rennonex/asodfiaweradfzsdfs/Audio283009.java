/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, sends playback commands to a
 * bound AudioService, and offers per-track actions such as setting a ringtone, sharing, caching,
 * deleting and showing track information. The playlist is either built at once from resource
 * arrays or requested from Audio283009_PlaylistManager, which loads, expands and saves a JSON file
 * and reports back through broadcasts handled by PlaylistManagerReceiver. Playback progress and
 * state come back from the service as broadcasts to AudioServiceReceiver. Binding and all three
 * receivers are set up in onStart and torn down in onStop. Shuffle and repeat choices are kept in
 * a shared preferences file and applied both to the local playlist and to the service's copy.
 * Track information uses dialog 3 while a background lookup runs, started from onPrepareDialog,
 * and dialog 2 to show the result, which showTrackInfo fills in.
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
 * Listens for its own control buttons and for the adapter's row taps and row context menus, so
 * PlaylistAdapter reports back through onItemClick and onCreateItemContextMenu rather than through
 * separate listener objects.
 */
public class Audio283009 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no source has been chosen yet; onCreate replaces it with the DisplayNames default
     * id, and the share actions use it to name the source when no track text is available.
     */
    int sourceId = -1;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Used both to restore the list's scroll position from the "listIndex" preference and to read
     * the first fully visible row when that position is saved.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the toolbar refresh item only when the menu keeps it (needRefreshAction true); while
     * it is null, showRefreshSpinner records the request in progressWhenReady instead of showing a
     * spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu shows
     * the spinner when this is set, and it is saved in the instance state so the request survives
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that must be expanded by the
     * playlist manager instead of being built directly; onRestart and onStop only talk to the
     * manager when this is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it; onCreate always starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and its row waiting on a permission;
     * -1 means nothing is pending. The type also serves as the runtime permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The track whose details dialog 3 is fetching; onSaveInstanceState stores it under
     * "GettingTrackInfo" so a recreated activity can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail lookup, if any; cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared once a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose lookup returned the empty metadata object; isNewBadHtml
     * reports false for that URI so onPrepareDialog shows the empty result straight away instead
     * of fetching again. Marked volatile so a write from the lookup callback is visible to other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog(2) and refilled by onPrepareDialog each time dialog 2 is
     * shown; onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * The fields below hold the text of the details dialog; they are saved and restored with the
     * instance state so dialog 2 can be refilled after recreation, and showingTrackInfo is cleared
     * when the dialog is dismissed.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One Toast is reused: each showToast call resets its text and shows it again instead of
     * creating a new toast.
     */
    private Toast toast = null;

    /**
     * Starting tints until applyThemeColors derives real ones; accentColor tints active controls
     * and inactiveColor tints shuffle and repeat when they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background of the controls bar, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The list this screen shows; it may or may not be the list the service is playing, and
     * isPlaylistPlaying uses Playlist.matches to tell the two apart.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Cancelled and dropped in onStop so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped on every blinker tick to flash the elapsed-time text while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * These views are looked up lazily on first use and kept; onStop drops trackTitleView and
     * seekBar so they are looked up again after a restart.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Rotation of the default display when the activity was created; -1 until then.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;

    /**
     * Reconciles the cache service's record of each playlist track with what the audio service is
     * really doing, off the UI thread. doInBackground returns true when any cache entry changed,
     * and onPostExecute then redraws the list rows. The activity field must be assigned before
     * execute, because the background work dereferences it first.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object[], Boolean>
    {
        Audio283009 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Becomes true as soon as any cache entry is changed, which tells onPostExecute to
            // redraw the list.
            boolean result = false;

            // Nothing can be reconciled without both a playlist and a bound cache service; the
            // task then returns false and leaves the rows alone.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Downloaded entries are kept only while caching is enabled, and queued entries
                // are restarted only while auto-download is on.
                boolean removeUnplayed = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The current track only counts when this screen's list is the one the service
                    // plays; otherwise the empty item is compared against, so no row is treated as
                    // current.
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Size is read once, so the loop walks the tracks present when the sync
                    // started.
                    int nTrackCount = activity.playlist.size();

                    String audioRef;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;

                    for (int i = 0; i < nTrackCount; i++)
                    {
                        // Checked before each track so that onStop's cancel(true) ends the loop
                        // early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            audioRef = item.uri;
                            // Compared against the service's current item, for example playlist
                            // item 2 when the service is playing that same item.
                            boolean currentTrack = item.matches(currentItem);

                            // Only tracks the cache already knows have their stored state
                            // reconciled; the current-track update further down runs whether or
                            // not the cache knows the track.
                            if (activity.cacheService.containsItem(audioRef))
                            {
                                cacheItem = activity.cacheService.getItem(audioRef);

                                if (cacheItem.downloaded)
                                {
                                    // Pinned
                                    boolean unpin = (!removeUnplayed ||
                                            activity.cacheService == null || audioRef == null || audioRef.length() <= 0 ||
                                            !(new File(activity.cacheService.getItemPath(audioRef))).exists());
                                    // A downloaded entry loses that flag when caching is disabled,
                                    // the URI is missing or empty, or its file no longer exists.
                                    // For example, with caching on and the file deleted from
                                    // storage, the entry is marked not downloaded and result
                                    // becomes true.
                                    if (unpin)
                                    {
                                        activity.cacheService.setItemDownloaded(audioRef, false);
                                        result = true;
                                    }
                                }

                                cacheState = cacheItem.state;

                                // Queued entries are resumed only for downloadable, non-live
                                // tracks, since a live stream has no file to fetch.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !currentTrack))
                                {
                                    // A PLAYING or STREAMING state left on a track that is not the
                                    // service's current track is reset to STOPPED so the row stops
                                    // showing it as active.
                                    activity.cacheService.setItemStatus(audioRef, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // entry as it is.
                            if (isPlaylistPlaying && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(audioRef, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(audioRef, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(audioRef, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Pinned, no audio service
                    int nTrackCount = activity.playlist.size();

                    String audioRef;
                    CacheItem cacheItem;

                    // Without an audio service there is no current track to mirror, so only the
                    // downloaded-flag check runs.
                    for (int i = 0; i < nTrackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            audioRef = item.uri;

                            if (activity.cacheService.containsItem(audioRef))
                            {
                                cacheItem = activity.cacheService.getItem(audioRef);
                                if (cacheItem.downloaded)
                                {
                                    boolean unpin = (!removeUnplayed ||
                                            activity.cacheService == null || audioRef == null || audioRef.length() <= 0 ||
                                            !(new File(activity.cacheService.getItemPath(audioRef))).exists());
                                    if (unpin)
                                    {
                                        activity.cacheService.setItemDownloaded(audioRef, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // The list is redrawn only for a sync that finished uncancelled and changed something.
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Mirrors the text last put in the track title, so onSaveInstanceState can keep it and
     * onCreate can put it back.
     */
    private String statusText;

    /**
     * Connects this screen to the playback service and reconciles the two playlists when the
     * binding completes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Runs after audioService is assigned, because updateSeekBar reads the service's
            // duration and position.
            updateSeekBar();

            // If the service was already paused when this screen attached, the elapsed time starts
            // flashing at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty list keeps it; only when that list
                // matches this screen's is the service's object adopted, so both share one list
                // and the adapter shows the service's current index.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // Audio service already has a playlist
                    if (playlist.matches(audioServicePlaylist))
                    {
                        // Playlists match
                        playlist = audioServicePlaylist;
                        // Start index 0 and autoplay off are set on every handover to the service
                        // in this class, matching what the other branch does.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    else
                    {
                        // Playlists don't match; leave audio service as is
                    }
                }
                else
                {
                    // Audio service doesn't have a playlist yet; start it up
                    audioService.setPlaylist(playlist);
                    // Same handover settings as the matching branch above, so the list is attached
                    // without changing how the service starts.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested earlier starts the first track once the service can accept
                // commands, then the request is cleared so it runs once.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons are redrawn from the stored preferences, since a rebuilt screen has not drawn
            // them yet.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * On connect, the cache service loads its saved index from "Audio283009_cache.dat" so cache
     * states are known before any download or sync uses them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;
            cacheService.loadCache("Audio283009_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The cache session belongs to the connection, so it is dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible. It is started when
     * playback pauses and stopped on preparing, playing or stopping, where the text is also forced
     * visible so it never stays hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = (!blinkVisible);
            }
        }
    });

    /**
     * Builds the share sentence for one track as "title (artist, album, year)", leaving out empty
     * parts and the parentheses when all three are empty. For title "Song", empty artist, album
     * "LP" and year "1999" it gives "Song (LP, 1999)". A remote track gets its URI appended after
     * a space; a track with no title uses its URI alone. The result is always wrapped in the
     * listening_to string, even when no text was found.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String str = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                str = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showArtist || showAlbum || showYear)
                {
                    str += " (";
                    if (showArtist)
                    {
                        str += artist;
                        if (showAlbum)
                        {
                            str += ", " + album;
                        }

                        if (showYear)
                        {
                            str += ", " + year;
                        }
                    }
                    else if (showAlbum)
                    {
                        str += album;
                        if (showYear)
                        {
                            str += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        str += year;
                    }

                    str += ")";
                }

                if (item.isRemote())
                {
                    if (str.length() > 0)
                    {
                        str += " ";
                    }

                    str += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                str = item.uri;
            }
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Saves the request, then makes sure the app may write external storage before setting the
     * sound. If permission is missing, it either explains why first (OK requests, any other answer
     * drops the request) or asks directly, using the request type as the request code so
     * onRequestPermissionsResult can finish the job. With permission already granted, types 1, 2
     * and 3 set the ringtone, notification and alarm sound; any other type does nothing, and the
     * pending request is cleared either way.
     */
    private void checkPermissionThenSetSound(final int requestType, final int selItemIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = selItemIndex;

        if (ContextCompat.checkSelfPermission(
                Audio283009.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio283009.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is read from pendingRequestType when OK is
                                // pressed, which still holds the type stored above.
                                ActivityCompat.requestPermissions(Audio283009.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }

                            // Any other button, such as a neutral one, is treated like a refusal.
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(
                        Audio283009.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case 1:
                {
                    setRingtone(selItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(selItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(selItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the largest
     * acceptable age of the saved file. Callers pass 0 or 86400000 (24 × 60 × 60 × 1000 ms, one
     * day). The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled
     * by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.action.LOAD",
                null, Audio283009.this,
                Audio283009_PlaylistManager.class);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283009_playlist.json");
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }
    /**
     * Called with a lookup's result; the fetch state is cleared at once, while filling and showing
     * the dialog is posted to the UI thread because the caller may be a background callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed before dialog 2 appears, so the two never
                    // show together.
                    removeDialog(3);

                    String lineEnd = System.getProperty("line.separator");

                    // With real metadata, the stream's song title goes under the track title after
                    // two line breaks, for example "Station", blank line, "Song"; an empty song
                    // title leaves the track title alone.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String title = metadata.getSongTitle();
                        if (title.length() > 0)
                        {
                            trackInfoTitle = item.title + lineEnd + lineEnd + title;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Any non-zero online value counts as online.
                        if (metadata.online != 0)
                        {
                            sb.append(getString(R.string.metadata_status_online));
                        }
                        else
                        {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(lineEnd);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(lineEnd);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(lineEnd);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(lineEnd);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Setting this before showDialog makes onPrepareDialog fill the view, since it
                    // only fills it while the flag is true.
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
     * recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        metadataTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Only SHUFFLE keeps whatever drawable is already shown and just applies the accent tint;
     * SEQUENTIAL and any other value reset the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, to the service's list and to the shuffle icon,
     * then stores it under "PLAYLIST_MODE", where getPlaylistMode reads it back. commit writes
     * synchronously, so the next read already sees the new mode. The toast appears only for
     * non-empty text; the options menu passes null to stay silent.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Switching to SHUFFLE reshuffles the local list each time; switching to
                // SEQUENTIAL only changes the mode.
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from the local
                // list, so a service list already in the local order is not shuffled again; with
                // no local list it is always shuffled.
                boolean needsShuffle = (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true);
                if (needsShuffle)
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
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
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint, inactive for OFF and accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service, to the local list and to the icon, then stores it
     * under "REPEAT_MODE" for getRepeatMode; the toast rule is the same as in setPlaybackOrder.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives; the cancel listener covers Back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button and hides play only when the argument is true and this screen's list
     * is the one the service plays. For example, while the service plays some other playlist, play
     * stays visible even if the argument is true.
     */
    private void updateControlsVisibility(boolean isBuffering)
    {
        boolean playlistPlaying = (isBuffering && isPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playlistPlaying)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playlistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last URL whose lookup came back empty; a null
     * URL gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Asks the user, then opens the system screen that grants this package the right to change
     * system settings, with request code 50. onActivityResult picks up the stored request from
     * there; any answer other than OK drops it.
     */
    private void requestWriteSettingsPermission(final int requestType, final int selectedItemIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = selectedItemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));

                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Hands a newly loaded list to the service while keeping the service on the track it was
     * playing. When the service's list differs from the field playlist and also does not match the
     * new list, the service is left untouched. Callers in this class assign the field before
     * calling, so that check compares the service's list with the new list itself. Otherwise the
     * new list takes over the service's index and playback state, then the service gets it with
     * start index 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepare();
                if (!audioServicePlaylist.isEqualTo(playlist))
                {
                    if (!audioServicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only if the new list's item at that index is
                    // the item the service is actually on. Otherwise the item is looked up in the
                    // new list, first as an object and then by URI. A result of -1 leaves the new
                    // list's index unchanged.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) ||
                            !newPlaylist.getItem(index).matches(audioService.getCurrentItem()))
                    {
                        // Service's index isn't valid
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null)
                        {
                            index = newPlaylist.indexOf(audioServiceCurrentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(audioServiceCurrentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or past the end of the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so rows drawn from it show the
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no list yet; the new list is then attached without
            // any index mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is created on first use and
     * shown with the new text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(
                        Audio283009.this,
                        "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the play controls, time texts and indicators. -1 means no colour was supplied, so the
     * accent comes from the text colour of the toolbar theme; when no toolbar theme is set, the
     * accent keeps its previous value. The inactive colour starts equal to the accent and is
     * replaced by a secondary colour derived from it when a toolbar theme exists.
     */
    private void applyThemeColors(int desiredAccentColor)
    {
        if (desiredAccentColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = desiredAccentColor;
        }

        inactiveColor = accentColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Switches for the per-track actions; they gate both the context menu entries offered and the
     * handling of those entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Gives the display name for one of the three RingtoneManager types used here; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the row
     * is valid, that the track is not a live stream, and that a ringtone is only set on a device
     * with telephony. Each failed check shows its own long toast. When all pass,
     * SetRingtoneService is started with the item, the playlist's folder and the type; its
     * RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtone(int selectedItemIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                // An out-of-range row leaves item null, which reports the
                // could-not-get-selected-item error below.
                if (playlist.isValidIndex(selectedItemIndex))
                {
                    item = playlist.getItem(selectedItemIndex);
                }

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(Audio283009.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio283009.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio283009.this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio283009.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio283009.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio283009.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private TextView trackTitleView;

    /**
     * Makes the given row current, hands the whole playlist to the service and sends a play
     * command carrying the row index. recyclerView must already exist, since its adapter is read
     * without a null check. Nothing is sent when the adapter gives no item for the row or the
     * service is not yet known.
     */
    private void playTrack(int selectedItemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(selectedItemIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(selectedItemIndex) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio283009.this, audioService.getClass());
                intent.putExtra(
                        "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                        selectedItemIndex);

                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text.
                trackTitleView = null;

                // When the service is not bound, the play intent is reused to bind it;
                // onServiceConnected then refreshes the seek bar instead of the else branch.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Polls the service once a second to move the seek bar and the elapsed time. It reposts itself
     * only while the service reports playing, so it stops by itself after a pause or stop;
     * updateSeekBar starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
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
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and adds a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. A
     * stored sound request is retried only when both the type and the row were kept; if the right
     * is still missing, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        switch (requestCode)
        {
            case 50: // write settings permission
            {
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        checkPermissionThenSetSound(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the whole list to the service with the current index, or
     * 0 without a list. Previous and next go through the service when this screen's list is the
     * one playing; otherwise they only move the local current index and redraw the rows, without
     * starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int buttonId = v.getId();

            if (buttonId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio283009.this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    // Analytics values are computed but not reported
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio283009.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio283009.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio283009.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio283009.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio283009.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio283009.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between sequential and shuffle; any stored mode other
                // than SEQUENTIAL counts as on.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches per-row menu actions. The menu item's id is the row position and its group id is
     * the action, both set by onCreateItemContextMenu; an id of -1 or an unknown group goes to the
     * base class. Groups 1 to 3 need the system-settings write right first, then the storage check
     * in checkPermissionThenSetSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        int selectedItemIndex = item.getItemId();
        if (selectedItemIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // setRingtone
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionThenSetSound(1, selectedItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, selectedItemIndex);
                        }
                    }

                    break;
                }

                case 2: // setNotificationSound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionThenSetSound(2, selectedItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, selectedItemIndex);
                        }
                    }

                    break;
                }

                case 3: // setAlarmSound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionThenSetSound(3, selectedItemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, selectedItemIndex);
                        }
                    }

                    break;
                }

                case 4: // shareItem
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            // The share text is built from the selected row rather than the
                            // playing track; the source name is used only if that text comes out
                            // empty.
                            AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                            if (selectedItem != null)
                            {
                                String text = getNowPlayingText(selectedItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, DisplayNames.getName(Audio283009.this, sourceId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(Audio283009.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio283009.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: // getTrackInfoItem
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLive();

                            // The item must be stored before showDialog(3), since onPrepareDialog
                            // reads it to start the lookup.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: // saveItem
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                        // Saving and caching are limited to downloadable, non-live tracks. With
                        // the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent starts the service. Save and cache differ only in the third
                        // download flag and the AUTOPLAY extra, true here and false in group 12.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: // cacheItem
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: // pinItem
                {
                    // Needs the bound cache service; there is no intent fallback for cancelling a
                    // download.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                {
                    // Groups 14 and 15 both start the selected row through playTrack.
                    playTrack(selectedItemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(selectedItemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        // Pause, stop and reset act on the service only when the row is the
                        // service's current track in this screen's list; for any other row, pause
                        // and stop do nothing.
                        boolean isCurrentTrack = (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(selectedItemIndex));
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio283009.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isCurrentTrack = (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(selectedItemIndex));
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio283009.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean isCurrentTrack = (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(selectedItemIndex));
                        // Resetting the current track also seeks the service back to 0; for any
                        // other row only the stored progress is cleared, and only with a bound
                        // cache service. The rows are redrawn only when something was reset.
                        boolean valueChanged = false;
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(selectedItemIndex), 0);
                            }

                            valueChanged = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(selectedItemIndex), 0);
                                valueChanged = true;
                            }
                        }

                        if (valueChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: // deleteItem
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selectedItemIndex);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    result = super.onContextItemSelected(item);

                    break;
                }
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the controls, wires every button to onClick and prepares the list, then restores
     * saved dialog and title state before deciding where the playlist comes from. When the
     * playlist manager is idle, an expandable list is requested from it, and any other list is
     * built at once from the resource arrays. When the manager is busy, the result arrives later
     * as a broadcast, and a running expansion gets a spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283009_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // The controls layout is inflated into the stub; if inflation yields nothing, the stub
            // is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(Audio283009.this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Audio283009.this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(Audio283009.this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(Audio283009.this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(Audio283009.this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(Audio283009.this);
        }

        // Set up RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the list skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
        {
            sourceId = DisplayNames.getDefaultId(this);
        }

        boolean needsTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");

            // A saved track (or an open details dialog) means the details must be shown again
            // after recreation, which also makes the playlist load below accept only a file of age
            // 0.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                needsTrackInfo = true;
            }
            else if (showingTrackInfo)
            {
                needsTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            // The saved title is put back at once, before the service reconnects and sends a fresh
            // one.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        pendingRefresh=false;

        boolean loadingOrExpanding = Audio283009_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283009_track_types, R.array.Audio283009_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 when details must be shown again, otherwise a saved file up to one day old
                // (86400000 ms) is accepted.
                startPlaylistLoad(needsTrackInfo || showingTrackInfo ? 0 : 86400000);
            }
            else
            {
                // A list that needs no expansion is built now from the four resource arrays, with
                // the stored shuffle and repeat modes and this class name, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio283009/playlist_768836_703316_283009";
                Playlist.PlaylistExpander loaded = expander.fromResources(Audio283009.this,
                        R.array.Audio283009_track_files,
                        R.array.Audio283009_track_titles,
                        R.array.Audio283009_track_descriptions,
                        R.array.Audio283009_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; after recreation the restored flags are
            // kept while the manager is still busy.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283009_track_types, R.array.Audio283009_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio283009_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 lets the toolbar theme supply the accent until onToolbarSwatchReady gives a colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 wraps trackInfoView, which onPrepareDialog fills on
     * every showing; OK and cancel both clear showingTrackInfo so the dialog is not restored
     * later. Dialog 3 is an indeterminate progress dialog; cancelling it only acts while a lookup
     * is running, and then cancels the lookup and removes the dialog so the next showDialog(3)
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
            {
                trackInfoView = LayoutInflater.from(Audio283009.this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(Audio283009.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }

            case 3: // getting track info
            {
                ProgressDialog pd = new ProgressDialog(Audio283009.this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu. When sharing is enabled the share item always sits on the toolbar
     * with its icon, otherwise it is removed. The refresh item is kept only when needRefreshAction
     * is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item = menu.findItem(R.id.share);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Cancels any running lookup and stops the blinker so neither touches this activity after it
     * is gone, then drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        if (blinker != null)
        {
            blinker.stop();
        }

        audioService = null;
    }

    /**
     * Handles the options menu and returns handled or the base class's answer. The shuffle items
     * apply their mode but report unhandled, so the base class sees them as well. The repeat items
     * count as handled only when a list exists. Refresh saves the scroll position and then starts
     * a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio283009.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.refresh:
            {
                {
                    saveListState();
                    openPlaylistManager();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                String text = "";

                // With a prepared service, the service's now-playing text is shared unless it is
                // empty or the no_track text; a remote track's URI is appended after a space.
                if (audioService != null && audioService.isPrepared())
                {
                    String audioServiceTrackTitle = audioService.getNowPlayingText();
                    if (audioServiceTrackTitle != null && audioServiceTrackTitle.length() > 0 &&
                            !audioServiceTrackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, audioServiceTrackTitle);
                    }

                    AudioItem audioServiceItem = audioService.getCurrentItem();

                    boolean isRemote = (audioServiceItem != null &&
                            audioServiceItem.isRemote());

                    if (isRemote)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioServiceItem.uri;
                    }
                }
                else
                {
                    // Without a prepared service, the local current track supplies the text, and
                    // only when the list has a current index.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Create a sentence that reflects the current playlist item
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, DisplayNames.getName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio283009.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The scroll position and current track are saved on every pause, so onCreate and
        // refreshPlaylistView can restore them.
        super.onPause();
        saveListState();

        configChanging = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the lookup behind dialog 3. In dialog 2,
     * each section's heading, divider and text are shown together when its text is non-empty and
     * hidden together otherwise; the title always shows, falling back to the no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Skipped when the dialog is shown without fresh data, for example if showingTrackInfo
            // was cleared, which leaves the previous contents in place.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable()
                            {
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
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }

                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // For dialog 3, live streams go to MetadataFetchTask unless their URL last returned
            // empty, in which case the empty result is shown at once. Asset tracks are read
            // through a file descriptor from the app's assets, and other tracks go to
            // RemoteInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        MetadataFetchTask.Listener fetchListener =
                                new MetadataFetchTask.Listener()
                        {
                            @Override
                            public void onMetadata(final StreamMetadata metadata)
                            {
                                // An empty result marks the URL so the next request for it skips
                                // the network; a real or null result clears the mark.
                                if (metadata != null)
                                {
                                    if (metadata == StreamMetadata.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    else
                                    {
                                        lastBadHtml = null;
                                    }
                                }
                                else
                                {
                                    lastBadHtml = null;
                                }

                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // The empty result that follows -1 and -3 marks the URL above.
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(fetchListener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // Non-live lookups report through this listener, which receives this activity
                    // and the item.
                    TrackInfoListener fetchListener = new Audio283009TrackInfoLoadedListener(this, item);

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(fetchListener);
                        metadataTask = task;
                        try
                        {
                            String assetPath = item.uri;
                            // A non-empty asset folder is joined with "/"; folder "a" with uri
                            // "b.mp3" opens "a/b.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            // A missing asset makes openFd throw IOException, handled below.
                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // On failure the fetch state is cleared and an error runnable is
                            // posted to the UI thread.
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio283009ErrorRunnable(this));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(fetchListener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch; removal is posted so it does
                // not happen while the dialog is still being prepared.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes before the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on", and an unexpected repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode)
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

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types stored by checkPermissionThenSetSound, so a grant
     * sets the matching sound for pendingTrackIndex. A refusal does nothing, and the pending
     * request is cleared after every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: // notification sound
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: // alarm sound
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to this screen, an expandable playlist is refreshed according to the manager's
     * saved status: an expanded list is expanded again, and a saved list is reloaded if it is at
     * most one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio283009_PlaylistManager.readStatus(Audio283009.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                openPlaylistManager();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The details dialog's scroll position is captured
     * only while dialog 2 is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState (outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackItem);
        }

        outState.putString(
                "LastBad7Html",
                lastBadHtml);

        outState.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString(
                "TrackInfoTitle",
                trackInfoTitle);

        outState.putString(
                "TrackInfoAlbum",
                trackInfoAlbum);

        outState.putString(
                "TrackInfoArtist",
                trackInfoArtist);

        outState.putString(
                "TrackInfoYear",
                trackInfoYear);

        outState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast);

        outState.putString(
                "TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean(
                "StartProgressWhenActionReady",
                progressWhenReady);

        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);

        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);

        outState.putString(
                "StatusText",
                statusText);
    }

    /**
     * Binds the playback service and registers the three receivers each time the screen becomes
     * visible, then refreshes the seek bar from whatever service state is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested stops a second bind while the first is still connecting; onStop
        // resets both flags after unbinding.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent(
                    "com.rennonex.asodfiaweradfzsdfs.audio.action.START",
                    null, Audio283009.this, AudioService.class);
            intent.putExtra(
                    "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart. An expandable list is saved unless the manager is already saving or
     * expanding, a running cache sync is cancelled, the service is unbound and the receivers are
     * unregistered. Cached view references are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio283009_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * True only when both the service and a local list exist and the local list matches the one
     * the service holds.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu with the action as group id and the row position as item id, which
     * onContextItemSelected reads back. The details entry is offered only when the row has an
     * item, and the ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(6, // getTrackInfo
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony())
                {
                    contextMenu.add(1, // setRingtone
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    contextMenu.add(2, // setNotificationSound
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    contextMenu.add(3, // setAlarmSound
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    contextMenu.add(4, // shareItem
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Updates the control bar from the service's broadcasts. Every broadcast is ignored unless
     * this screen's list is the one the service plays, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlaylistPlaying())
            {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.STATE");

                    int playerType = intent.getIntExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                            0);

                    // A missing or unknown state name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state)
                    {
                        // Preparing shows the new title and the pause button, stops any flashing
                        // and resets the progress to zero.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControlsVisibility(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Stopped resets the progress, shows the play button and stops flashing.
                        // The title is cleared unless it already shows the no_track text.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updateControlsVisibility(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Playing:
                        {
                            updateSeekBar();
                            updateControlsVisibility(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        // Paused shows the play button and starts the elapsed-time flashing.
                        case Paused:
                        {
                            updateControlsVisibility(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }

                            break;
                        }
                    }

                    // The rows are redrawn after every state change so each row's playing or
                    // paused marker follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra(
                                "com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the no_track string. Non-empty text that arrives while
                    // the service is stopped is replaced by "" if the title currently shows
                    // anything other than no_track; for example, a stopped service announcing
                    // "Song" while the title reads "Song" leaves the title empty.
                    String text = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    int length = (text != null ? text.length() : 0);
                    if (length == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on every call and enables it only while this screen's list is
     * the one playing. With a prepared player, the maximum is the duration, the elapsed and total
     * times are shown (a -1 position or duration shows "0:00"), and polling starts if audio is
     * playing. The change listener is replaced on every call and seeks only for drags by the user,
     * and only while this list is the one playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) // Player is prepared
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is refreshed only after playTrack or onStop dropped the cached
                    // view, which avoids overwriting newer broadcast text.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) // User interaction
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The current playing flag decides whether play or pause is visible.
                updateControlsVisibility(audioService.isPlaying()); // isPlaying
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private SeekBar seekBar;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * list with the stored modes, sync it to the service and redraw the list. LOADED also saves
     * the list and refreshes the seek bar. EXPANDED hides the spinner. NOT_LOADED starts an
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced: true when there is no service, when the
                // service has no list, or when the service's list matches the list being replaced.
                boolean audioServicePlaylistMatches =
                        !(audioService == null || (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Audio283009_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // The stored modes override the ones in the loaded list, so a reload never
                    // changes the user's shuffle or repeat choice.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (audioServicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service showing this list resumes the elapsed-time flashing on the
                    // rebuilt screen.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                openPlaylistManager();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean audioServicePlaylistMatches =
                        !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Audio283009_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra(
                        "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");

                // An ERROR broadcast without a status extra is ignored.
                if (statusStr != null)
                {
                    // valueOf throws if the status extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the text first so it survives recreation, then writes it to the title view, which is
     * looked up lazily.
     */
    private void setTrackTitle(String text)
    {
        // Save in case Activity recreates
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a new expansion. The manager's current list is seeded with one built from an expander
     * that carries only the playlist id, the source, the stored modes and this class name. The
     * EXPAND request then passes the four resource array ids and the file name, and asks for the
     * result to be saved afterwards. The spinner shows until an EXPANDED or ERROR_EXPANDING result
     * arrives.
     */
    private void openPlaylistManager()
    {
        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio283009_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio283009.this);
        expander.playlistId = "Audio283009/playlist_768836_703316_283009";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio283009_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283009_track_files);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283009_track_titles);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283009_track_descriptions);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283009_track_types);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283009_playlist.json");
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Before API 23 the right to change system settings is not granted at run time, so it is
     * treated as held.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list. It then scrolls to the
     * row stored under "listIndex", which lives in this activity's own preferences rather than the
     * shared "AudioActivity" file. When a refresh is pending and the service is stopped, or paused
     * on a different list, the first track starts; the request is then cleared either way.
     */
    void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        Audio283009.this,
                        Audio283009.this,
                        playlist,
                        R.layout.audio_list_row_audio283009));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int prefListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(prefListIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean resumePlayback = (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(currentPlaylist)));

                if (resumePlayback)
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored; an unknown stored name
     * makes valueOf throw. The fallbacks below take the local list's mode, then the service's
     * mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode curRepeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            curRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (curRepeatMode == null)
        {
            if (playlist != null)
            {
                curRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                curRepeatMode = audioService.getRepeatMode();
            }
            else
            {
                curRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return curRepeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode curMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            curMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (curMode == null)
        {
            if (playlist != null)
            {
                curMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                curMode = audioService.getShuffleMode();
            }
            else
            {
                curMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return curMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * list's playback state name and current index. Nothing is stored before the layout manager
     * exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A device counts as having telephony unless its phone type is PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Clears the deferred request too, so a menu created later does not bring the spinner back.
     */
    void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Shows the spinner in the refresh item when the item exists; otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Sets the manager's current list to this screen's list and then sends the SAVE action with
     * the playlist file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283009.PlaylistManager.action.SAVE",
                null, this, Audio283009_PlaylistManager.class);
        intent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283009_playlist.json");

        Audio283009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * @see AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * @see AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio283009_activity_title);
    }

    /**
     * @see AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @see AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain R.id.recycler, because onCreate configures the list without a
        // null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A background of -1 leaves the control bar colour unchanged. The foreground is passed on as
     * the accent, where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
    }
}
