/*
 * Drives an Android screen that lists an audio playlist, plays it through a bound AudioService and
 * mirrors that service's state in a seek bar, time texts, play/pause buttons and shuffle/repeat
 * indicators. onStart binds the playback service and registers three broadcast receivers, and
 * onStop unbinds and unregisters them; service broadcasts only change the controls while the
 * service holds a playlist matching this screen's. The playlist is either built directly from
 * resource arrays or loaded or expanded in the background by Audio283082_PlaylistManager, whose
 * broadcasts swap the result in and hand it to the service through syncServicePlaylist.
 * Long-pressing a track offers track info, sharing, cache actions and setting it as ringtone,
 * notification or alarm, each going through permission checks, dialogs or helper services.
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
 * Acts as its own click listener for the music controls and as the playlist adapter's item-click
 * and context-menu listener, so onClick, onItemClick and onCreateItemContextMenu receive those
 * events; the playlist field, audioService and the cached views are shared state that almost every
 * method reads.
 */
public class Audio283082 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** Id of the track info dialog. */
    private static final int DIALOG_TRACK_INFO = 2;

    /** Id of the progress dialog shown while track info is retrieved. */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /** Parent activity checker instance. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The toolbar color. */
    private int toolbarColor;

    /** The {@link AudioService} instance if service is bound to this activity. */
    private AudioService audioService;

    /** Indicates whether the {@link AudioService} is bound to this activity. */
    private boolean serviceBound;

    /** Service connection for binding to playback service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the AudioService instance for later use.
            AudioService audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // The field is set before serviceBound and the UI refresh because
            // updateProgressControls reads audioService through isPlayingCurrentPlaylist.
            // audioService is cleared only in onDestroy, so after onStop unbinds it can still
            // refer to the unbound service.
            Audio283082.this.audioService = audioService;
            serviceBound = true;

            // Refresh UI with any existing playback state.
            updateProgressControls();

            // If playback is paused, start the blinker.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // Only the service state is checked here, not whether its playlist is this
                // screen's; the receiver stops the blinker again when playback moves to Preparing,
                // Playing or Stopped.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Nothing is exchanged until a playlist exists; when it is still being loaded or
            // expanded, PlaylistManagerReceiver hands it over later through syncServicePlaylist.
            if (playlist != null) {
                if (audioService != null) {
                    // Get the audio service's playlist, if any.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases: the service has no tracks, so it gets this list with auto-play
                    // off and start index 0; it holds a matching list, so this screen adopts the
                    // service's instance and shows its current index and state; or it holds some
                    // other list, which is left playing untouched.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // Audio service has no playlist; give it ours.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // Audio service has the same playlist; use its instance and refresh the view.
                        if (playlist.matches(servicePlaylist)) {
                            // Replacing the field and the adapter's playlist together keeps the
                            // rows and isPlayingCurrentPlaylist working on the same object the
                            // service advances.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Handle a pending refresh by playing the first track.
                    if (refreshPending) {
                        // refreshPending is a one-shot flag, cleared here so a later reconnect
                        // does not restart the first track.
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // Refresh toolbar indicators in case they were changed from service.
            updateShuffleIndicator(getShuffleMode());
            // The modes come from shared preferences first, so the icons show what setShuffleMode
            // and setRepeatMode last stored, even if the service changed its own copy.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its old value, onStop then skips
            // unbindService, and a later playTrackAt binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    /** Indicates whether the {@link AudioCacheService} is bound to this activity. */
    private boolean cacheServiceBound;

    /** The {@link AudioCacheService} instance if service is bound to this activity. */
    private AudioCacheService cacheService;

    /** Service connection for binding to cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the AudioCacheService instance for later use.
            AudioCacheService cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // The binder carries a reference to the service object; the cast assumes the cache
            // service hands out a ServiceBinder like the playback service does.
            Audio283082.this.cacheService = cacheService;
            // switchCache is called on every connection, so the bound cache service works on this
            // screen's own cache file name.
            cacheServiceBound = true;

            // Switch to the cache file we're using.
            cacheService.switchCache("Audio283082_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache session is tied to the connection and is discarded together with it.
            pendingCacheStatusTask = null;
        }
    };

    /** The service status receiver. Used to update progress time and toolbar status. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Class for receiver for Broadcasts sent by {@link AudioService}. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**{@inheritDoc}. */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless isPlayingCurrentPlaylist holds, so playback of a
            // different screen's list, or broadcasts arriving before the service has connected,
            // never change this screen's controls.
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum name; valueOf throws on a null or unknown name,
                    // so the sender has to include a valid PlaybackState name with every
                    // STATE_CHANGED broadcast.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is being loaded: its title is shown, the pause button
                        // replaces play, the time text is made steady, and the position resets to
                        // 0 before the first POSITION_CHANGED broadcast or progressUpdater tick
                        // arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeText != null)) {
                                // Stopping the blinker can leave the time text invisible in
                                // mid-blink, so visibility is restored explicitly after each stop
                                // in this switch.
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // Reset displayed seek position.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updateProgressControls sets the seek bar maximum from the duration,
                            // refreshes both time texts and restarts the once-a-second
                            // progressUpdater.
                            updateProgressControls();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeText != null)) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused is the only state that starts the blinker; the time text then
                        // toggles until another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before the position
                            // is reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeText != null)) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // A title equal to the no-track message is kept; any other title is
                            // cleared, leaving the title area empty after playback stops.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Need to refresh the adapter since the icon shown for the track needs to change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The adapter may not exist yet while the playlist is loading; the repaint is
                    // simply skipped then.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is not cached: when the seek bar has not been found yet the
                    // broadcast is dropped and the next update sets the bar.
                    if (seekBar != null) {
                        // Update the seekbar position and the current time.
                        final int SeekPosition = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(SeekPosition);
                        setCurrentTimeText(TimeFormatter.format(SeekPosition));
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // Example traces: an empty text shows the no-track message; a non-empty text
                    // while the service is stopped becomes an empty title, unless the title
                    // currently shown is the no-track message or no title was set yet, in which
                    // case the new text is shown.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                    // Display the error in the track title area.
                    String error = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    // Only a non-null message replaces the title; later state broadcasts set the
                    // title again.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /** Class for receiver for Broadcasts sent by {@link AudioCacheService}. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**{@inheritDoc}. */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The service status receiver. Used to know when a ringtone has been set. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Class for receiver for Broadcasts sent by {@link SetRingtoneService}. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**{@inheritDoc}. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** The playlist manager receiver. Used to know when a playlist was loaded, expanded or saved. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Class for receiver for Broadcasts sent by {@link Audio283082_PlaylistManager}. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**{@inheritDoc}. */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike AudioServiceReceiver, these broadcasts are handled regardless of what the
            // service is playing, because they concern this screen's own playlist file.
            String action = intent.getAction();
            // rebind has to be computed before the playlist field is replaced: it is true when the
            // service has no playlist or holds one matching the old list, that is when the service
            // was idle or playing this screen's tracks.
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether or not we will hand the playlist to the service at the end.
                boolean rebind = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Replace our playlist with the new one, but preserve shuffle/repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist is the static handoff the manager fills; if it is null
                // nothing changes and the current list stays shown.
                Playlist newPlaylist = Audio283082_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list's own modes are overwritten with the ones read from
                    // preferences just before, so the user's latest toggles win over what was
                    // saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // At this call the field already equals newPlaylist, which syncServicePlaylist
                    // relies on because it compares the service's list against the field.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the reloaded playlist since it's changed.
                    savePlaylist();

                    // Covers the case where syncServicePlaylist returned early: the service held
                    // the old tracks, they do not match the new list, and rebind still swaps the
                    // new list in with start index 0.
                    if (rebind) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressControls();

                    // If this playlist is paused, start the blinker.
                    if (audioService != null) {
                        // Checked after the swap, because only now can the service's list match
                        // the newly loaded one.
                        if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We didn't load the saved playlist. Expand it now.
                expandPlaylist();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether or not we will hand the playlist to the service at the end.
                boolean rebind = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Replace our playlist with the expanded one, but preserve shuffle/repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same replacement as for a loaded list, but no save is started here;
                // expandPlaylist already asked the manager to save after expanding.
                Playlist newPlaylist = Audio283082_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // rebind uses the same rule as for a loaded list, evaluated against the list
                    // shown before the expansion arrived.
                    if (rebind) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh progress since expanding is done.
                hideRefreshAction();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus name; only ERROR_EXPANDING stops the
                // refresh spinner, and other errors leave it as it is.
                String statusName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Hands the specified playlist to the audio service. If the service has a playlist with the
     * same tracks in another order, its current track and playback state are carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service there is nothing to sync; the list is then handed over when
        // onServiceConnected runs.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // isEqualTo is checked against the field, which both callers have just set to
                // newPlaylist; when it holds, no index search is needed and only the playback
                // state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing different tracks keeps its playlist: the method returns
                    // without calling setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the now playing track in the new playlist.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Starts from the service's current index. When that index is -1 or the new
                    // playlist's item there is not the item the service is playing, the new
                    // playlist is searched, first by item and then by URI. A result of -1 means
                    // the track is not in the new playlist.
                    if ((newIndex == -1) || !newPlaylist.isValidIndex(newIndex) || !newPlaylist.getItem(newIndex).matches(audioService.getCurrentItem())) {
                        // Example: the service plays its index 2; after a reshuffle that item sits
                        // at index 5 of newPlaylist, so getItem(2) does not match, indexOf(item)
                        // returns 5 and index 5 becomes current. Only if the item itself is not
                        // found is its URI searched.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Update the new playlist's state to match the service's.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or when its tracks match; startIndex is
            // reset to 0 after this and after each other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Sets the current time text. */
    private void setCurrentTimeText(String string) {
        // The view is cached on first use; when the layout has no such view the text is simply
        // dropped.
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(string);
        }
    }

    /** Sets the total time text. */
    private void setTotalTimeText(String string) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(string);
        }
    }

    /** Set the track title in the title area. */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, because onSaveInstanceState persists
        // it and the receivers compare it with the no-track message.
        statusText = title;

        // onStop and playTrackAt null trackTitleText; updateProgressControls treats that null as a
        // request to read the title from the service again.
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /** The Audio playlist. */
    private Playlist playlist;

    /** Cache session; cleared when the cache service disconnects. */
    private CacheSession pendingCacheStatusTask;

    /** The preferred player type, read when the activity starts. */
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * seekBar is looked up again on every updateProgressControls call and nulled in onStop
     * together with trackTitleText; the play and pause buttons are found in onCreate and again in
     * updatePlayPauseButtons if still null.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** The local on/off state of the blinking current time text. */
    private boolean blinkVisible = false;

    /** Blinks the current time text while playback is paused. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text: starting from blinkVisible false, the first tick
            // hides it, the second shows it, and so on; the tick rate comes from BlinkController.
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

    /** The status text shown in the track title area. */
    private String statusText;

    /** Index of the source named in shared "listening to" text. */
    int listeningSourceIndex = -1;

    /**
     * Returns the text describing the specified track in the form:
     * "Listening to <TITLE> (<ALBUM>, <ARTIST>, <YEAR>)". If the track has no title, its
     * URI is used instead. If the track is null, the text is built from an empty string.
     */
    private String buildListeningText(AudioItem item) {
        // Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
        // 1999)"; for a remote item a space and its URI follow. With no title the URI alone is
        // used, and the text is always passed through the listening_to format string before it is
        // returned.
        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Add the title. If there's also an album, artist or year, append those in parenthesis.
                StringBuilder builder = new StringBuilder(title);
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));

                // Only non-empty parts are joined, with ", " between them, so the parentheses
                // never contain empty slots or a leading comma.
                if (showAlbum || showArtist || showYear) {
                    builder.append(" (");
                    if (showAlbum) {
                        builder.append(album);
                        if (showArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (showYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (showArtist) {
                        builder.append(artist);
                        if (showYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (showYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                }
                // Remote items also carry their URI in the shared text, after a space.
                if (item.isRemote()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(item.uri);
                }
                text = builder.toString();
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }

        Object[] formatArgs = {text};
        return getString(R.string.listening_to, formatArgs);
    }

    /** Requests external storage permission if necessary, then sets the track as ringtone, notification or alarm. */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        // Set the code and index just in case another permission dialog gets
        // shown while one is up. The last request wins.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;

        // When WRITE_EXTERNAL_STORAGE is already granted the track is set at once; otherwise the
        // system request, direct or after the rationale dialog, continues in
        // onRequestPermissionsResult, which takes the track from pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog comes first; its OK button requests the
            // permission with pendingPermissionCode, so a newer request made while the dialog is
            // up wins.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to user why the permission is needed and request it.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio283082.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            default:
                                // Cancel, like the back key below, clears both pending values so
                                // nothing stays waiting for a result.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, clickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
        else {
            // Permission is granted. Set it.
            switch (requestCode) {
                // Codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm; any
                // other code sets nothing.
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here only on the granted path; on the request path
            // onRequestPermissionsResult clears them after it has used the index.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /** The permission request code (1 ringtone, 2 notification, 3 alarm) awaiting a result. */
    private int pendingPermissionCode = -1;

    /** The selected track index, passed to setAudioAs() after permission check. */
    private int pendingTrackIndex = -1;

    /** Toast shown for shuffle and repeat changes. */
    private Toast statusToast = null;

    /** The pending async task used to retrieve track metadata. */
    TrackInfoTask trackInfoTask;

    /** Whether or not we are currently showing track info. */
    boolean showingTrackInfo;

    /** Track info shown in the track info dialog. */
    String trackInfoTitle;
    /**
     * The track info strings are filled by the showTrackInfo overloads, copied into the dialog by
     * onPrepareDialog and round-tripped through the saved instance state so the dialog can be
     * refilled after recreation; a null or empty value hides its row.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The description scroll offset is read from the dialog in onSaveInstanceState, applied after
     * layout in onPrepareDialog, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;

    /** Saved bad7 error response; a stream URI equal to it is not fetched again. */
    volatile String lastErrorHtml;

    /** Used to figure out if we need to show the refresh icon. */
    private boolean playlistExpandable;

    /** Indicates we want to play the first track as soon as the playlist view is refreshed. */
    private boolean refreshPending;

    /** Reference to the refresh action item. */
    private MenuItem refreshMenuItem;

    /** Indicates whether or not the activity is being destroyed due to a configuration change. */
    private boolean configChanging;

    /** The track info dialog view. */
    private View trackInfoView;

    /** The RecyclerView being used to display the playlist. */
    protected RecyclerView recyclerView;

    /** The LayoutManager used to arrange recycler items. */
    protected LinearLayoutManager layoutManager;

    /** Indicates whether we need to start the refresh progress animation when the action is ready. */
    private boolean startProgressWhenReady;

    /** Indicates whether we need to enable the refresh action. */
    private boolean needRefreshAction;

    /** The color used when toolbar icons are in the active state. */
    private int activeColor = 0xDFFFFFFF;

    /** The color used for toolbar icons in the normal state. */
    private int inactiveColor = 0xDFFFFFFF;

    /** Whether or not binding to the audio service was requested. */
    private boolean bindRequested = false;

    /** Whether or not the ringtone menu is enabled. */
    private boolean ringtoneMenuEnabled = true;

    /** Whether or not the notification sound menu is enabled. */
    private boolean notificationMenuEnabled = true;

    /** Whether or not the alarm sound menu is enabled. */
    private boolean alarmMenuEnabled = true;

    /** Whether or not the share menu is enabled (see long-click contextual menu). */
    private boolean shareMenuEnabled = true;

    /** Whether or not the share action in the options menu is enabled. */
    private boolean shareActionEnabled = true;

    /** Loads the saved playlist if it isn't older than the specified age. */
    private void loadPlaylist(long maxAge) {
        // Load the playlist; we do it asynchronously since it may take awhile.
        Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.action.LOAD", null,
                this, Audio283082_PlaylistManager.class);
        // The file name and the maximum age are the only inputs; the outcome is picked up by
        // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
        // an expansion.
        serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283082_playlist.json");
        serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /** Returns the current repeat mode. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. Enum.valueOf returns a constant or throws, so the fallbacks
        // to the playlist, then the service, then OFF apply only if the preferences object is
        // null; an unknown stored name throws instead of falling back.
        Playlist.RepeatMode mode = null;
        String modeName;
        SharedPreferences textPrefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (textPrefs != null) {
            modeName = textPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /** Sets the current repeat mode and indicator. */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode goes to the service, the local playlist, the indicator and preferences in that
        // order; either object may be missing, and the preference is still written.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            // Save the repeat mode for use later.
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the new mode in persistent settings.
        SharedPreferences textPrefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (textPrefs != null) {
            SharedPreferences.Editor editor = textPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode, which reads preferences first,
                // sees the new mode at once.
                editor.commit();
            }
        }

        // Show the toast notification if one specified.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /** Sets the repeat indicator to the specified mode. */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // default is grouped with OFF, so any unexpected value gets the inactive icon; a null
            // mode would throw from the switch.
            switch (mode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK is the only mode with a different drawable; ALL_TRACKS differs
                    // from OFF only by its active tint.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Returns the current shuffle mode. */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode, under key PLAYLIST_MODE with SEQUENTIAL as the default
        // when nothing is stored.
        Playlist.ShuffleMode mode = null;
        String modeName;
        SharedPreferences textPrefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (textPrefs != null) {
            modeName = textPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /** Sets the current shuffle mode and indicator. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Switching to SHUFFLE reorders the local list at once; switching to SEQUENTIAL only
        // records the mode here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if its order differs from the local list,
                // which has just been shuffled; with no local playlist it is reshuffled
                // unconditionally.
                boolean rebuild = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
                if (rebuild) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the new mode in persistent settings.
        SharedPreferences textPrefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", MODE_PRIVATE);
        if (textPrefs != null) {
            SharedPreferences.Editor editor = textPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast notification if one specified.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /** Sets the shuffle indicator to the specified mode. */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps the drawable already on the button.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Returns whether or not the audio service is playing this activity's playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // The test used throughout to decide whether service state belongs to this screen: it
        // needs a service reference, a local list and matches() between that list and the
        // service's.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /** Updates the Play and Pause buttons based on play state. */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service playing another screen's list reports playing=true, but the match
        // fails, so the play button stays visible and the pause button hidden.
        boolean isPlayingCurrentPlaylist = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Applies the specified color, or the toolbar theme's color if -1, to the music controls. */
    private void applyThemeColors(int color) {
        // Get the active color either from the argument or theme.
        if (color == -1) {
            // With -1 and no toolbar_theme attribute, activeColor keeps its previous value, which
            // starts as 0xDFFFFFFF.
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = color;
        }

        // The inactive color defaults to the active color; the toolbar theme may override it.
        inactiveColor = activeColor;
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color when a toolbar theme exists; only the shuffle and repeat icons use it,
        // every other control gets the active color.
        int colorResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorResId), activeColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /** Handler used to post UI work. */
    private final Handler handler = new Handler();

    /** The display rotation recorded in onCreate(). */
    private int lastRotation = -1;

    /** The playlist item for which we are retrieving track info. */
    private AudioItem pendingTrackInfoItem;

    /** Returns whether or not the specified URI differs from the saved bad7 error response. */
    private boolean isNewErrorHtml(String errorHtml) {
        // Called with a stream URI: true when it is non-null and differs from lastErrorHtml, so a
        // live track whose URI equals the stored value gets empty metadata instead of a new fetch
        // in onPrepareDialog.
        return ((errorHtml != null) && !errorHtml.equals(lastErrorHtml));
    }

    /** Periodically updates the play time. */
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself on the seek bar every 1000 ms while the service reports playing and
        // stops re-posting otherwise; started from updateProgressControls.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows 0:00
                    // instead of a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Asks the user to allow writing system settings before setting the track. */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Set the code and index just in case another permission dialog gets
        // shown while one is up. The last request wins.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;

        // Ask permission to write settings (for ringtone, alarm & notification)
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system write-settings page is opened for this package; its result
                        // returns to onActivityResult as request code 50, where
                        // pendingPermissionCode and pendingTrackIndex resume the job.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(msg, clickListener, cancelListener);
    }

    /** Shows the specified text in the toast notification. */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast object is kept and reused, so each shuffle or repeat change updates its
            // text instead of creating a new toast.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Returns true if we can write settings, false if not. Always true before
     * Android M; afterwards only when the user has granted it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /** Plays the track at the specified position. */
    private void playTrackAt(int position) {
        // The local current index moves first, even when nothing can be played because the adapter
        // has no item there or no service exists.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter, so positions are adapter positions; recyclerView is
        // used without a null check and must have been set up in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            // Switch to the current playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Play the track at the specified position.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
            // The play request goes through startService, so the service keeps running on its own
            // after onStop unbinds; TRACK_INDEX carries the position.
            startService(intent);

            // Nulling the title view makes updateProgressControls fetch the new now-playing text
            // once the service is prepared.
            trackTitleText = null;
            // If no connection exists yet, onServiceConnected performs the UI refresh instead;
            // bindRequested stops onStart from binding a second time meanwhile.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateProgressControls();
            }
        }
    }

    /** Updates the seekbar, time texts and play/pause buttons from the audio service. */
    private void updateProgressControls() {
        // The seek bar is enabled only while the service plays this screen's list; otherwise it is
        // disabled and left at its current value.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so the bar is only reset to
                // 0 and the time texts are left as they are.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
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
                    // Example: a duration of -1, meaning unknown, shows 0:00 as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop, which ends by itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every call; only user drags seek, and only while this
                // list is still the one playing, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** The task used to update the status of cached items. */
    private CacheUpdateTask cacheUpdateTask;

    /** Brings the cache service's item states in line with the playlist and playback. */
    final class CacheUpdateTask extends AsyncTask {
        /** The activity to update. */
        Audio283082 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and services directly; the
         * activity field has to be set before execute. Each item's cache entry is reconciled with
         * the file system and with playback, and any change makes onPostExecute repaint the list.
         */
        @Override
        protected Object doInBackground(Object... unused) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Get the auto-delete and auto-queuing policies.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                // autoDelete comes from isCacheEnabled and gates the file-existence check;
                // autoQueue decides whether QUEUED items are started.
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                // Use playing track, if any, to match against.
                if (activity.audioService != null) {
                    AudioItem currentTrack;
                    // When another list is playing, currentTrack is the empty item; isCurrentTrack
                    // is only used together with isPlaylistPlaying, so in that case no item counts
                    // as current.
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlaylistPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // isCancelled is checked for each item so the cancel(true) from onStop ends
                    // the loop early.
                    for (int index = 0; ((index < count) && !isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean filePresent = false;
                                // A downloaded item is marked as not downloaded unless cached files
                                // are kept and the file still exists. When they are not kept, the
                                // file is not checked at all.
                                if (cacheItem.downloaded) {
                                    if (autoDelete && (activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        String path = activity.cacheService.getItemPath(uri);
                                        File file = new File(path);
                                        filePresent = file.exists();
                                    }
                                    if (!filePresent) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Start queued downloads, or stop items marked as playing that aren't.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading with the same
                                // false, false arguments as the plain Download menu action.
                                if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // current track of this playing list is reset to STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // This runs whether or not the item was found in the cache, so the
                            // current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state its mark is left alone.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service -- only handle downloaded items.
                    int count = activity.playlist.size();
                    // Without a playback service, only downloaded items are handled, by the same
                    // rule as above.
                    for (int index = 0; ((index < count) && !isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean filePresent = false;
                                if (cacheItem.downloaded) {
                                    if (autoDelete && (activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        String path = activity.cacheService.getItemPath(uri);
                                        File file = new File(path);
                                        filePresent = file.exists();
                                    }
                                    if (!filePresent) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task skips the repaint, since onStop cancels it as the screen goes away.
            if (!isCancelled()) {
                // Repaint the list view if anything changed.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Sets the specified track as the system ringtone, notification or alarm sound.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and phone hardware for ringtones; each failure shows a long toast and stops.
        boolean validState = true;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            validState = false;

            Object[] formatArgs = {getTypeLabel(ringtoneType)};
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, formatArgs), Toast.LENGTH_LONG).show();
        }

        if (validState) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Object[] formatArgs = {getTypeLabel(ringtoneType)};
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, formatArgs),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneHardware() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set the track in a service so the UI isn't blocked.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist's folder and the type are passed to
                        // SetRingtoneService, whose RINGTONE_SET and ERROR actions
                        // SetRingtoneReceiver is registered for.
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Returns the human readable label for the specified type. */
    private String getTypeLabel(int ringtoneType) {
        String label = null;
        // Only the three RingtoneManager types used by setAudioAs are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /** Listener for the stream metadata task. */
    private class TrackInfoFetchListener implements MetadataFetchTask.Listener {
        /** The activity. */
        private Audio283082 activity;

        /** The playlist item for which we are retrieving track info. */
        private AudioItem item;

        /** Constructs a listener for the specified activity and track info request. */
        public TrackInfoFetchListener(Audio283082 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**{@inheritDoc}. */
        @Override
        public void onMetadata(StreamMetadata metadata) {
            // Forwards to the StreamMetadata overload, which posts its dialog work to the handler.
            activity.showTrackInfo(item, metadata);
        }

        /**{@inheritDoc}. */
        @Override
        public void onError(String errorHtml, int errorCode) {
            // The failing response is stored so a later request whose stream URI equals it skips
            // the fetch; task and pending item are cleared before the cleanup runnable is posted.
            activity.lastErrorHtml = errorHtml;
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new TrackInfoErrorRunnable(activity, item));
            }
        }
    }

    /**
     * Runnable used to clear the pending track info state and dialog since there
     * was an error retrieving metadata.
     */
    private class TrackInfoErrorRunnable implements Runnable {
        /** The activity. */
        private Audio283082 activity;

        /** Constructs a runnable for the specified activity and track info request. */
        public TrackInfoErrorRunnable(Audio283082 activity, AudioItem item) {
            // The pending state is cleared in the constructor, on the posting thread; run removes
            // the progress dialog later only if no new track info task was started in between.
            this.activity = activity;
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
        }

        @Override
        public void run() {
            if (activity.trackInfoTask == null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * Runnable used to clear the pending track info state and dialog
     * when there is no item to get track info for.
     */
    private class ClearTrackInfoRunnable implements Runnable {
        /** The activity. */
        private Audio283082 activity;

        /** Constructs a runnable for the specified activity. */
        public ClearTrackInfoRunnable(Audio283082 activity) {
            // Same clearing as TrackInfoErrorRunnable, used when onPrepareDialog finds no pending
            // item to fetch.
            this.activity = activity;
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
        }

        @Override
        public void run() {
            if (activity.trackInfoTask == null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /** Listener for the asset and remote file track info tasks. */
    private class AssetInfoListener implements TrackInfoListener {
        /** The activity. */
        private Audio283082 activity;

        /** The playlist item for which we are retrieving track info. */
        private AudioItem item;

        /** Constructs a listener for the specified activity and track info request. */
        public AssetInfoListener(Audio283082 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**{@inheritDoc}. */
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // A non-null result goes to the TrackInfo overload, which closes the progress dialog
            // and shows the info without posting.
            if (trackInfo != null) {
                activity.showTrackInfo(item, trackInfo);
                return;
            }

            // A file that could not be read: unlike the stream listener, the error is not recorded
            // in lastErrorHtml.
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new TrackInfoErrorRunnable(activity, item));
            }
        }
    }

    /**
     * Shows the track info dialog based on the specified track metadata.
     * If the metadata is null or empty, only the item's title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Pending state is cleared at once, while the dialog work is posted to the handler, which
        // belongs to the thread that created this activity.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");

                    Object[] formatArgs;
                    // Compared by reference with StreamMetadata.empty(), the value onPrepareDialog
                    // passes when the URI matched lastErrorHtml; then only title and description
                    // appear.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "News" give "Radio
                            // One", two line separators, then "News".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // Five lines follow: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, each from a string resource and joined by the
                        // platform line separator.
                        builder.append(metadata.online != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        builder.append(newline);
                        formatArgs = new Object[]{metadata.currentListeners, metadata.uniqueListeners};
                        builder.append(getString(R.string.metadata_current_listeners, formatArgs));
                        builder.append(newline);
                        formatArgs = new Object[]{metadata.peakListeners};
                        builder.append(getString(R.string.metadata_peak_listeners, formatArgs));
                        builder.append(newline);
                        formatArgs = new Object[]{metadata.maxListeners};
                        builder.append(getString(R.string.metadata_max_listeners, formatArgs));
                        builder.append(newline);
                        formatArgs = new Object[]{metadata.bitrate};
                        builder.append(getString(R.string.metadata_bitrate, formatArgs));
                        trackInfoShoutcast = builder.toString();
                    }

                    // Stream metadata has no artist, album or year, so those rows are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo has to be true before showDialog, since onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the track info dialog for an asset or a remote file, with the artist, album and year
     * read from its tags. A tag the file does not hold hides its row.
     */
    private void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Runs on the caller's thread, unlike the StreamMetadata overload; no shoutcast text is
        // set, so that row is hidden.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);

        trackInfoTitle = item.title;
        trackInfoArtist = trackInfo.artist;
        trackInfoAlbum = trackInfo.album;
        trackInfoYear = trackInfo.year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /** Displays a dialog that is asking for permission. */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share clickListener, which tells them apart by its which argument;
        // cancelling with back goes to cancelListener.
        AlertDialog dialog = builder.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /** Runs the playlist manager to build the playlist from the playlist resources. */
    private void expandPlaylist() {
        // A playlist carrying only the id, source, modes and class name is set as the manager's
        // current playlist before the service starts; the manager then receives the four resource
        // arrays, the file name and a request to save after expanding, and answers with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283082_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283082/playlist_768836_703316_283082";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();
        Audio283082_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283082_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283082_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283082_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283082_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283082_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop
        // calls hideRefreshAction.
        showRefreshAction();
    }

    /** Starts the refresh progress in the toolbar, or once the menu item is ready. */
    private void showRefreshAction() {
        // Before onCreateOptionsMenu has captured the menu item, the request is remembered in
        // startProgressWhenReady and replayed there.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // Start the progress animation when the menu item is ready.
            startProgressWhenReady = true;
        }
    }

    /** Stops the refresh progress in the toolbar. */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /** Refresh the list view's content. */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as its item-click and
            // context-menu listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283082);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the top row saved by savePlaylistPosition, or 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Handle pending refresh operation.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                // The first track is played only when the service is stopped, or paused on some
                // other list; a pause on this very list is left for the user to resume.
                boolean rebind = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !rebind)) {
                    playTrackAt(0);
                }

                // Reset the refresh flag.
                refreshPending = false;
            }
        }
    }

    /** Saves the list position, player state and current track. */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example with an empty list; 0 is stored
            // instead.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        // The player state is stored by enum name with the current index, next to
                        // the list row.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /** Saves the current playlist so that we can restart it later if we need to. */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.action.SAVE", null,
                this, Audio283082_PlaylistManager.class);
        serviceIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283082_playlist.json");
        // The manager reads the playlist through the static handoff, so it is set just before the
        // service starts.
        Audio283082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Returns whether or not the device has phone hardware. Also true if there is no
     * telephony service.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE identifies devices without a phone radio.
            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**{@inheritDoc}. */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**{@inheritDoc}. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the track position and the group id the action, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the other entries are added for
                // any valid position, subject to their enabled flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set as ringtone, only on devices with phone hardware.
            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only on devices with phone hardware, the same test
                // setAudioAs applies.
                if (hasPhoneHardware()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            // Set as notification.
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Set as alarm.
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share this track.
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**{@inheritDoc}. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        // getItemId is the position stored by onCreateItemContextMenu; an id of -1 and any unknown
        // group go to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Ringtone.
                    if (ringtoneMenuEnabled) {
                        // On Android M and later without write-settings access, the system page
                        // comes first and onActivityResult then runs the storage permission step,
                        // so both permissions are in place before setAudioAs runs.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Notification sound.
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm.
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // buildListeningText formats through listening_to; the fallback
                                // for an empty text names the DisplayNames source chosen in
                                // onCreate.
                                String text = buildListeningText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, DisplayNames.getName(this, listeningSourceIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            pendingItem.type.isLive();
                            // Only the item is recorded here; showing the progress dialog triggers
                            // onPrepareDialog, which starts the fetch suited to the item's type.
                            this.pendingTrackInfoItem = pendingItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only remote, non-live items can be downloaded. With the cache service
                        // bound the call is direct, its last argument matching the AUTOPLAY extra
                        // of the unbound path; otherwise the cache service is started with
                        // FROM_URI and AUTOPLAY.
                        if ((item != null) && item.isRemote() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            }
                            else {
                                // Not connected to the service. Start the service to download the file now.
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isRemote() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            }
                            else {
                                // Not connected to the service. Start the service to download the file now.
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    // Play.
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Resume.
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause, if this track is playing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean rebind = playlist.matches(audioService.getPlaylist());
                        if (rebind) {
                            // Pause and stop act only when this list is in the service and the
                            // long-pressed row is its current track; otherwise nothing happens.
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    // Stop, if this track is playing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean rebind = playlist.matches(audioService.getPlaylist());
                        if (rebind) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18:
                    // Reset the progress to 0 for the selected track.
                    if ((audioService != null) && (playlist != null)) {
                        boolean progressReset;
                        // Example: long-pressing the current track of the playing list seeks to 0
                        // and clears its cached progress; any other track only has its cached
                        // progress cleared, which needs the cache service; with neither, nothing
                        // changes and no repaint happens.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        else {
                            progressReset = false;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Remove cached file.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // With the cache service bound the item is deleted directly; otherwise
                            // the DELETE action starts the service with the URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every recognised group counts as handled, even when its checks did nothing.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /** Returns the name of the event we want to log for analytics. */
    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Returns the class names of this activity's possible parents. */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**{@inheritDoc}. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**{@inheritDoc}. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283082_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continue setting the track once the user returns from the write settings screen.
        if (requestCode == 50) {
            // Code 50 is the write-settings page opened by requestWriteSettingsPermission; the
            // result code is not used, canWriteSettings decides whether the pending job continues
            // or is dropped.
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**{@inheritDoc}. */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands this screen's list to the service even if another list was playing, then plays
            // the local current index (0 without a playlist) with player type 0.
            if (id == R.id.play) {
                // Start playing the current track.
                if (audioService != null) {
                    // Switch to the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to whatever the service is playing, whether or not it is
                    // this screen's list.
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
                // If this list is playing, the service moves; otherwise only the local current
                // index steps back and the rows repaint, so the next Play starts from there. Next
                // works the same way forwards.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the current one from preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, each with its own toast.
                switch (mode) {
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

    /**{@inheritDoc}. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283082_activity_title);

        // Inflate the music controls view stub if it exists.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout
            // instead of replacing it.
            stub.setInflatedId(-1);
            View viewRoot = stub.inflate();
            if (viewRoot == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Wire up pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Wire up prev button.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Wire up next button.
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Wire up shuffle indicator.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Wire up repeat indicator.
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the playlist view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without null checks in several methods, so the layout has to
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Set this view's LayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no source has been chosen yet; the default comes from DisplayNames.
        if (listeningSourceIndex == -1) {
            // listeningSourceIndex starts at -1, so each new instance takes the DisplayNames
            // default.
            listeningSourceIndex = DisplayNames.getDefaultId(this);
        }

        // Whether a track info request was pending when the state was saved.
        boolean hasRescueInfo = false;

        // Restores the track info, status text and refresh action state written by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            // Whether or not we are currently showing track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was in progress when the previous
            // instance went away.
            hasRescueInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore whether or not action view is enabled.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Used to figure out if we need to show the refresh icon.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isReload = hasRescueInfo;

        refreshPending = false;

        // If the manager is still loading, no second load starts; its broadcast reaches the
        // receiver this instance registers in onStart.
        if (!Audio283082_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283082_track_types, R.array.Audio283082_track_files);
            if (playlistExpandable) {
                // Can be expanded, so add refresh to the actions and load the saved playlist.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is being shown or fetched.
                long maxAge = (showingTrackInfo || isReload ? 0 : 1000 * 60 * 60 * 24);
                // Example: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, computed in int and
                // widened to long. With track info showing or pending the age is 0, so only a
                // saved copy no older than 0 ms would be accepted.
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously from the same four resource arrays,
                // with no manager, save or refresh action.
                expander.playlistId = "Audio283082/playlist_768836_703316_283082";
                expander = expander.fromResources(this, R.array.Audio283082_track_files, R.array.Audio283082_track_titles,
                            R.array.Audio283082_track_descriptions, R.array.Audio283082_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio283082_track_types, R.array.Audio283082_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh progress while the playlist is being expanded.
            if (Audio283082_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the content ad.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady later recolors with the
        // swatch.
        applyThemeColors(-1);
    }

    /** Creates the track info and "getting track info" dialogs. */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Show that we are retrieving the item's metadata.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels any running fetch and clears the pending
                // item; without a task it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Show the metadata and clear the tracking status when closed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo, so a closed dialog's
                            // contents are no longer filled in by onPrepareDialog.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**{@inheritDoc}. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either forced into the toolbar with its icon or removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Capturing the refresh item lets showRefreshAction and hideRefreshAction swap its
            // action view; a spinner requested earlier is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel the track info task, if any.
        if (trackInfoTask != null) {
            // cancel(true) interrupts a running fetch.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // audioService is only dropped here; onStop has already unbound the service.
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }
    }

    /**{@inheritDoc}. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle entries leave handled false and so also reach the superclass; repeat entries
        // count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Shows the no-current-track toast unconditionally.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // Example: with a prepared service whose now-playing text is "Song" and a remote
                // current item, the text is listening_to formatted with "Song", then a space and
                // the URI; without a prepared service the local current item is described by
                // buildListeningText.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DisplayNames.getName(this, listeningSourceIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Save the list position and expand the playlist again.
                savePlaylistPosition();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Perform any final cleanup before an activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position so we come back to the same top list item.
        savePlaylistPosition();

        // configChanging is reset on every pause; onRetainCustomNonConfigurationInstance sets it
        // again when a configuration change follows.
        configChanging = false;
    }

    /** Fills the track info dialog, or starts retrieving track info for the pending item. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs each time showDialog is called for these ids. For the info dialog, each of
            // artist, album, year, shoutcast and description hides its heading, line and text when
            // empty and shows them otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null))  {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist line: hide completely if no artist info.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Album line: hide completely if no album info.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Year line: hide completely if no year info.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast: hide completely if no shoutcast info.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Description: hide completely if no description info.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to the saved position, if any.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has been laid out and
                            // its content has a height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Dispatch by item type: live streams fetch stream metadata, assets read their file
            // descriptor, everything else reads the remote file; each path stores its task in
            // trackInfoTask so cancelling the dialog can stop it.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // Live streams: fetch the stream metadata unless this URI matches the saved error.
                    if (this.isNewErrorHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoFetchListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    // Other tracks: read the metadata from the asset or the remote file.
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new AssetInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String trackUri = item.uri;
                            String uri = trackUri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and item URI "a.mp3" open the asset
                            // "music/a.mp3"; an empty or null folder opens the URI as it is.
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            task.execute(getAssets().openFd(uri));
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();

                            // An unreadable asset gets the same cleanup as a failed fetch: the
                            // state is cleared and TrackInfoErrorRunnable closes the progress
                            // dialog.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Non-asset, non-live items are read from their URI through
                        // RemoteInfoTask, reporting to the same AssetInfoListener.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // Nothing to fetch; hide the dialog.
                handler.post(new ClearTrackInfoRunnable(this));
            }
        }
    }

    /**{@inheritDoc}. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Shuffle mode.
        item = menu.findItem(R.id.shuffle_mode);
        // Each time the menu is shown, the submenu entry for the current shuffle and repeat modes
        // is checked; an unexpected repeat value checks Off.
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check the item for the current mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check the item for the current mode.
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle result from user granting/denying permission. */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                    String permissions[],
                                    int[] grantResults) {
        // The track index comes from pendingTrackIndex, set before the request; a denied or empty
        // result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including the ones passed to the superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /** Refreshes the ad and expands or reloads an expandable playlist as its status requires. */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: a finished expansion is redone, a saved list is reloaded if
        // no more than a day old, and other statuses leave the list alone.
        if (playlistExpandable) {
            // Refresh the ad.
            AdManager.refresh();

            PlaylistStatus status = Audio283082_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to a day old.
                long maxAge = (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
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

    /**{@inheritDoc}. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that the activity is being recreated for a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**{@inheritDoc}. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the pending track info item, if any.
        if (pendingTrackInfoItem != null) {
            // The pending item is parcelled so onCreate can tell a fetch was in progress and load
            // the playlist with a zero age.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Used to figure out if we need to show the refresh icon.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status text, if any.
        savedInstanceState.putString("StatusText", statusText);
    }

    /** Binds to the audio service and registers the broadcast receivers. */
    @Override
    protected void onStart() {
        super.onStart();

        // Refresh the preferred player type in case it's changed.
        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if (!serviceBound && !bindRequested) {
            // bindRequested guards against a second bind while the first connection is still
            // pending; onStop resets it together with serviceBound.
            bindRequested = true;
            Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 make up the bind intent.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means not registered; onStop unregisters and nulls each one, so
        // each onStart registers one of each.
        if (audioServiceReceiver == null) {
            // Register for service state changes.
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

        // Register for setting the ringtone, alarm or notification.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for playlist manager actions.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with what the service already knows; before the first
        // connection this only disables the seek bar.
        updateProgressControls();
    }

    /** Called by the system when the activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();

        // The expandable list is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio283082_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache update task, if any.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind the audio service.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindRequested is reset with serviceBound so the next onStart binds again.
            bindRequested = false;
        }

        // Unregister for broadcasts.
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

        // Dropping these view references makes the next updateProgressControls and setTrackTitle
        // find the views again and read the title from the service.
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    /** Colors the music controls background and icons from the toolbar swatch. */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no toolbar color is available; the theme colors are still reapplied, with
        // statusBarColor as the active color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Change the background color of the music controls, if any.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**{@inheritDoc}. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
