/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, skip, seek and mode changes to a bound AudioService, mostly by
 * starting that service with action intents. State comes back as broadcasts, which
 * AudioServiceReceiver and PlaylistManagerReceiver turn into seek bar, title, button and list
 * updates. onStart binds the service and registers the receivers, and onStop undoes both, so
 * service updates reach the screen only between those two calls. Loading, expanding and saving the
 * playlist go through Audio283034_PlaylistManager, which gets the list through its static
 * loaded-playlist slot before each intent is sent. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the local list and the service's list.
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
 * The activity is its own click and context-menu listener. refreshList passes it to the
 * PlaylistAdapter, so taps and long presses on rows come back to onItemClick and
 * onCreateItemContextMenu with the row position.
 */
public class Audio283034 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Receiver for intents coming from the cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The last toolbar color. */
    private int toolbarColor;

    /** Text shown as the title of the current track. */
    private String statusText;

    /** Task that brings the cache states of the playlist items up to date. */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute. Both doInBackground and onPostExecute read the activity's
         * fields through this reference without checking it for null.
         */
        Audio283034 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The result is true when any downloaded flag or cache state was rewritten, so that
            // onPostExecute knows to redraw the list. The loop tests isCancelled before each item,
            // so a cancel stops the work between items rather than only at the end.
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean checkVerified = CacheSettings.isCacheEnabled();
                // With auto-download on, items still in the QUEUED state are sent for download
                // again below. With it off, QUEUED items are left as they are, because the else
                // branch only reacts to PLAYING and STREAMING.
                boolean restartQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentlyListening = activity.playlist.matches(activity.audioService.getPlaylist());
                    // An item counts as current only when this activity's list is the one the
                    // service holds. Otherwise each item is compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = currentlyListening ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemFlag = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is kept only when verification is on and the
                                // cached file exists. With CacheSettings.isCacheEnabled() false
                                // the condition is always true, so every item marked downloaded
                                // has its flag cleared and the list counts as changed.
                                if (cacheItem.downloaded && !(checkVerified && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (restartQueue && status == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that are not downloadable are skipped
                                    // even when queued. The false third argument matches the plain
                                    // download action; the download-and-play action passes true.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!currentlyListening || !currentItemFlag)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is rewritten from the live service state
                            // on each run, and changed is set even when the stored state was
                            // already the same, so a run during playback always leads to a redraw.
                            // When the service is neither playing nor paused, the current item's
                            // state is left as it was.
                            if (currentlyListening && currentItemFlag) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(checkVerified && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                changed = false;
            }
            // The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean)resultObj;
            // A cancelled task, such as one stopped in onStop, never touches the list; a false
            // result also leaves the adapter alone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /** View inside the track information dialog. */
    private View trackInfoView;

    /** Scroll Y coordinate of the information about a selected track. */
    int trackInfoScrollY;

    /** Title that appears at the top of the information about a selected track. */
    String trackInfoTitle;

    /** Album information about a selected track. */
    String trackInfoAlbum;

    /** Artist information about a selected track. */
    String trackInfoArtist;

    /** Year information about a selected track. */
    String trackInfoYear;

    /** Shoutcast information about a selected track. */
    String trackInfoShoutcast;

    /** Description of a selected track. */
    String trackInfoDescription;

    /** Track whose information is being read. */
    AudioItem gettingTrackInfo;

    /** Task that gets information about a track. */
    TrackInfoTask trackInfoTask;

    /** The URI whose information was read last. */
    volatile String lastHtml;

    /** True if the playlist can be expanded and saved to a file. */
    private boolean playlistExpandable;

    /** True if a refresh is pending. */
    private boolean pendingRefresh;

    /**
     * True if the activity is being destroyed and recreated. Set in
     * onRetainCustomNonConfigurationInstance() and cleared in onPause().
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate. Click handlers, receivers and playTrack call getAdapter on it directly,
     * so the layout must supply R.id.recycler before any of them run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /** Menu item that indicates that a refresh is underway. */
    private MenuItem refreshMenuItem;

    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet; onCreateOptionsMenu
     * checks it once it has found the item and shows the progress view then. It is saved and
     * restored across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * this is set and removes it otherwise.
     */
    private boolean needRefreshAction;

    /** True if currently showing the track information. */
    boolean showingTrackInfo;

    /**
     * Replaced as a whole by PlaylistManagerReceiver on load or expand, and by the service's
     * matching list on connect. The fixed-resource path builds it in onCreate, so until one of
     * these happens it can be null, and most handlers check for that.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    /** The seekbar that shows where we are in the current track. */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTime; the blink runnable also toggles its visibility.
     */
    private TextView currentTimeView;

    /** View that shows the current track length. */
    private TextView totalTimeView;

    /** TextView that shows the title of the current playing track. */
    private TextView trackTitleView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /**
     * -1 until DisplayNames.getDefaultId fills it in onCreate.
     */
    int nameIndex = -1;

    /** The pending request code for pending requests to set as ringtone, alarm, or notification. */
    private int pendingRequest = -1;
    /**
     * Together with pendingRequest, -1 means no sound request is waiting. pendingType holds the
     * playlist index of the track to set, and both are reset once the request is carried out,
     * refused or cancelled.
     */
    private int pendingType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used to show messages quickly. Created when it is first needed. */
    private Toast toast = null;

    /**
     * Tint for active controls and text; applyTextColor recomputes it from the toolbar theme or
     * from the swatch color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while they are off; applyTextColor recomputes it,
     * and updateShuffleIcon and updateRepeatIcon read it.
     */
    private int inactiveColor = 0xdfffffff;

    /** Media controller that manages audio. */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart does not start a second bind while one is still
     * pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBinding = false;

    // Broadcast receiver for intents coming from AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    /** Service that caches audio files. */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Broadcast receiver for intents coming from SetRingtoneService.
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Feature switches for the context-menu entries and the share action; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /** True while the blinking current time is shown. */
    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed, normally on the main thread, so runnables posted
     * from showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /** Our connection to AudioService. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast to ServiceBinder gives direct access to the service object, so calls after
            // this are plain method calls rather than IPC; this requires the service to run in the
            // same process.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // The seek bar and buttons are refreshed as soon as the service is known, and a
            // service that is already paused starts the time display blinking right away.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        /*
                         *  If it's the same playlist, use the one from the service. It
                         *  has more current information than the one in this activity.
                         */
                        playlist = audioPlaylist;
                        // Every handover of a list to the service in this activity sets startIndex
                        // to 0 and turns auto-play off, so taking over the service's list does not
                        // start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    // The service has no list yet, so it receives this activity's list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that waited for the service plays the first track now and is then
                // cleared, so it happens once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Our connection to AudioCacheService. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // As soon as the cache service connects, it is pointed at the file named by
            // CACHE_FILENAME.
            audioCacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /** Blinks the current time while playback is paused. */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each call shows the time when blinkOn is set and hides it otherwise, then flips the
            // flag, so successive calls alternate. The timing of the calls comes from
            // BlinkController.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /** Updates the seek bar once a second while playing. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is available, and the time text then falls back
                    // to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself one second later only while the service is playing, so the
                    // loop ends by itself once playback pauses or stops; updateSeekBar starts it
                    // again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Returns a description of the track.
     */
    private String describeTrack(AudioItem item) {
        // Builds text such as "T (A, Y)" for title T, artist A and year Y, adds the URI for remote
        // items, then wraps the result in the listening_to string. With no item, listening_to is
        // given an empty argument.
        String description = "";
        if (item != null) {
            AudioItem currentAudioItem = item;
            description = currentAudioItem.title;
            if (description == null || description.length() <= 0) {
                // An item without a title falls back to its URI and skips both the bracketed
                // details and the remote-URI suffix; if there is no URI either, the description is
                // empty.
                description = currentAudioItem.uri;
                if (description != null && description.length() > 0)
                    description = currentAudioItem.uri;
                else
                    description = "";
            } else {
                String artist = currentAudioItem.artist;
                String album = currentAudioItem.album;
                String year = currentAudioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Present parts are joined with ", " in artist, album, year order, and missing
                    // ones are skipped. For example, with only album Al and year Y the result is
                    // "T (Al, Y)", and with only a year it is "T (Y)".
                    String artistAlbumYearSegment = description + " (";
                    if (hasArtist) {
                        artistAlbumYearSegment += artist;
                        if (hasAlbum)
                            artistAlbumYearSegment += ", " + album;
                        if (hasYear)
                            artistAlbumYearSegment += ", " + year;
                    } else if (hasAlbum) {
                        artistAlbumYearSegment += album;
                        if (hasYear)
                            artistAlbumYearSegment += ", " + year;
                    } else {
                        if (hasYear)
                            artistAlbumYearSegment += year;
                    }
                    artistAlbumYearSegment += ")";
                    description = artistAlbumYearSegment;
                }
                // A remote item gets its URI appended after a space, for example "T (A) " followed
                // by the stream address.
                if (currentAudioItem.isRemote()) {
                    if (description.length() > 0)
                        description += " ";
                    description += currentAudioItem.uri;
                }
            }
        }
        String result = getString(R.string.listening_to, description);
        return result;
    }

    private void setAsSoundWithPermission(int requestCode, int type) {
        // The request is recorded first so that the rationale dialog and the permission callback
        // can find it later. pendingRequest also serves as the requestPermissions request code,
        // which onRequestPermissionsResult switches on.
        pendingRequest = requestCode;
        pendingType = type;
        // Check that we have permission to write files.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports a rationale only after the user has refused the permission once.
            // The explanation dialog then leads to the same system request on OK, while Cancel,
            // back or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first and request the permission if the user agrees.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                            }
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio283034.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            }
                            default: {
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                            }
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingType = -1;
                            }
                        });
            } else {
                // On a first request, or after the user chose not to be asked again, the system
                // handles the prompt directly and the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the request code selects the RingtoneManager type
            // and type is the track index. Request codes other than the three sound codes do
            // nothing.
            switch (requestCode) {
                case REQUEST_PERMISSIONS_RINGTONE:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_NOTIFICATION:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSIONS_ALARM:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because this path finishes at once; the other paths clear the request
            // in their callbacks.
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    private void requestPlaylistLoad(long maxAge) {
        // maxAge is in milliseconds. onCreate passes 86400000, which is 24 × 60 × 60 × 1000 or one
        // day, unless track info must be restored, when it passes 0; onRestart passes one day.
        // Results arrive as broadcasts in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
        // starts a full expansion instead.
        Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, this,
                Audio283034_PlaylistManager.class);
        loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /** Shows the track information. */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The lookup is dropped here so that cancelling the progress dialog does nothing more. The
        // dialog work is posted to the handler, so it runs on the handler's thread whatever thread
        // calls this method.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_SHOWING_GETTING_TRACK_INFO);
                    // Missing or empty metadata gives just the item title and an empty stream
                    // text, which hides the stream section in onPrepareDialog.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. The stream text
                        // lists online status, current and unique listeners, peak, maximum and
                        // bitrate, one on each line.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title
                                    + crlf + crlf + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast =
                                (metadata.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + crlf + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + crlf
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + crlf
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + crlf
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those rows; only title, stream text and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // A managed dialog is created once by onCreateDialog, but onPrepareDialog runs
                    // on every showDialog and fills the views from the fields set above.
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    differsFromLast(item.uri);
                }
            });
        }
    }

    /** Hands the new playlist to the audio service, keeping the current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            // When the service holds no list, the index work and the state copy are skipped; the
            // new list is still handed over below.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service already holds exactly the old list, the new list keeps its own
                // current index. When the service holds a list that the new one does not match,
                // the method returns and the service is left alone.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is reused while the new list's item at it is
                    // the service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI. An index of -1 or one out of range
                    // leaves the new list's own current index.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !newPlaylist.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, the service was at index 4, but in the new list index 4
                            // holds a different track; if the service's current track now sits at
                            // index 2, index becomes 2. If the track is found neither as an item
                            // nor by URI, index stays -1 and the current index is not changed.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new list before the handover.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** True if the cached file for the URI exists. */
    private boolean cachedFileExists(String uri) {
        // False for a null or empty URI or when the cache service is not bound; otherwise it
        // checks for a file at the path the cache service gives for the URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stopping leaves the time visible, because the blink may have ended while the time was
     * hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again when onStop has cleared it, then resets both the bar and the time
     * text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Both modes are read from preferences rather than from the playlist, so the icons show what
     * was last saved.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tapped row plays at once.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each menu entry gets the row index as its item id, which onContextItemSelected reads
        // back as the track index; the group id says which action was chosen. Track info is
        // offered only for a non-null item, and the ringtone entry only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(OPTIONS_MENU_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(OPTIONS_MENU_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(OPTIONS_MENU_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(OPTIONS_MENU_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(OPTIONS_MENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283034_activity_title);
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

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Only the return from the write-settings screen is handled here. The result code is not
        // used; instead the setting is checked again, and a granted right retries the pending
        // sound request, which can still stop at the storage permission step, while a refusal
        // drops it.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE : {
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingType != -1)
                        setAsSoundWithPermission(pendingRequest, pendingType);
                } else {
                    pendingRequest = -1;
                    pendingType = -1;
                }
                break;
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
            // Play always hands this activity's list to the service first and then asks it to play
            // the list's current index, or index 0 when there is no list. Nothing happens before
            // the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Send intent to start playing in the background
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service skips to the previous track.
                // Otherwise only the local current index moves and the list is redrawn, without
                // any playback.
                if (isCurrentPlaylistLoaded()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Same split as previous: the service advances when it holds this list; otherwise
                // the local index moves with a MANUAL reason and the list is redrawn.
                if (isCurrentPlaylistLoaded()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it to SEQUENTIAL.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode playlistEndMode = loadRepeatMode();
                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (playlistEndMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu, and -1 goes to the
        // superclass. Every group handled here returns true, even when its action was skipped, for
        // example because there was no playlist.
        int itemId = item.getItemId();
        boolean processed;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case OPTIONS_MENU_RINGTONE_GROUP:
                    // Setting a sound needs the system write-settings right first, from API 23 on,
                    // and then the storage permission. Without the write-settings right the user
                    // is sent to the settings screen, and the request resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_PERMISSIONS_RINGTONE, itemId);
                        else
                            requestWriteSettings(REQUEST_PERMISSIONS_RINGTONE, itemId);
                    }
                    break;
                case OPTIONS_MENU_NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_PERMISSIONS_NOTIFICATION, itemId);
                        else
                            requestWriteSettings(REQUEST_PERMISSIONS_NOTIFICATION, itemId);
                    }
                    break;
                case OPTIONS_MENU_ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_PERMISSIONS_ALARM, itemId);
                        else
                            requestWriteSettings(REQUEST_PERMISSIONS_ALARM, itemId);
                    }
                    break;
                case OPTIONS_MENU_SHARE_GROUP:
                    if (shareEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                // The empty-description fallback uses the app display name chosen
                                // by nameIndex.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            DisplayNames.getName(this, nameIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case OPTIONS_MENU_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Showing the progress dialog is what starts the lookup, because
                            // onPrepareDialog reads gettingTrackInfo and launches the task there.
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_SHOWING_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case OPTIONS_MENU_DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are never downloaded.
                        // Without a bound cache service the request goes as an intent, with
                        // AUTOPLAY true here and false for the plain download group.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case OPTIONS_MENU_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case OPTIONS_MENU_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case OPTIONS_MENU_RESTART_GROUP:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case OPTIONS_MENU_START_LISTENING_GROUP:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case OPTIONS_MENU_PAUSE_LISTENING_GROUP:
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds; otherwise the selection is ignored.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case OPTIONS_MENU_STOP_LISTENING_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case OPTIONS_MENU_RESET_PROGRESS_GROUP:
                    // For the current track, playback also seeks to 0. The saved progress of any
                    // row is zeroed when the cache service is bound, and the list is redrawn only
                    // if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean updatedList;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            updatedList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            updatedList = true;
                        } else {
                            updatedList = false;
                        }
                        if (updatedList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case OPTIONS_MENU_DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // With the cache service bound, the item is deleted directly;
                            // otherwise a DELETE intent carrying the URI starts the service to do
                            // it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283034_activity_title);
        // The music controls are inflated from a stub. With NO_ID the inflated root keeps the id
        // from its own layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        // Set up the listener for the play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        // Set up the listener for the pause button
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // No null check here, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (nameIndex == -1)
            nameIndex = DisplayNames.getDefaultId(this);
        boolean needToRefresh = false;
        // Restores the track-info state. needToRefresh is true when a lookup was running or the
        // info dialog was open, and it forces a fresh playlist load by passing a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            needToRefresh = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // There are three start paths. An expandable playlist is loaded from the manager's saved
        // file; a fixed playlist is built from resource arrays here; and when the manager is
        // already loading, nothing new is requested and the list arrives through
        // PlaylistManagerReceiver.
        if (!Audio283034_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283034_track_types, R.array.Audio283034_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !needToRefresh ? 86400000L : 0L);
            } else {
                // The fixed list takes its files, titles, descriptions and types from parallel
                // resource arrays, plus the saved shuffle and repeat modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio283034/playlist_768836_703316_283034";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio283034_track_files,
                        R.array.Audio283034_track_titles,
                        R.array.Audio283034_track_descriptions,
                        R.array.Audio283034_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // If we are only rotating, no need to restart.
            if (savedInstanceState == null) {
                // On a fresh start during a load, expandability is worked out again; after a
                // rotation it was already restored from the saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio283034_track_types, R.array.Audio283034_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh spinner is requested; if the menu does
            // not exist yet, the request is held in startProgressWhenReady.
            if (Audio283034_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Set volume control stream type to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 makes applyTextColor take the text color from the toolbar theme; onToolbarSwatchReady
        // later passes an explicit color.
        applyTextColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once for each id of a managed dialog; filling in the data is left to
        // onPrepareDialog, which runs on every showDialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO :
                // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // children. Both OK and cancel clear showingTrackInfo, so a recreated activity
                // does not reopen the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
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
            case DIALOG_SHOWING_GETTING_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel the track info task when cancelling the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_SHOWING_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Depending on showShareAction, the share item is either always shown in the toolbar or
        // removed.
        if (showShareAction) {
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
        // refreshMenuItem is kept only when a refresh action is needed; a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and the blinking and drops the service reference; unbinding
        // has already happened in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed becomes false for the shuffle items and for repeat items with no playlist, so
        // those selections also reach the superclass.
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll position, then asks the manager to expand the list again. The
            // spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh : {
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.share : {
                String description = "";
                // The service's now-playing text is preferred when a track is prepared, unless it
                // is the no_track placeholder; for remote tracks the URI is added. Otherwise the
                // list's current item is described, and an empty result falls back to the app
                // display name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0)
                            description += " ";
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            DisplayNames.getName(this, nameIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.stop : {
                if (audioService != null) {
                    // Send intent to stop playing in the background
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default :
                processed = false;
                break;
        }
        if (processed)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and current track are saved each time the screen leaves the foreground,
        // so refreshList can scroll back.
        savePosition(); // Save our current position
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_SHOWING_TRACK_INFO : {
                // Nothing is filled when the flag was cleared by OK or cancel, or before
                // onCreateDialog has inflated the view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            trackInfoTitleTextView.setText(trackInfoTitle);
                        else
                            trackInfoTitleTextView.setText(getString(R.string.track_has_no_title));
                    }
                    // Every info field follows the same rule: non-empty text shows its heading,
                    // divider and text, while null or empty text hides all three.
                    View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeadingView != null)
                            trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                        if (trackInfoArtistLineView != null)
                            trackInfoArtistLineView.setVisibility(View.VISIBLE);
                        if (trackInfoArtistTextView != null) {
                            trackInfoArtistTextView.setText(trackInfoArtist);
                            trackInfoArtistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeadingView != null)
                            trackInfoArtistHeadingView.setVisibility(View.GONE);
                        if (trackInfoArtistLineView != null)
                            trackInfoArtistLineView.setVisibility(View.GONE);
                        if (trackInfoArtistTextView != null)
                            trackInfoArtistTextView.setVisibility(View.GONE);
                    }
                    View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeadingView != null)
                            trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                        if (trackInfoAlbumLineView != null)
                            trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                        if (trackInfoAlbumTextView != null) {
                            trackInfoAlbumTextView.setText(trackInfoAlbum);
                            trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeadingView != null)
                            trackInfoAlbumHeadingView.setVisibility(View.GONE);
                        if (trackInfoAlbumLineView != null)
                            trackInfoAlbumLineView.setVisibility(View.GONE);
                        if (trackInfoAlbumTextView != null)
                            trackInfoAlbumTextView.setVisibility(View.GONE);
                    }
                    View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeadingView != null)
                            trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                        if (trackInfoYearLineView != null)
                            trackInfoYearLineView.setVisibility(View.VISIBLE);
                        if (trackInfoYearTextView != null) {
                            trackInfoYearTextView.setText(trackInfoYear);
                            trackInfoYearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeadingView != null)
                            trackInfoYearHeadingView.setVisibility(View.GONE);
                        if (trackInfoYearLineView != null)
                            trackInfoYearLineView.setVisibility(View.GONE);
                        if (trackInfoYearTextView != null)
                            trackInfoYearTextView.setVisibility(View.GONE);
                    }
                    View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeadingView != null)
                            trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (trackInfoShoutcastLineView != null)
                            trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                        if (trackInfoShoutcastTextView != null) {
                            trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                            trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeadingView != null)
                            trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                        if (trackInfoShoutcastLineView != null)
                            trackInfoShoutcastLineView.setVisibility(View.GONE);
                        if (trackInfoShoutcastTextView != null)
                            trackInfoShoutcastTextView.setVisibility(View.GONE);
                    }
                    View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeadingView != null)
                            trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                        if (trackInfoDescriptionLineView != null)
                            trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                        if (trackInfoDescriptionTextView != null) {
                            trackInfoDescriptionTextView.setText(trackInfoDescription);
                            trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                            // Only the description branch restores the scroll position, so a
                            // dialog without a description opens at the top.
                            final ScrollView trackInfoScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (trackInfoScrollView != null) {
                                // Restore the scroll position once the layout is done.
                                trackInfoScrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeadingView != null)
                            trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                        if (trackInfoDescriptionLineView != null)
                            trackInfoDescriptionLineView.setVisibility(View.GONE);
                        if (trackInfoDescriptionTextView != null)
                            trackInfoDescriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_SHOWING_GETTING_TRACK_INFO : {
                // The lookup is launched from here, so showing this dialog is what starts the
                // task. Live streams fetch stream metadata unless the URI equals lastHtml, in
                // which case the info is shown with empty metadata.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (differsFromLast(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataFetchTask.Listener shoutcastHandler = new Audio283034MetadataListener(this, item);
                            MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(shoutcastHandler);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoListener trackInfoHandler = new Audio283034TrackInfoListener(this, item);
                        // Bundled assets are opened under the playlist folder when one is set; for
                        // example, folder a and file b.mp3 give a/b.mp3. If the asset cannot be
                        // opened, basic info is posted to the handler instead.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(getAssets().openFd(fullPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio283034BasicTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other items are looked up by their URI through a remote task.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoHandler);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the progress dialog is removed with a message. The
                    // removal is posted rather than done inside onPrepareDialog.
                    handler.post(new Audio283034TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries that match the saved modes are checked; an
        // unrecognised repeat mode checks OFF.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeMenuItemId;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeMenuItem = subMenu.findItem(shuffleModeMenuItemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeMenuItemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default :
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMenuItem = subMenu.findItem(repeatModeMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty result array means the request was interrupted. Only a granted permission sets
        // the track stored in pendingType, and the pending request is cleared after the switch in
        // every case.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSIONS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSIONS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status starts another
        // expansion, and SAVED requests a load with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio283034_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in onCreate.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no scroll key is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once. BIND_AUTO_CREATE creates the service if needed, and the connection callback
        // fills in audioService.
        if (!serviceBound && !serviceBinding) {
            // Connect to the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop sets it back to
        // null, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service yet, the seek bar is disabled until onServiceConnected calls
        // updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        /*
         *  If we have a saved list and there isn't an operation to save the list already underway,
         *  save it to make sure that's up to date.
         */
        if (playlistExpandable && !Audio283034_PlaylistManager.isSaving(this))
            savePlaylistFile();
        // A running cache refresh is cancelled, so it cannot update the list while the screen is
        // stopped.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The cached title view and seek bar are dropped; with trackTitleView null, the next
        // updateSeekBar rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Returns true if the URI differs from the one whose information was read last.
     *
     * @param uri URI to compare to last
     * @return true if it differs
     */
    private boolean differsFromLast(String uri) {
        // A null URI never counts as different, while a null lastHtml makes any non-null URI
        // different.
        boolean differs = false;
        if (uri != null) {
            if (!uri.equals(lastHtml))
                differs = true;
        }
        return differs;
    }

    private void requestWriteSettings(int requestCode, int type) {
        // The request is stored, then the user is asked. OK opens the system write-settings screen
        // for this package, and its return reaches onActivityResult with
        // WRITE_SETTINGS_REQUEST_CODE.
        pendingRequest = requestCode;
        pendingType = type;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingRequest = -1;
                        pendingType = -1;
                        break;
                    }
                    case Dialog.BUTTON_POSITIVE: {
                        // Launch the MANAGE_WRITE_SETTINGS activity to request the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    default: {
                        pendingRequest = -1;
                        pendingType = -1;
                        break;
                    }
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it must switch on which button was pressed; back or
        // a tap outside the dialog goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String s) {
        // One Toast is reused, so a new message replaces the one on screen instead of queuing
        // behind it; null or empty text shows nothing.
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void applyTextColor(int color) {
        // -1 means the color is taken from the toolbar theme, and any other value is used as it
        // is, so opaque white, whose int value is -1, cannot be passed explicitly. inactiveColor
        // is a secondary shade of accentColor when a toolbar theme exists and equals it otherwise.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(accentColor);
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent color when their mode is on.
        ImageView shuffleIndicatorImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null)
            repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the track with index "whichTone" as a sound of the given type.
     *
     * @param whichTone Index of the track.
     * @param type The type of sound to set.
     */
    private void setAsSound(int whichTone, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a device with telephony. The first check that fails shows
        // a toast. type must be one of the three RingtoneManager types, because typeLabel throws
        // for any other.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(whichTone))
                    item = playlist.getItem(whichTone);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // On success, SetRingtoneService receives the item, the playlist folder
                        // and the sound type.
                        Intent si = new Intent(this, SetRingtoneService.class);
                        si.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        si.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        si.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(si);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /** Dialog ID for getting track info. */
    static final int DIALOG_SHOWING_GETTING_TRACK_INFO = 3;

    /** Dialog ID for showing track info. */
    static final int DIALOG_SHOWING_TRACK_INFO = 2;

    /** Request code for the write settings screen. This is needed on and after API 23. */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even when the view is missing, so it is saved in
        // onSaveInstanceState and applied again in onCreate.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPause(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this activity's list;
        // otherwise the play button shows. When both views exist, exactly one of them is visible.
        boolean playing = (isPlaying && isCurrentPlaylistLoaded());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static final String PLAYLIST_FILENAME = "Audio283034_playlist.json";

    private static final String CACHE_FILENAME = "Audio283034_cache.dat";

    /** Preference keys of the shuffle and repeat modes. */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static final String LOAD_PLAYLIST_ACTION = "com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.action.LOAD";

    private static final String EXPAND_PLAYLIST_ACTION = "com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.action.EXPAND";

    private static final String SAVE_PLAYLIST_ACTION = "com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.action.SAVE";

    /**
     * Puts a progress view into the refresh item. Before the menu is built, the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a request that was waiting for the menu.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String eventName () {
        return "Audio".toLowerCase() + "_event";
    }

    /** Request code for the ringtone permission. */
    private static final int REQUEST_PERMISSIONS_RINGTONE = 1;

    /** Request code for the notification sound permission. */
    private static final int REQUEST_PERMISSIONS_NOTIFICATION = 2;

    /** Request code for the alarm sound permission. */
    private static final int REQUEST_PERMISSIONS_ALARM = 3;

    /** Context menu group IDs. */
    private static final int OPTIONS_MENU_RINGTONE_GROUP = 1;

    private static final int OPTIONS_MENU_NOTIFICATION_GROUP = 2;

    private static final int OPTIONS_MENU_ALARM_GROUP = 3;

    private static final int OPTIONS_MENU_SHARE_GROUP = 4;

    private static final int OPTIONS_MENU_TRACK_INFO_GROUP = 6;

    private static final int OPTIONS_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;

    private static final int OPTIONS_MENU_DOWNLOAD_GROUP = 12;

    private static final int OPTIONS_MENU_CANCEL_DOWNLOAD_GROUP = 13;

    private static final int OPTIONS_MENU_RESTART_GROUP = 14;

    private static final int OPTIONS_MENU_START_LISTENING_GROUP = 15;

    private static final int OPTIONS_MENU_PAUSE_LISTENING_GROUP = 16;

    private static final int OPTIONS_MENU_STOP_LISTENING_GROUP = 17;

    private static final int OPTIONS_MENU_RESET_PROGRESS_GROUP = 18;

    private static final int OPTIONS_MENU_DELETE_GROUP = 19;

    private void expandPlaylist() {
        // Builds a playlist from an expander that has only an id, source, modes and class name,
        // and places it in the manager's static slot. The resource array ids and
        // SAVE_AFTER_EXPANDING travel in the intent, and the spinner shows until the expanded or
        // error broadcast arrives.
        Intent expandIntent = new Intent(EXPAND_PLAYLIST_ACTION, null,
                getApplicationContext(), Audio283034_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio283034/playlist_768836_703316_283034";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio283034_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283034_track_files);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283034_track_titles);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283034_track_descriptions);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283034_track_types);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Readies the track info dialog for a finished lookup: the lookup is dropped, so a cancel or a
     * recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    void refreshList() {
        // The adapter is created on first use and afterwards only has its playlist swapped. The
        // scroll row saved by savePosition is then restored, defaulting to 0.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio283034));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // A pending refresh plays the first track when the service is stopped, or when it is
            // paused on a different list; a paused service holding the same list stays paused.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The saved preference wins and defaults to OFF when missing. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist and service
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
                    REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as loadRepeatMode, with SEQUENTIAL as the default and as the last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
                    PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible, plus the playback
        // state and current track when a list exists; commit writes synchronously.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * prev, next, the seek bar and the play/pause display use this test to choose between
     * service-driven and local behaviour.
     */
    private boolean isCurrentPlaylistLoaded() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings right, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns false only if the device reports that it has no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String typeLabel(int type) {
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
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /** Broadcast receiver for intents coming from the AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only change status if the playlist is loaded.
            if (isCurrentPlaylistLoaded()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // A null or unknown state string makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing already shows the pause button and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // The title is cleared unless it already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPause(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPause(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPause(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String name = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string.
                    if (name == null || name.length() == 0)
                        name = getString(R.string.no_track);
                    else {
                        // While stopped, late now-playing texts are ignored.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            name = "";
                    }
                    setTrackTitle(name);
                } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // An error message takes the place of the track title.
                    String error = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    /** Broadcast receiver for intents coming from the SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receiver for playlist manager intents. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is worked out before the list is replaced: it is true when the service
                // has no list or its list matches the old one.
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                /*
                 * Keep the current repeat and shuffle modes in the new playlist.
                 */
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded list comes from the manager's static slot, not from the intent; when
                // the slot is null the broadcast changes nothing.
                Playlist newPlaylist = Audio283034_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The list is saved back to file after syncing, so its current index and modes
                    // persist. The expanded branch below skips this save, since expandPlaylist
                    // asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylistFile();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistLoaded()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not produce a list falls back to a full expansion.
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio283034_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a list arrived.
                hideRefreshAction();
            } else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283034.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    @Override
    protected void onToolbarSwatchReady(int bgArgb, int titleColor) {
        // -1 means there is no swatch color, so the controls keep their background; the text
        // colors are still applied, and a title color of -1 again means the theme color.
        if (bgArgb != -1) {
            // Use the toolbar color as the background of the music controls.
            toolbarColor = bgArgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyTextColor(titleColor);
    }

    /** Name of the shared preferences file used for shuffle and repeat modes. */
    private static final String PREFS_NAME = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reorders the local list. The service's list is shuffled separately
        // only when there is no local list or its order differs from the freshly shuffled local
        // one. Turning shuffle off only sets the mode and does not restore the order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        else
            audioPlaylist = null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Written with commit, so the next loadShuffleMode sees the new value at once.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageButton != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; every other mode
            // resets the drawable and uses the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is set on the service and on the local list, then stored; a null message, as
        // from the menu items, shows no toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain drawable with the
            // accent tint, and OFF uses it with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void playTrack(int index) {
        // The local current index moves first, then the item is read through the adapter; with no
        // item at that index or no service, only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Send intent to start playing in the background
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updateSeekBar write the title again from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looked up again on each call because onStop clears it. The bar is enabled only while the
        // service holds this list; its maximum is the track duration, and a position or duration
        // of -1 is shown as 0:00.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistLoaded()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the once-a-second progressRunnable loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Update when the user moves the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistLoaded()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar2) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar2) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistFile() {
        // The list goes through the manager's static slot, which is filled before the intent is
        // sent; the intent names PLAYLIST_FILENAME as the file.
        Intent saveIntent = new Intent(SAVE_PLAYLIST_ACTION, null, this, Audio283034_PlaylistManager.class);
        saveIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio283034_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }
}
