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
import java.io.InputStream;

/**
 * Acts as its own click listener for the control buttons and as the row-click and row-context-menu
 * listener that refreshList hands to PlaylistAdapter, so taps on rows arrive at onItemClick and
 * long presses at onCreateItemContextMenu.
 */
public class Audio283104 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;

    // Manage visibility of parent menu entry
    private static ParentChecker parentChecker = new ParentChecker();

    // Save/restore color state
    private int toolbarColor;

    // Save/restore now playing status from service
    private String statusText;

    // Audio service (plays audio)
    private AudioService audioService;
    /**
     * The receiver fields double as registration flags: onStart creates and registers each one
     * only while it is null, and onStop unregisters it and sets it back to null, so a second
     * onStart without an onStop never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection when it connects; cleared on disconnect together with cacheCheckTask.
     */
    private boolean cacheBound;
    /**
     * Cache actions check this reference first and, when it is null, fall back to sending an
     * intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and dropped in onStop so a pass over the playlist does not
     * outlive the visible activity.
     */
    private CacheRefreshTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog (id 2) and its scroll offset. They are
     * filled by showTrackInfo or restored in onCreate from the saved bundle, and onPrepareDialog
     * reads them to fill the views, so the dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up, null otherwise. It
     * is saved under "GettingTrackInfo", and a non-null value after recreation lets
     * onPrepareDialog start the fetch again for the same track.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; set to null once its result is shown or it fails.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error. isNewBadHtml compares
     * against it so that stream is shown without a new fetch. Written in the fetch error callback
     * and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Save/restore playlist info
    private boolean playlistExpandable;
    private boolean refreshPending; // whether the first track should start playing once the list and service are ready
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    // Headlines & playlist
    protected RecyclerView recyclerView;
    /**
     * Also the source of the first fully visible row that savePlaylistState stores as "listIndex"
     * and that refreshList scrolls back to.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu runs and only when
     * needRefreshAction is true; a null value means the progress spinner cannot be shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is found. Saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True for playlists that need expanding; decides whether the refresh item stays in the
     * options menu.
     */
    private boolean needRefreshAction;

    // Showing/hiding track info
    boolean showingTrackInfo;

    // Current playlist being played
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheCheckTask;

    // Playback seek bar
    private SeekBar seekBar;
    /**
     * The time views are looked up lazily by setCurrentTime and setTotalTime on first use and then
     * kept.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    // For updating track title
    private TextView trackTitleView;

    // Play/pause buttons
    private ImageButton playButton, pauseButton;

    // Title resource used when sharing without a track
    int defaultTitleRes = -1;

    // Letting user accept writing settings, then continue
    private int pendingRequestCode = -1, pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Short message
    private Toast toast = null;

    // Button and status icon color
    private int selectedColor = 0xdfffffff; // selected (on) color
    /**
     * Both colors start equal and are replaced by applyToolbarColor in onCreate and when the
     * toolbar swatch arrives. The selected color tints the transport controls and marks a mode
     * that is on; the normal color marks a mode that is off.
     */
    private int normalColor = 0xdfffffff; // unselected (off) color

    // Set true when we have bound to the audio service
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that onStart and playTrack do not request a second binding
     * while one is pending. onServiceConnected does not clear it; onStop clears it together with
     * serviceBound after unbinding.
     */
    private boolean serviceBinding = false;

    // Menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * All menu flags start true. The context menu builder and onContextItemSelected check the same
     * flag, so turning one off both removes the entry and ignores any selection with that group
     * id.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the toolbar share item in onCreateOptionsMenu, separately from shareMenuEnabled,
     * which governs the row menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Visibility that the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;

    // Handler to let us run actions on the UI thread
    private final Handler handler = new Handler();

    // Current screen rotation (for detecting screen rotation change)
    private int screenRotation = -1;

    /**
     * Binding callback for AudioService. On connect it stores the service, refreshes the seek bar
     * and the blink state, then reconciles the UI playlist with the service queue before redrawing
     * the shuffle and repeat icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Display playing track info
            updateSeekBar();

            // Restores the blinking time display when the activity binds to a service that is
            // already paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Three outcomes: an empty service queue receives the UI playlist, a matching queue
            // replaces the UI playlist so both sides share the service's object and its current
            // index, and a different queue is left alone so the service keeps playing it while the
            // UI shows its own list.
            if (playlist != null && audioService != null) {
                Playlist serviceQueue = audioService.getPlaylist();

                // Was there no service playlist to get?
                if (serviceQueue == null || serviceQueue.size() == 0) {
                    // startIndex 0 and autoplay off hand the list over without starting or
                    // seeking; playback begins only on an explicit play request.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceQueue)) {
                    // Same playlist: use the service's playlist
                    playlist = serviceQueue;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is still null if the list was never refreshed, as when an
                    // expandable playlist is still loading; the later manager broadcast then calls
                    // refreshList.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceQueue);
                    }
                }

                // refreshPending asks for the first track to start once both the list and the
                // service exist; it is cleared so that start happens once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are drawn from the stored preferences rather than from either playlist.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it points the service at this activity's
     * own cache file; on disconnect it clears the bound flag and the pending cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Default to the cache for this activity
            cacheService.switchCache("Audio283104_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCheckTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick of the blinker flips the current time view between visible and invisible;
            // nothing happens while the view has not been looked up yet. Code that stops the
            // blinker sets the view visible again so it is not left hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress loop, first posted by updateSeekBar. Each run reads the service
     * position, moves the seek bar and time text, and posts itself again after 1000 ms only while
     * the service is playing. The loop ends when playback stops or when onStop sets seekBar to
     * null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the playback progress bar (seek bar)
                    int progress = audioService.getPosition();
                    // -1 means the service has no position to report; the time text then reads
                    // "0:00".
                    if (progress != -1) {
                        // Success
                        seekBar.setProgress(progress);

                        // Show progress time
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    // A paused or stopped service ends the loop; the Playing broadcast restarts it
                    // through updateSeekBar.
                    if (audioService.isPlaying()) {
                        // Song is playing, so post again
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track and wraps it in the listening_to string. With a title, the
     * album, artist and year follow inside parentheses in that order, empty ones skipped, and
     * remote tracks add their URI. Example: title "Song", no album, artist "Band", year "1999",
     * remote URI "u" gives "Song (Band, 1999) u". A null track gives an empty description inside
     * the format.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackDescription = trackTitle;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title stays "Song".
                if (haveAlbum || haveArtist || haveYear) {
                    trackDescription += " (";
                    if (haveAlbum) {
                        trackDescription += album;
                        if (haveArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (haveYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackDescription += artist;
                        if (haveYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }

                // The URI is appended only on this titled path; untitled tracks go to the branch
                // below whether remote or not.
                if (track.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += track.uri;
                }
            } else {
                // Without a title the URI alone is the description and the album, artist and year
                // are ignored; a null or empty URI leaves it empty.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = track.uri;
                } else {
                    trackDescription = "";
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Get write permission, if we don't have it already
     *
     * @param requestCode The identifier for the code requesting the interaction
     * @param type        The index of the track to set as a sound
     */
    private void handleStoragePermission(final int requestCode, final int type) {
        // Records the request before checking the permission, because the rationale dialog and
        // onRequestPermissionsResult finish the work later from these fields; the paths below
        // reset them to -1 when done. requestCode 1, 2 or 3 selects ringtone, notification or
        // alarm, and type carries the playlist position.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        // Three outcomes: a granted permission acts at once, a needed rationale shows the app's
        // own dialog first, and otherwise the system request is made directly. A system request's
        // result arrives in onRequestPermissionsResult with the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined, so remove pending request
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio283104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // User declined, so remove pending request
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User cancelled, so remove pending request
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (requestCode) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after acting so a later onActivityResult, which only acts while a request is
            // pending, does not set the sound a second time.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }   // end handleStoragePermission

    /**
     * Start the playlist manager service to load the playlist
     *
     * @param maxAgeMillis The maximum age for the playlist after which it should be refreshed
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks Audio283104_PlaylistManager to load the saved playlist file, passing the file name
        // and the maximum age. The outcome comes back as a PlaylistManager broadcast to
        // PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist. onCreate
        // passes 86400000 ms (one day), or 0 while track info is up; onRestart passes one day.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.action.LOAD",
                null, this, Audio283104_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283104_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }   // end startPlaylistLoad

    /**
     * Show the track info dialog
     *
     * @param track    The AudioItem for the track
     * @param metadata Optional metadata found in stream
     */
    void showTrackInfo(final AudioItem track,
                               final StreamMetadata metadata) {
        // Clears the fetch state first, so a state save after this point no longer records a fetch
        // in progress, then does the dialog work through handler so it runs on the handler's
        // thread whatever thread the fetch callback uses.
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) closes the progress dialog and discards it, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);

                    // Metadata is compared by reference with StreamMetadata.empty(); that instance
                    // and null both take the title-only branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        boolean haveStreamTitle = metadata.getSongTitle().length() > 0;
                        if (haveStreamTitle) {
                            // With a stream song title the dialog title reads the track title, a
                            // blank line, then the song title, e.g. "Radio", blank line, "Now
                            // Song".
                            trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Any nonzero online value counts as online. Five lines follow: status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {

                        // If there is no metadata, just use the track title
                        trackInfoTitle = track.title;

                        // Turn off the shoutcast data
                        trackInfoShoutcast = "";
                    }

                    // This path never has artist, album or year, so onPrepareDialog hides those
                    // three sections; the description comes from the track and the scroll starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog on first use through onCreateDialog, then
                    // onPrepareDialog fills it from the fields set above.
                    showDialog(2);

                    isNewBadHtml(track.uri);
                }
            });
    }   // end showTrackInfo

    /**
     * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so saved state no
     * longer records a fetch in progress, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        infoTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }   // end prepareTrackInfoDialog

    /**
     * Draws the shuffle indicator: SHUFFLE only changes the tint to the selected color and keeps
     * the current drawable, while SEQUENTIAL and any other mode reset the drawable and use the
     * normal color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }   // end updateShuffleIcon

    /**
     * Set the user interface for whether we are reporting shuffled or sequential playlist
     *
     * @param shuffleMode A constant indicating whether the playlist is shuffled or not
     * @param message     An optional string to show in a toast (may be null or empty string)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the playlist
        if (playlist != null) { // current UI playlist
            // Each SHUFFLE request reshuffles the UI playlist, even when it was already shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist is updated separately because it may be a different list or a
        // different object from the UI one.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) { // playlist being played
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // We shuffle the playlist if either we don't have a UI playlist to compare to or if they are two different playlists
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // Update the icon
        updateShuffleIcon(shuffleMode);

        // Update the persistent storage (even if we don't have a playlist or a service)
        // so that the settings will be there when we do get a playlist
        SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        // Stored in the shared "AudioActivity" preferences file under PLAYLIST_MODE as the enum
        // name, the key loadShuffleMode reads; commit completes the write before returning, so a
        // following loadShuffleMode sees the new value.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show message.
        if (message != null && message.length() > 0)
            showToast(message);
    }   // end setShuffleMode

    /**
     * Draws the repeat indicator: ONE_TRACK uses the repeat-one drawable, ONE_TRACK and ALL_TRACKS
     * take the selected color, and OFF or any other mode gets the plain repeat drawable in the
     * normal color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Update the repeat icon
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio283104.this, R.attr.colorPrimary));
                    indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }   // end updateRepeatIcon

    /**
     * Sets repeat on the service through its setter, on the UI playlist's field, on the icon and
     * in preferences under REPEAT_MODE, then shows msg if it is non-empty. Unlike shuffle, nothing
     * is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Set the mode in the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the mode in the UI playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the icon
        updateRepeatIcon(repeatMode);

        // Update the persistent storage (even if we don't have a playlist or a service)
        // so that the settings will be there when we do get a playlist
        SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show message.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }   // end setRepeatMode

    /**
     * Show a permission dialog so the user can authorize the app to take an action
     *
     * @param message         The message explaining why the action is requested
     * @param clickListener   The listener for the positive and negative dialog buttons
     * @param cancelListener  The listener for the case where the user cancelled the dialog
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by its which argument;
        // dismissing with back or a tap outside goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }   // end showPermissionDialog

    /**
     * The pause button shows only when the service plays and is playing this activity's playlist;
     * in any other case the play button shows. The buttons are looked up lazily and kept.
     */
    private void updatePlayButtons(boolean isServicePlaying) {
        boolean isPlaying = isServicePlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }   // end updatePlayButtons

    /**
     * True for a non-null URI that differs from the last failed stream. With no failure recorded
     * (null) any non-null URI counts as new; a null URI never does.
     */
    private boolean isNewBadHtml(String newUri) {
        return newUri != null && !newUri.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow writing system settings. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * resumes with the stored pending values. Decline or cancel drops the request.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // Send the user to Settings where write permission can be enabled
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User declined, so remove pending request
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // User declined, so remove pending request
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // User cancelled, so remove pending request
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }   // end requestWriteSettings

    /**
     * Show a quick message
     *
     * @param text The text to show
     */
    private void showToast(String text) {
        // Null or empty text shows nothing. A single Toast is created on first use and reused;
        // each call sets its text and shows it again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }   // end showToast

    /**
     * Chooses the control colors and applies them. A toolbarTextColor of -1 means derive the
     * selected color as the contrast of the toolbar theme color; any other value is used as given.
     * The normal color starts equal to it and becomes the theme's inactive variant when the
     * toolbar_theme attribute resolves.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        // Set the indicator colors
        if (toolbarTextColor == -1) {
            // If toolbar_theme resolves to 0 here, selectedColor keeps its previous value.
            int titleTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (titleTheme != 0) {
                int titleThemeResId = ThemeUtils.getThemeColor(this, titleTheme);
                selectedColor = ThemeUtils.getContrastColor(titleThemeResId);
            }
        } else {
            selectedColor = toolbarTextColor;
        }

        // Based on the new color, set the corresponding unselected color
        normalColor = selectedColor;
        int titleTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (titleTheme != 0) {
            int titleThemeResId = ThemeUtils.getThemeColor(this, titleTheme);
            normalColor = ThemeUtils.getInactiveColor(titleThemeResId, selectedColor);
        }

        // Transport buttons, title and both times take the selected color; the shuffle and repeat
        // indicators take the normal color until updateShuffleIcon or updateRepeatIcon redraws
        // them.
        ImageView indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null)
            indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null)
            indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(selectedColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(selectedColor);

        indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null)
            indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null)
            indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(selectedColor);
    }   // end applyToolbarColor

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
     * track and, for ringtones only, a phone service, showing a long toast for the first check
     * that fails. Only then does SetRingtoneService receive the track, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(final int trackIndex, final int type) {
        // Check for external storage to see if it exists.
        // If it is available then modify ringtone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex))
                    track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(Audio283104.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio283104.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Let SetRingtoneService perform the operation
                        Intent intent = new Intent(Audio283104.this, SetRingtoneService.class);
                        // The result comes back as the RINGTONE_SET or ERROR broadcast that
                        // SetRingtoneReceiver is registered for in onStart.
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio283104.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio283104.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            Toast.makeText(Audio283104.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }   // end setAsSound

    /**
     * Looks the view up on first use and keeps it; a missing view makes this a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }   // end setTotalTime

    /**
     * Same lazy lookup as setTotalTime; the blinker and the stop handling work on the view stored
     * here.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }   // end setCurrentTime

    /**
     * Start playing an item in the playlist
     *
     * @param trackIndex The index of the track to play
     */
    private void playTrack(int trackIndex) {
        // The UI playlist's cursor moves first, so the list handed to the service below already
        // has the chosen track as current.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem track = null;
        // recyclerView must already exist, as onCreate sets it. The track comes from the adapter
        // at the same position; a null adapter or item makes the tap do nothing more.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            track = (AudioItem) adapter.getItem(trackIndex);
        if (track != null) {
            // Nothing starts until onServiceConnected has stored the service; a tap before that
            // only moves the UI cursor.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0; // no offset
                audioService.setAutoPlay(false);

                // Start the service and bind the activity to it
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", trackIndex);
                // startService delivers the play action with the index and keeps the service
                // running apart from the binding; binding is requested only when not yet bound,
                // otherwise the seek bar is refreshed at once.
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the seek bar. Playing will restart it
                    updateSeekBar();
                }
            }
        }
    }   // end playTrack

    /**
     * Returns "audio_event", the lower-cased type name with "_event" appended.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // All callers pass one of the three constants above, so this branch is not taken.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }   // end getSoundTypeName

    private void setTrackTitle(String trackTitle) {
        // Also records the text in statusText, which onSaveInstanceState stores and the Stopped
        // handling compares against the no_track string.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }   // end setTrackTitle

    /**
     * Asks Audio283104_PlaylistManager to expand the playlist. A playlist built with only the
     * fixed id, the stored modes and this class name is set as the manager's current playlist, and
     * the four resource array ids travel in the intent with the file name and a request to save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, which hide the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio283104_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283104/playlist_768836_703316_283104";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        // Set before startService so the manager already holds it when the EXPAND action is
        // handled.
        Audio283104_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283104_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283104_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283104_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283104_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283104_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }   // end expandPlaylist

    /**
     * Attaches the UI playlist to the list: the first call creates the PlaylistAdapter with this
     * activity as both listeners and the row layout, later calls swap in the current playlist,
     * which may still be null. It then scrolls to the saved "listIndex" and, if refreshPending is
     * set, may start the first track.
     */
    void refreshList() {
        if (recyclerView != null) {
            // Set up the new adapter (it expects a playlist, which may not be ready
            // until later)
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio283104));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list view's position
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                // Index 0 is used when nothing was saved; savePlaylistState writes this key.
                int index = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A stopped service starts the first track, a paused one does so only when it holds a
            // different playlist, and a playing service is left alone. The flag is cleared in all
            // three cases.
            if (refreshPending &&
                    playlist != null &&
                    audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!same) {
                        // Play the playlist from the beginning
                        playTrack(0);
                    }
                }
                refreshPending = false;
            }
        }
    }   // end refreshList

    /**
     * Returns the stored repeat mode, OFF when none is stored. Enum.valueOf throws
     * IllegalArgumentException for stored text that names no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    }   // end loadRepeatMode

    /**
     * Same as loadRepeatMode for shuffle, read from PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    }   // end loadShuffleMode

    /**
     * Records the first fully visible row as "listIndex" in this activity's own preferences, plus
     * the UI playlist's playback state name and current index when a playlist exists. Called from
     * onPause and before a manual refresh; does nothing before layoutManager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so the top is stored.
            if (index == -1)
                index = 0;

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }   // end savePlaylistState

    /**
     * Indicate whether we already playing this playlist
     *
     * @return true if we are already playing this playlist; false otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }   // end isPlayingCurrentPlaylist

    /**
     * Indicate whether we already have permission to write settings
     *
     * @return true if we already have permission to write settings; false otherwise
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M); earlier versions need no such
        // grant, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }   // end canWriteSettings

    /**
     * Indicate whether the device has a telephone service
     *
     * @return true if the device has a telephone service; false otherwise
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false,
        // which hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }   // end hasPhoneService

    /**
     * Shows the refresh spinner by swapping the refresh item's action view for the
     * refresh_progress layout. Before the menu exists it only sets startProgressWhenReady, and
     * onCreateOptionsMenu shows the spinner then.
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
     * Restores the plain refresh item and drops any pending spinner request; called when expansion
     * finishes or fails and in onStop.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the seek bar to match the state of the audio
     */
    private void updateSeekBar() {
        // Looked up on every call rather than cached, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only while the service plays this playlist; otherwise the bar is
            // disabled because its track would belong to another list.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // We can enable the time bar since we can seek within the currently playing track
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The service duration becomes the bar's maximum, so positions fill it in
                    // proportion. Example: duration 180000 and position 60000 put the thumb one
                    // third along.
                    seekBar.setMax(audioService.getDuration());

                    // Sets the title only when the title view has not been looked up since
                    // playTrack or onStop cleared it.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                    // Now show the time
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        // Success
                        seekBar.setProgress(progress);

                        // Show progress time
                        setCurrentTime(TimeFormatter.format(progress));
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

                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        // Song is playing, so post
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Not prepared yet: the bar rests at 0 until the Playing broadcast calls this
                    // again.
                    seekBar.setProgress(0);
                }

                // Respond to seek requests
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only while this playlist is still the one playing;
                    // programmatic setProgress calls arrive with fromUser false and are ignored.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                // Show progress time
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    // No-ops
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update play/pause buttons
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Disable track bar, since we can't seek the current track (we will be playing a different playlist)
                seekBar.setEnabled(false);
            }
        }
    }   // end updateSeekBar

    /**
     * Save the playlist using the playlist manager service
     */
    private void savePlaylist() {
        // Saves the UI playlist to the JSON file through Audio283104_PlaylistManager. The playlist
        // travels through the manager's static current-playlist slot, which is set before the SAVE
        // action is started.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.action.SAVE",
                null, this, Audio283104_PlaylistManager.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                "Audio283104_playlist.json");
        Audio283104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }   // end savePlaylist

    /**
     * Hand a newly loaded playlist to the service, keeping the service's current track if it plays the same playlist
     *
     * @param newPlaylist The playlist that was loaded or expanded
     */
    private void syncWithService(Playlist newPlaylist) {
        // Acts only when a bound service and a new playlist both exist. If the service holds a
        // different playlist (matches false), it returns without touching the service.
        // Otherwise the new playlist takes over the service's current track and playback state,
        // and then replaces the service's playlist with startIndex 0.
        if (audioService != null && newPlaylist != null) {
            // A service without a playlist skips the index work and simply receives the new one
            // below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist = newPlaylist first, so this compares the service's list
                // with the new one; when they are equal the index search is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while the new playlist's item there is
                    // the service's current item. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by URI. Example: the current track was at
                    // index 2 and one track was added before it, so the lookup gives 3. A result of
                    // -1 is not applied, which leaves the new playlist's own index.
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) || !newPlaylist.getItem(currentIndex).matches(audioService.getCurrentItem())) {
                        // Locate the service's current track in the new playlist
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceCurrentItem);
                            if (currentIndex == -1) {
                                // Try by URI
                                currentIndex = newPlaylist.indexOf(serviceCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Use the service's state in the UI
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs whether or not the service had a playlist, so after a load or expansion the
            // service holds the new object unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0; // no seeking
        }
    }   // end syncWithService

    /**
     * Play the requested row in the list
     *
     * @param position The position of the list item to play
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that row through playTrack.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }   // end onItemClick

    /**
     * Set up the context menu listing the items that can be done for this track
     *
     * @param menu     The menu to fill
     * @param position The position of the list item that was long pressed to show the context menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row menu only for a valid index. Each entry uses the row position as its item
        // id and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), which onContextItemSelected decodes. The ringtone entry also needs a phone
        // service.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get the track item
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6: show track info
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1: set as ringtone
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);

            // Group 2: set as notification sound
            if (notificationMenuEnabled)
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);

            // Group 3: set as alarm sound
            if (alarmMenuEnabled)
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);

            // Group 4: share
            if (shareMenuEnabled)
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
        }
    }   // end onCreateItemContextMenu

    /**
     * Title reported to the analytics hooks, read from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses for the system settings screen. The result code
        // is not used; whether writing is now allowed is checked directly. If allowed and a
        // request is pending, the storage permission step runs next; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingRingtoneType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // super still runs for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }   // end onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop act only once the service is
     * bound; previous and next move just the UI cursor when the service plays another list;
     * shuffle toggles and repeat cycles through the stored modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the UI playlist to the service and starts its current index, or 0
                    // without a playlist. It does not bind; binding comes from onStart.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start the service so that its lifetime is independent of ours
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, previous and next only move the UI
                // playlist's cursor and redraw the rows; nothing is played.
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio283104.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio283104.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist, so it works before
                // any playlist exists.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Show icon for sequential
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Change to repeat one
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Change to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Change to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a row menu choice: the item id is the row position and the group id the action. An
     * id of -1 means the item did not come from a row menu and goes to super, as do unknown
     * groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handledSelection = true;

        int position = item.getItemId();
        if (position == -1) {
            handledSelection = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: // set as ringtone
                    // Sound groups 1 to 3 pass two gates: write-settings access, then storage
                    // permission. Without write access, requestWriteSettings leads to
                    // onActivityResult(50), which calls handleStoragePermission with the stored
                    // values; that may in turn wait for onRequestPermissionsResult before
                    // setAsSound runs.
                    if (ringtoneMenuEnabled) {
                        // First obtain required permissions, then write settings
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        // Shares the row's description as plain text; when it is empty the default
                        // title from DisplayNames is used instead.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String trackDescription = describeTrack(track);
                                if (trackDescription.length() == 0)
                                    trackDescription = getString(R.string.listening_to,
                                            DisplayNames.getName(this, defaultTitleRes));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // show track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            boolean isLiveStream = track.type.isLive();
                            // The track is stored before showDialog(3), because onPrepareDialog
                            // for dialog 3 reads pendingTrack to decide what to fetch.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 to 19 act on the cache. Each calls the bound cache service directly
                // when there is one and otherwise sends an intent to AudioCacheService with the
                // track URI; live and non-downloadable tracks are not downloaded.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                // The third argument mirrors the AUTOPLAY extra of the intent
                                // path: true here, false for group 12.
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14: // play
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; otherwise the choice is ignored.
                    if (audioService != null &&
                            playlist != null &&
                            isPlayingCurrentPlaylist() &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0; // no seeking
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null &&
                            playlist != null &&
                            isPlayingCurrentPlaylist() &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0; // no seeking
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart from the beginning: the playing current track is sought to 0 and its
                // saved progress reset, while any other row only has its saved progress reset,
                // which needs the cache service. The rows are redrawn when something changed.
                case 18: // start from beginning
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;

                        if (isPlayingCurrentPlaylist() &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0; // no seeking
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // delete local copy
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handledSelection = super.onContextItemSelected(item);
                    break;
            }
        }
        return handledSelection;
    }   // end onContextItemSelected

    /**
     * Sets up the controls and list, restores saved state, then picks one of three playlist paths:
     * build from resources at once, ask the manager to load, or wait for a load or expansion
     * already running. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283104_activity_title);
        // The ViewStub is replaced by the music_controls layout; with an inflated id of NO_ID the
        // inflated root keeps the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View element = stub.inflate();
            if (element == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up here and wired to onClick; missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);
        // Must exist in the content layout, since later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true); // item changes do not change the container size
        // The same layoutManager later saves and restores the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Title used when sharing without a track
        if (defaultTitleRes == -1)
            defaultTitleRes = DisplayNames.getDefaultId(this);

        // Restore saved state
        boolean trackInfoShowing = false;
        // A saved pendingTrack means a fetch was in progress, which counts as showing track info
        // when choosing the playlist's maximum age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                trackInfoShowing = true;
            else
                trackInfoShowing = showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the restored now-playing text before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Never carried over from a previous instance.
        refreshPending = false;
        // Only while the manager is idle for this playlist does the activity decide how to obtain
        // it.
        if (!Audio283104_PlaylistManager.isLoadingOrExpanding(this)) {
            // We aren't loading, so either load and expand (if playlist has link elements)
            // or just build the playlist (if playlist is fully expanded)
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283104_track_types,
                    R.array.Audio283104_track_files);
            if (playlistExpandable) {
                // Expandable lists need the refresh menu item, and their playlist arrives later
                // through PlaylistManagerReceiver.
                needRefreshAction = true;

                // Load the playlist into the PlaylistManager service (at most a day old unless track info is shown)
                startPlaylistLoad((!showingTrackInfo && !trackInfoShowing) ? 86400000L : 0L);
            } else {
                // We aren't loading or expanding, and we don't need to. Just create and show the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable: the playlist is built from the four resource arrays with the
                // fixed id, the stored modes and this class name, and shown at once without a
                // manager round trip.
                expander.playlistId = "Audio283104/playlist_768836_703316_283104";
                expander = expander.fromResources(this,
                        R.array.Audio283104_track_files,
                        R.array.Audio283104_track_titles,
                        R.array.Audio283104_track_descriptions,
                        R.array.Audio283104_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // PlaylistManager is doing something with the playlist

            // Only recompute on a fresh launch (i.e. no saved instance state)
            if (savedInstanceState == null) {
                // On a fresh launch while the manager is busy both flags are computed from the
                // resources; after recreation the restored values are kept.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio283104_track_types,
                                R.array.Audio283104_track_files);
            }

            // An expansion in progress gets the spinner, which waits for the menu if it does not
            // exist yet.
            if (Audio283104_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContainer);

        // Record the screen rotation at the start so we can tell if it has changed later
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is returned; it stays -1 otherwise.
        if (display != null)
            screenRotation = display.getRotation();

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }   // end onCreate

    /**
     * Builds the two managed dialogs: 2 shows track info from trackInfoView, 3 is the
     * indeterminate wait shown while info is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later state save no longer asks
                // for the info dialog.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Handle the cancel button
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task because the user has stopped waiting
                        if (infoTask != null) {
                            // Cancelling dialog 3 cancels the fetch with interruption and discards
                            // the dialog; when no task is running the cancel only closes it.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }   // end onCreateDialog

    /**
     * Inflates the options menu; the share item is forced into the toolbar or removed, and the
     * refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        MenuInflater menuInflater = getMenuInflater();

        MenuItem optionItem;
        menuInflater.inflate(R.menu.audio_list_options_menu, options);

        if (shareActionEnabled) {
            // Set up the Share Text menu item
            optionItem = options.findItem(R.id.share);
            if (optionItem != null) {
                optionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (optionItem != null) {
                    optionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    optionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            options.removeItem(R.id.share);
        }

        // Storing refreshMenuItem here is what lets showRefreshAction work later, and a request
        // made before now is replayed.
        if (needRefreshAction) {
            refreshMenuItem = options.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            // Without expansion there is nothing to refresh, so the item is removed and the
            // reference cleared.
            refreshMenuItem = null;
            options.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, options, false);
    }

    /**
     * Cancels any info fetch, drops the pending track and the service reference, and stops the
     * blinker so its runnable stops touching the time view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }
    }   // end onDestroy

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handledSelection = false;

        switch (itemId) {
            // No current-track lookup is done here; the item always shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handledSelection = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it after the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                Audio283104.getEventName();
                getActivityTitleForAnalytics();
                handledSelection = true;
                break;
            case R.id.share:
                // Get the text to share
                String fun = "";
                // Share text: a prepared service supplies its now-playing text, wrapped in
                // listening_to unless it is empty or the no_track string, plus the URI of a remote
                // current track. Otherwise the UI playlist's current track is described. Example:
                // text "Song" with remote URI "u" gives listening_to of "Song" followed by " u".
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, trackName);
                        fun = trackName;
                    }

                    // Add the link for tracks that have one
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            if (fun.length() > 0)
                                fun += " ";
                            fun += track.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        fun = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Falls back to the default title when nothing else produced text.
                if (fun.length() == 0)
                    fun = getString(R.string.listening_to, DisplayNames.getName(this, defaultTitleRes));

                // Share the text that we listen to
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, fun);
                startActivity(intent);
                handledSelection = true;
                break;
            // The shuffle items leave handledSelection false, so super.onOptionsItemSelected also
            // sees them.
            case R.id.shuffle_mode_on:
                // Show icon for shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Show icon for sequential
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act only once a playlist exists; without one they fall through to
            // super.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Show icon for repeating single
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledSelection = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Show icon for repeating full list
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledSelection = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Show icon for no repeating
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledSelection = true;
                }
                break;
            // Stop goes through the service's intent action like the toolbar buttons; it is
            // reported handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio283104.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handledSelection = true;
                break;
            default:
                break;
        }

        return handledSelection || super.onOptionsItemSelected(item);
    }   // end onOptionsItemSelected

    /**
     * Saves the list position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save positioning
        savePlaylistState();

        configChanging = false;
    }   // end onPause

    /**
     * Prepares a managed dialog each time it is shown: for 2 it copies the trackInfo fields into
     * trackInfoView, for 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show each heading with its line and text when we have data for it, otherwise hide them
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, stream data, description)
                // follows the same rule: heading, separator line and text are shown only when the
                // text is non-empty, and all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the new description has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Start fetching the track info; it is shown when loaded
            final AudioItem track = pendingTrack;
            // Dialog 3 starts the fetch for pendingTrack. Every path ends by removing the dialog,
            // either in showTrackInfo or in one of the track-info callbacks.
            if (track != null) {
                // If this is a live stream, then getting track details is a different process
                boolean isLiveStream = track.type.isLive();
                // Live streams fetch stream metadata; other tracks read their info from an asset
                // or a remote file.
                if (isLiveStream) {
                    // Live stream
                    if (isNewBadHtml(track.uri)) {
                        // A live stream whose URI is the last failed one skips the fetch and shows
                        // title-only info through the else branch.
                        pendingTrack = track;
                        // The error callback ends the fetch by remembering the URI in lastBadHtml
                        // and removing the progress dialog; the metadata callback hands off to
                        // showTrackInfo, which also removes it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            public final void onError(String url, int reason) {
                                infoTask = null;
                                pendingTrack = null;
                                // Remember the stream so we don't retry it
                                lastBadHtml = track.uri;
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }

                            public final void onDownloadComplete(InputStream iStream) {
                            }

                            public final void onProgress(String description) {
                            }

                            public final void onMetadata(final StreamMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        });
                        // Stored so cancelling dialog 3 or onDestroy can cancel it.
                        infoTask = fetchTask;
                        fetchTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    // Not a live stream
                    pendingTrack = track;
                    // The listener receives this activity and the track; the asset and remote
                    // tasks both report to it.
                    TrackInfoListener listener = new Audio283104TrackInfoReadyListener(this, track);

                    if (track.isAsset()) {
                        // Local track
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // Get the track from the application's asset directory, including its folder
                            String uriStr = track.uri;
                            // Assets are opened under the playlist folder when one is set.
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String trackUriPath = (playlist != null) ? playlist.folder : null;
                            if (trackUriPath != null && !"".equals(trackUriPath))
                                uriStr = trackUriPath + "/" + uriStr;

                            assetTask.execute(getAssets().openFd(uriStr));

                        } catch (IOException e) {
                            e.printStackTrace();
                            // A missing asset clears the fetch state and posts TrackInfoFallback
                            // for the track.
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                                handler.post(new TrackInfoFallback(this, track));
                        }
                    } else {
                        // Remote track
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        // Stored so cancelling dialog 3 or onDestroy can cancel it.
                        infoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }
                }
            } else {
                // Nothing to fetch, so close the progress dialog with a message
                if (handler != null)
                    handler.post(new TrackInfoErrorNotifier(this));
            }
        }

    }   // end onPrepareDialog

    /**
     * Checks the shuffle and repeat submenu items from the stored preferences each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem;
        SubMenu subMenu;

        // Restore playlist settings
        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null)
                    item.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }   // end onPrepareOptionsMenu

    /**
     * Handle response to permission request
     *
     * @param requestCode  int: The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  String: The requested permissions
     * @param grantResults int: The grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 come from handleStoragePermission. pendingRingtoneType holds the
        // row position, which setAsSound uses as its track index. An empty grant array, as on a
        // cancelled request, does nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }   // end switch

        // Whether we applied the permission or not, clear the pending action
        pendingRequestCode = pendingRingtoneType = -1;

    }   // end onRequestPermissionsResult

    /**
     * Only expandable playlists are refreshed on return. A status of EXPANDED expands again, SAVED
     * reloads when the file is over a day old, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio283104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if older than a day
                startPlaylistLoad(86400000L);
            }
        }
    }   // end onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }   // end onRestoreInstanceState

    @Override
    protected void onResume() {
        super.onResume();
    }   // end onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change; onPause clears the mark.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }   // end onRetainCustomNonConfigurationInstance

    /**
     * Saves the info dialog state and the refresh flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // GettingTrackInfo is written only during a fetch, so its absence on restore means none
        // was running.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // The scroll offset is taken from the live view only while the dialog is showing;
                // otherwise no TrackInfoScrollY is saved and onCreate reads 0.
                trackInfoScrollY = scroller.getScrollY();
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
    }   // end onSaveInstanceState

    /**
     * Binds to the service when no binding exists or is pending, registers whichever of the three
     * receivers are not yet registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and PLAYER_TYPE 0; unlike playTrack, this only binds and
            // does not start the service.
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager broadcasts for this activity's playlist, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Runs before the binding completes, so on a first start it finds no service and only
        // disables the bar; onServiceConnected calls it again.
        updateSeekBar();
    }   // end onStart

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters the receivers, forgets looked-up
     * views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio283104_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Nulling these forces fresh lookups on the next start, and nulling seekBar ends the
        // progress loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    }   // end onStop

    /**
     * A toolbar image color of -1 leaves the controls background as it is; the text color is
     * applied either way, with -1 deriving it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarImageColor, int toolbarTextColor) {
        if (toolbarImageColor != -1) {
            toolbarColor = toolbarImageColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(toolbarTextColor);
    }   // end onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {
    }   // end onUserLeaveHint

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }   // end setContentView

    /**
     * Listens for the two SetRingtoneService results; both branches leave the UI unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone has been set.
            } else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
                // Nothing special to do; the service reports the error itself
            }
        }   // end onReceive

    }   // end SetRingtoneReceiver

    /**
     * Handles playlist manager results: loaded and expanded playlists replace the UI playlist and
     * are synced with the service, NOT_LOADED starts an expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the UI playlist is replaced, so it tells whether the service was
                // playing the old UI list or had none.
                isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                // Playlist was loaded into memory and is now ready to use
                Playlist newPlaylist = Audio283104_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new playlist takes the stored shuffle and repeat modes instead of its
                    // own.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Only the loaded path saves again; the expanded path already asked the
                    // manager to save after expanding.
                    savePlaylist();

                    // If we are playing this playlist, then let's continue to play this playlist
                    if (isPlaying) {
                        // Keeps the service on the new object when it was playing the old UI list,
                        // so later UI changes reach the list that plays.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // no seeking
                    }

                    // Refreshes the seek bar and resumes the blink for a paused service now that
                    // the two lists can match.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // Start the blinker if we are paused
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist needs to be expanded
                expandPlaylist();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadShuffleMode();

                // Playlist was expanded and is now ready to use
                Playlist newPlaylist = Audio283104_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // If we are playing this playlist, then let's continue to play this playlist
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // no seeking
                    }
                }

                // Expansion is finished, so the spinner started by expandPlaylist is removed even
                // when no playlist was returned.
                hideRefreshAction();
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283104.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI.
                String errorString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }   // end onReceive

    }   // end PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }   // onReceive

    }   // end AudioCacheServiceReceiver

    /**
     * Turns AudioService broadcasts into UI updates, ignoring all of them while the service plays
     * a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI if we are playing the current playlist
            if (isPlayingCurrentPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf rejects anything
                    // else.
                    AudioService.PlaybackState state1 = AudioService.PlaybackState.valueOf(state);
                    switch (state1) {
                        // Preparing shows the new title, the pause button and a zeroed time before
                        // the track has a duration.
                        case Preparing:
                            // Show the track name
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Playing refreshes the whole seek bar, which sets the new duration
                            // and restarts the progress loop.
                            updateSeekBar();

                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        // Stopped zeroes the bar and time and clears the title unless it already
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so per-row playing state can
                    // follow.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra moves the bar, defaulting to 0 when missing.
                        int time = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(time);

                        // Show current progress time
                        setCurrentTime(TimeFormatter.format(time));
                    }
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty one is blanked while
                    // the service is stopped, unless the title already shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        // Display nothing while stopped
                        nowPlaying = "";

                    setTrackTitle(nowPlaying);
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text.
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }   // end onReceive

    }   // end AudioServiceReceiver

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * current track, then redraws the rows if anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio283104 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changeMade = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // The cache and auto-download settings are read once per pass.
                boolean deleteIfNotExists = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean isPlayingPlaylist = false;
                if (activity.audioService != null) {
                    // isPlayingPlaylist decides whether the service's current track is looked for
                    // among these rows at all.
                    isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceCurrentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each row so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isService = item.matches(serviceCurrentItem);

                            // Check cache
                            if (activity.cacheService.containsItem(uri)) {
                                // A downloaded entry is marked not downloaded when caching is off,
                                // or when caching is on and no file exists at its cache path.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Check the file system for existence
                                if (cacheItem.downloaded && (!deleteIfNotExists || !(activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists()))) {
                                    // Item is in database but not on file system
                                    activity.cacheService.setItemDownloaded(uri, false);

                                    // Flag that we need to redisplay
                                    changeMade = true;
                                }
                                // With auto-download on, a queued downloadable non-live row starts
                                // downloading; otherwise a row marked playing or streaming is set
                                // to stopped unless it is the service's current track of this
                                // playlist.
                                CacheItem.CacheState status = cacheItem.state;

                                // If auto-download is turned on, then download queued items
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isService)) {
                                    // Items that are no longer the service's current track are stopped
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    // Flag that we need to redisplay
                                    changeMade = true;
                                }
                            }

                            // The service's current row takes STREAMING or PLAYING while the
                            // service plays, depending on whether it streams, or PAUSED while
                            // paused; changeMade is set whenever a status is written.
                            if (isPlayingPlaylist) {
                                if (isService) {
                                    // This is the service's current track, so set its status to match
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                            changeMade = true;
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                            changeMade = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changeMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Check cache and the file system for existence
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded && (!deleteIfNotExists || !(activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists()))) {
                                // Item is in database but not on file system
                                activity.cacheService.setItemDownloaded(uri, false);

                                // Flag that we need to redisplay
                                changeMade = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changeMade);
        }   // end doInBackground

        @Override
        protected final void onCancelled() {
        }   // end onCancelled

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changeMade = (Boolean) result;
            // Runs on the UI thread; a cancelled or unchanged pass leaves the rows as they are.
            if (!isCancelled() && changeMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }   // end onPostExecute

    }   // end CacheRefreshTask
}
