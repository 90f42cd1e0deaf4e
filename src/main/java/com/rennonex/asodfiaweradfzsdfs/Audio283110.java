/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar, and drives a separately
 * running AudioService. Commands go out as startService intents carrying the service's own action
 * strings, while position, duration and the current item are read directly from the bound service
 * object. The playlist is either built at once from resource arrays or, when those arrays need
 * expanding, loaded, expanded and saved by Audio283110_PlaylistManager, which hands the list over
 * through its static current-playlist slot and announces results with broadcasts. Three receivers
 * registered in onStart and removed in onStop keep the bar and list in step with those broadcasts.
 * Shuffle and repeat modes live in a named preferences file, while list scroll position and
 * playback state go to the activity's own preferences, and a long-press menu on a row leads to
 * track info, a permission chain for setting ringtones, sharing, and cache and playback actions.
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
 * Acts as click listener for the control-bar buttons and as item-click and context-menu listener
 * for PlaylistAdapter rows; refreshPlaylistView passes this instance in all three roles when it
 * creates the adapter.
 */
public class Audio283110 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions broadcast by SetRingtoneService
     * after startSetRingtone; onReceive only reads and compares the action and leaves activity
     * state as it is.
     */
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
     * Receives the playlist manager's results. The broadcasts carry no playlist; each branch reads
     * the list the manager left in its static getCurrentPlaylist slot, and a null slot leaves the
     * screen unchanged.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // Decided before playlist is replaced, because the test compares the service's
                // list with the old activity list. The service is handed the new list only when it
                // is bound and holds either no list or one matching the old one; a service playing
                // a list that does not match keeps it, and with audioService null the flag is
                // false, so the setPlaylist call below never runs on null.
                boolean shouldAssign = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    shouldAssign = false;
                }

                // Modes come from the preferences file rather than from the loaded list, so the
                // loaded playlist ends up with the user's last chosen shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio283110_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh so the new list already carries the service's
                    // current index and playback state when the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list, now with the preference modes applied, is handed straight
                    // back to the manager for saving.
                    savePlaylist();
                    
                    if (shouldAssign) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 at every place in this class where the service
                        // is handed a playlist.
                        audioService.startIndex = 0;
                    }
                        
                    // Rebinding matters because isPlayingCurrentPlaylist may have changed with the
                    // new list, and that decides whether the seek bar is enabled.
                    bindSeekBar();
                    
                    // A service paused on this list gets the blinking time display, as a Paused
                    // broadcast would give.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                
                // No stored list could be used, so the list is rebuilt from resources; the answer
                // later arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
                
            } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                // Same hand-over as the loaded case, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding, and without
                // rebinding the seek bar.
                boolean shouldAssign = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    shouldAssign = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio283110_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    
                    if (shouldAssign) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Runs whether or not a list came back, ending the spinner that expandPlaylist
                // started.
                hideRefreshAction();
            } else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.ERROR".equals(action)) {
                
                // Only the manager's ERROR action reaches this branch; PLAYLIST_SAVED satisfies
                // the first half of the test and is ignored. The status extra holds a
                // PlaylistStatus constant name, and valueOf throws IllegalArgumentException for
                // any name outside that enum.
                String statusStr = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
                
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        // Only an expansion failure clears the refresh spinner; other statuses
                        // leave the screen as it is.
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
     * Registered in onStart for the service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts, and updates the control bar from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            // Broadcasts about playback of a list that does not match this activity's playlist are
            // dropped, so that playback never changes this control bar or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                
                // The state extra is a PlaybackState constant name; Enum.valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                
                switch (state) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, and progress and time restart at zero before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        } 
                        
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        break;
                        
                    // The title is blanked unless it currently shows the no-track text, which
                    // stays visible; a stopped "Song A" title becomes empty.
                    case Stopped:

                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                        
                    // bindSeekBar reads the new duration into the seek bar maximum and, since the
                    // service is playing, starts the one-second progress updater.
                    case Playing:

                        bindSeekBar();
                        
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                        
                    // While paused, the current-time text blinks and the play button returns.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                        
                    default:
                        break;
                }
                
                // Every state change redraws all rows so each can show the new state; recyclerView
                // is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
            } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {

                // The position goes to the seek bar in the same units as the maximum set from
                // getDuration, and is formatted for the time label; a missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Missing or empty text shows the no-track string. Otherwise, while the service is
                // stopped and the title is not already the no-track string, the incoming text is
                // replaced by an empty title, matching the Stopped case above.
                String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }

                setTrackTitleText(text);
                
            } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
                
                // TRACK_CHANGED satisfies the first half of the test and is ignored; only ERROR
                // shows its message, and only when one was sent.
                String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }
    
    
    /**
     * Set by cacheConnection when the cache service connects; cacheServiceBound follows the
     * connection.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * The bound playback service, set in playerConnection.onServiceConnected and cleared in
     * onDestroy; most methods check it for null because user actions and broadcasts can arrive
     * before binding finishes.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered, between onStart
     * and onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private CacheStatusTask cacheStatusTask;
    /**
     * On connect the service object is taken from the binder and switched to this activity's cache
     * file, CACHE_FILE_NAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchCache(CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A disconnect also drops cacheBindTask.
            cacheBindTask = null;
        }
    };
    
    private static boolean autoPlayEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Assigned in onCreate and used without null checks by the receivers, the prev and next
     * buttons and playTrackAt.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's list; onServiceConnected may replace it with the service's own instance when
     * the two match, after which both sides change the same object.
     */
    private Playlist playlist;
    /**
     * True when the track arrays have to be expanded by the playlist manager; the list is then
     * loaded, expanded and saved through that service, and onRestart and onStop act on it. It is
     * carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * -1 until onCreate fills in the default id from DisplayNames, which the share actions use for
     * their fallback text.
     */
    int stationId = -1;

    /**
     * Creates the adapter once, with this activity as context, item-click listener and
     * context-menu listener, and on later calls only swaps in the current playlist. It then
     * scrolls to the row saved by savePlaybackState, default 0, and, when refreshPending is set,
     * may start track 0.
     */
    void refreshPlaylistView() {

        if (recyclerView != null) {
            
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio283110
                                )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // getPreferences is the activity's private file, separate from the PREFERENCES_NAME
            // file that holds the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_PREFERENCE, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {

                boolean playlistsAreSame = playlist.matches(audioService.getPlaylist());
                
                // A service paused on this same list is left alone so its position survives; only
                // a stopped service, or one paused on a list that does not match, starts over at
                // track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrackAt(0);
                }

                // Cleared only when the playlist and the service were both available, so a request
                // made before binding waits for onServiceConnected.
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the mode stored as an enum constant name, default OFF when the key is absent.
     * getString returns that default for a missing key, so the fallback chain below is used only
     * when no preferences object comes back; a stored name outside the enum makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        
        Playlist.RepeatMode result = null;
        
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString(REPEAT_MODE_PREFERENCE_NAME, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        
        // Fallback order: the activity list's mode, then the service's, then OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        
        return result;
    }

    /**
     * Same scheme as loadRepeatMode, for the shuffle mode, with SEQUENTIAL as both default and
     * last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        
        Playlist.ShuffleMode result = null;
        
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString(SHUFFLE_MODE_PREFERENCE_NAME, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return result;
    }

    /**
     * Records where the list is scrolled and, when a playlist exists, its playback state name and
     * current index, in the activity's private preferences. findFirstCompletelyVisibleItemPosition
     * gives RecyclerView.NO_POSITION when no row is fully visible, which is stored as 0. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        
        if (layoutManager != null) {
            
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    // save list position
                    editor.putInt(LIST_INDEX_PREFERENCE, listIndex);

                    if (playlist != null) {

                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the list to PLAYLIST_FILE_NAME. The list itself goes
     * through the manager's static slot, which is set before startService so the service finds it
     * when it handles the SAVE action.
     */
    private void savePlaylist() {
        
        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.action.SAVE",
                null,
                this,
                Audio283110_PlaylistManager.class
                );
        
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        
        Audio283110_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * Makes newPlaylist agree with what the service is playing and then hands it to the service.
     * With no service or no new list nothing happens. If the service's list is not equal to the
     * activity list and does not match the new one, the method returns without touching the
     * service; otherwise the current index may be recomputed, the service's playback state is
     * copied in, and the new list replaces the service's. A service with no list is simply given
     * the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {

                Playlist.prepare();

                if (!audioServicePlaylist.isEqualTo(playlist)) {

                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        // A service playing a list that does not match keeps its own list; the new
                        // one is not assigned.
                        return;
                    }

                    // Trust the service's index only while the new list's item at that index is the
                    // one being played. Otherwise search the new list, first by item and then by
                    // uri. If the service has no current item, fall back to -1.
                    int currentPosition = audioServicePlaylist.getCurrentIndex();

                    // Example: the service is on index 3 and the new list's item 3 matches the
                    // service's current item, so 3 is kept. If a track was inserted earlier so
                    // item 3 differs, indexOf finds the item at, say, 4; if no item compares equal
                    // the uri lookup is tried, and a service with no current item yields -1.
                    if (currentPosition == -1 || !newPlaylist.isValidIndex(currentPosition) || !newPlaylist.getItem(currentPosition).matches(audioService.getCurrentItem())) {

                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {

                            currentPosition = newPlaylist.indexOf(currentTrack);

                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOf(currentTrack.uri);
                            }

                        } else {
                            currentPosition = -1;
                        }
                    }

                    // -1 is not a valid index, so in that case the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // Copying the service's state lets the adapter draw the now-playing row in the
                // right state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and with what
     * the service is playing. The activity field is not set by a constructor and has to be
     * assigned before execute. doInBackground reads the activity's fields off the main thread and
     * returns whether any entry changed, and onPostExecute then redraws the list; onStop cancels a
     * running pass.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio283110 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged;
            
            if (activity.playlist != null && activity.cacheService != null) {
                
                // Both settings are read once per pass, so a change made during a pass takes
                // effect on the next one.
                boolean keepCachedItems = CacheSettings.isCacheEnabled();
                boolean downloadInBackground = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    
                    // When the service plays a list that does not match, the empty item stands in
                    // for the current item in the comparisons below.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int numTracks = activity.playlist.size();
                    dataChanged = false;

                    // isCancelled is checked before every item, so cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            
                            if (activity.cacheService.containsItem(uri)) {
                                // A downloaded flag is then cleared unless caching is enabled and
                                // the file is still present; with caching disabled the flag is
                                // cleared even when the file exists.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                //  Unmark downloaded items whose file is not kept on the card.

                                if (cacheItem.downloaded && !(keepCachedItems && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only with background download on,
                                // and only when the item is downloadable and not live; otherwise a
                                // queued item stays queued.
                                if (downloadInBackground && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    //  Items that are no longer the current track are stopped.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current track's entry is restamped on each pass from the
                            // service: STREAMING or PLAYING while it plays, PAUSED while paused,
                            // nothing when stopped. A PLAYING or STREAMING state left on any other
                            // item was already set to STOPPED above.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a bound playback service only the downloaded flags are reconciled;
                    // cache states are left as they are.
                    int numTracks = activity.playlist.size();
                    dataChanged = false;
                    
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(keepCachedItems && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
              
            } else {
                dataChanged = false;
            }

            // The raw AsyncTask returns Object, so the flag is boxed; every path assigns
            // dataChanged before this line.
            return new Boolean(dataChanged);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing hold; a
            // cancelled task or an unchanged result causes no redraw.
            Boolean changedResult = (Boolean)(result);

            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when a cache service is bound, the uri is non-empty and a file exists at the path
     * the cache service gives for that uri.
     */
    private boolean isCachedFilePresent(String uri) {
        return (cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists());
    }
    
    /**
     * The gate used throughout: a bound service whose list matches this activity's playlist. The
     * test uses matches, not identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * 23 is the API level from which WRITE_SETTINGS must be granted by the user and is checked
     * with Settings.System.canWrite; below it this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Audio283110.M_VERSION_CODES ? Settings.System.canWrite(this) : true);
    }
    
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone. The result hides the ringtone context entry and blocks the ringtone type in
     * startSetRingtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Builds the share text for one item. With a title, non-empty album, artist and year are
     * appended in that order in parentheses, and a remote item also gets its uri; title "Radio
     * One", album "North", empty artist, year "1999" and remote uri "s1" give "Radio One (North,
     * 1999) s1". With no title the uri alone is used, without parentheses, and a null item gives
     * an empty name; the name always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        
        String stationName;
        
        if (item != null) {
            stationName = item.title;

            if (stationName != null && stationName.length() > 0) {

                String country = item.album;
                String language = item.artist;
                String locality = item.year;

                boolean useCountry = (country != null && country.length() > 0);
                boolean useLanguage = (language != null && language.length() > 0);
                boolean useLocality = (locality != null && locality.length() > 0);

                if (useCountry || useLanguage || useLocality) {
                    //  Append as "(country, language, locality)"
                    stationName += " (";

                    if (useCountry) {
                        stationName += country;

                        if (useLanguage) {
                            stationName += ", " + language;
                        }

                        if (useLocality) {
                            stationName += ", " + locality;
                        }

                    } else if (useLanguage) {
                        stationName += language;

                        if (useLocality) {
                            stationName += ", " + locality;
                        }
                    } else if (useLocality) {
                        stationName += locality;
                    }

                    stationName += ")";
                }

                if (item.isRemote()) {
                    if (stationName.length() > 0) {
                        stationName += " ";
                    }

                    stationName += item.uri;
                }

            } else {
                String trackName = item.uri;
                
                if (trackName != null && trackName.length() > 0) {
                    stationName = item.uri;
                } else {
                    stationName = "";
                }
            }
        } else {
            stationName = "";
        }

        return getString(R.string.listening_to, stationName);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so only the three type constants may be passed.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        
        String result = null;
        
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return result;
    }
    
    /**
     * Checks in order: storage mounted, playlist present, index valid, item not live, and
     * telephony only for the ringtone type; the first failed check shows a long toast and stops.
     * When all pass, SetRingtoneService is started with the item, the playlist folder and the
     * type, and its answer comes back as a broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
                    ).show();
            
        } else if (playlist == null) {
            
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                    ).show();

        } else {
            // An out-of-range position gives null and the error toast rather than an exception.
            AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            
            if (item == null) {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                        ).show();

            } else if (item.type.isLive()) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG
                        ).show();

            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                        ).show();
                
            } else {
                // The item travels as a Parcelable extra, the same way onSaveInstanceState stores
                // it.
                Intent launchIntent = new Intent(this, SetRingtoneService.class);

                launchIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
                launchIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                launchIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(launchIntent);
            }
        }
    }

    /**
     * Storage step of the ringtone chain. The code and position are stored first because the
     * permission answer arrives later, through the rationale dialog or onRequestPermissionsResult.
     * With the permission already granted, the type is chosen from the code, the work starts now
     * and the pending values are cleared; otherwise a rationale dialog is shown when Android asks
     * for one, or the permission is requested directly with the same code.
     */
    private void requestStorageThenSave(int requestCode, int position) {
        
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode, stored above, is reused as the request code
                                // so onRequestPermissionsResult can tell which ringtone type was
                                // chosen.
                                ActivityCompat.requestPermissions(Audio283110.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending values, so a later
                                // result cannot act on them.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            
        } else {
            switch (requestCode) {
                case Audio283110.SAVE_RINGTONE_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case Audio283110.SAVE_NOTIFICATION_SOUND_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case Audio283110.SAVE_ALARM_SOUND_REQUEST:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Write-settings step of the ringtone chain. The code and position are kept while the user
     * visits the system screen; OK opens the MANAGE_WRITE_SETTINGS screen for this package, and
     * onActivityResult continues on SYSTEM_SETTINGS_REQUEST. Cancel or dismiss clears the pending
     * values.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent launchIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        launchIntent.setData(Uri.parse("package:" + Audio283110.PACKAGE_NAME));
                        startActivityForResult(launchIntent, Audio283110.SYSTEM_SETTINGS_REQUEST);
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * API level of Android 6.0, compared with Build.VERSION.SDK_INT in canWriteSettings.
     */
    private static final int M_VERSION_CODES = 23;
    
    private static final String PACKAGE_NAME = "com.rennonex.asodfiaweradfzsdfs";
    private static final String START_AUDIO_ACTION = "com.rennonex.asodfiaweradfzsdfs.audio.action.START";
    /**
     * Extras sent to AudioService: the track index to start at, and a player type that is always 0
     * in this class.
     */
    private static final String TRACK_INDEX_EXTRA = "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE";
    /**
     * Keys in the activity's own preferences, written by savePlaybackState; in this class only
     * LIST_INDEX_PREFERENCE is read back, by refreshPlaylistView.
     */
    private static final String LIST_INDEX_PREFERENCE = "listIndex";
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
    /**
     * Mode keys in the PREFERENCES_NAME file, with enum constant names as values; the shuffle mode
     * is stored under "PLAYLIST_MODE".
     */
    private static final String SHUFFLE_MODE_PREFERENCE_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE_NAME = "REPEAT_MODE";
    private static final String PREFERENCES_NAME = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";
    private static final String PLAYLIST_FILE_NAME = "Audio283110_playlist.json";
    private static final String CACHE_FILE_NAME = "Audio283110_cache.dat";
    /**
     * Codes 1 to 3 serve both as permission request codes and as pendingRequestCode values, and
     * each selects one RingtoneManager type; 50 marks the return from the write-settings screen.
     */
    private final static int SAVE_RINGTONE_REQUEST = 1;
    private final static int SAVE_NOTIFICATION_SOUND_REQUEST = 2;
    private final static int SAVE_ALARM_SOUND_REQUEST = 3;
    private final static int SYSTEM_SETTINGS_REQUEST = 50;

    /**
     * -1 means no ringtone request is pending; otherwise they hold the chosen request code and row
     * from the first permission step until the chain finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent to the playlist manager as the maximum
     * age of a stored playlist file; the int product fits well below 2^31 before widening to long.
     */
    private static final long PLAYLIST_MAX_LOAD_AGE_MS = 24 * 60 * 60 * 1000;
    
    /**
     * Track-info dialog state, written to the saved-state bundle and read back in onCreate so an
     * open dialog or a pending lookup survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set when the info entry is chosen and cleared when the
     * lookup ends, is cancelled or fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item uri by isNewHtml; a live item whose uri equals it is shown with empty
     * metadata instead of being fetched. volatile makes writes from other threads visible to the
     * main thread.
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    
    private int toolbarColor;

    private String statusText;
    
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private CacheSession cacheBindTask;
    /**
     * Both start as white with 0xDF alpha and are replaced by applyThemeColors; the shuffle and
     * repeat indicators use activeColor when on and inactiveColor when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    
    /**
     * Switches for the context menu entries and the share action; each is checked both when
     * building the menu and when handling a choice.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * Visibility the next blink step applies; flipped after each step.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created with the activity on the main thread, so runnables posted to it run there, where
     * dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    

    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283110_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; a tapped row starts playing at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the views, restores saved state and then obtains the playlist in one of three ways:
     * building it from resources when no expansion is needed, asking the manager to load it, or,
     * when the manager is already busy, waiting for its broadcast. Binding and receiver
     * registration happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283110_activity_title);
        
        // The stub is replaced by the control bar layout here; a ViewStub inflates only once, and
        // this runs before any control is looked up.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML.
            musicControls.setInflatedId(View.NO_ID);

            View inflatedView = musicControls.inflate();

            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        
        // Buttons are looked up only while still null, and each listener is set only when its view
        // exists in the inflated layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that content changes do not change the RecyclerView's own size, so it need not
        // relayout itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (stationId == -1) {
            stationId = DisplayNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the keys, including "LastBad7Html", have to
        // match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a lookup was in flight or the info dialog was open before recreation.
            gettingTrackInfo = (pendingTrackInfoItem != null ? true : showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        refreshPending = false;
        
        // A busy manager will answer by broadcast, so the list is decided here only when the
        // manager is idle.
        if (!Audio283110_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283110_track_types, R.array.Audio283110_track_files);

            if (playlistExpandable) {
                
                needRefreshAction = true;

                // A plain start sends one day as the maximum file age; after recreation with the
                // info dialog open or a lookup pending, the limit sent is 0.
                long gracePeriod = 0;
                
                if (!showingTrackInfo && !gettingTrackInfo) {
                    gracePeriod = PLAYLIST_MAX_LOAD_AGE_MS;
                }
                
                startPlaylistLoad(gracePeriod);
                
            } else {

                // Without expansion the list is built synchronously from the four resource arrays
                // and shown at once, with the saved modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio283110/playlist_768836_703316_283110";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio283110_track_files, R.array.Audio283110_track_titles, R.array.Audio283110_track_descriptions, R.array.Audio283110_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        } else {
            
            // Only a fresh start recomputes the expandable flag; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio283110_track_types, R.array.Audio283110_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the spinner shows until PLAYLIST_EXPANDED or an
            // expansion error arrives.
            if (Audio283110_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rootView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, rootView);
        
        WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowMgr.getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 means the colors are taken from the toolbar theme.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Managed dialogs: 2 is the track-info view and 3 the spinner shown while info is fetched.
     * Each is built once and reused until removeDialog; onPrepareDialog fills or starts it on
     * every showDialog.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        
        Dialog dialog;
        
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // reopened after the next recreation.
                                showingTrackInfo = false;
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                )
                .create();
                break;
                
            case 3:
                dialog = new ProgressDialog(this);

                ((ProgressDialog)(dialog)).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)(dialog)).setIndeterminate(true);
                
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel aborts the lookup and removes dialog 3 so the next
                                // showDialog(3) builds a fresh one; with no task running nothing
                                // is done.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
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
     * For dialog 2, fills each section from the trackInfo fields, and a null or empty field hides
     * its heading, divider and text. For dialog 3, starts the lookup for pendingTrackInfoItem.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        
        super.onPrepareDialog(id, dialog);
        
        // Filled only while showingTrackInfo is set and the view built in onCreateDialog exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                
                TextView title = (TextView)(trackInfoView.findViewById(R.id.title_text));
                
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView viewText = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (viewText != null) {
                        viewText.setText(trackInfoArtist);
                        viewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    
                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                viewText = (TextView)(trackInfoView.findViewById(R.id.album_text));
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (viewText != null) {
                        viewText.setText(trackInfoAlbum);
                        viewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                viewText = (TextView)(trackInfoView.findViewById(R.id.year_text));
                
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (viewText != null) {
                        viewText.setText(trackInfoYear);
                        viewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                viewText = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (viewText != null) {
                        viewText.setText(trackInfoShoutcast);
                        viewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                viewText = (TextView)(trackInfoView.findViewById(R.id.description_text));
                
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (viewText != null) {
                        
                        viewText.setText(trackInfoDescription);
                        viewText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (viewText != null) {
                        viewText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            
            // Preparing dialog 3 starts the fetch for the pending item. Every outcome ends in
            // showTrackInfoDialog or Audio283110TrackInfoListener, which remove dialog 3 and open dialog 2.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                
                // Live items are fetched as stream metadata unless their uri equals lastBadHtml,
                // in which case the dialog opens straight away with empty metadata.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {

                        pendingTrackInfoItem = item;
                        
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio283110MetadataListener(this, item));

                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);

                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {

                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new Audio283110TrackInfoListener(this, item);

                    // Assets are opened by file descriptor from the app's assets, under the
                    // playlist folder: folder "music" and uri "a.mp3" give "music/a.mp3", while a
                    // null or empty folder leaves "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

                            assetTask.execute(getAssets().openFd(path));

                        } catch (IOException e) {

                            e.printStackTrace();

                            // A missing asset clears the lookup state and posts a runnable that
                            // shows basic info for the item instead.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            if (mainHandler != null) {
                                mainHandler.post(new Audio283110BasicTrackInfoRunnable(this, item));
                            }
                        }
                        
                    } else {
                        // Every other item is looked up by RemoteInfoTask from its uri.
                        RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, the error runnable is posted instead.
                if (mainHandler != null) {
                    mainHandler.post(new Audio283110TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from the one recorded in lastBadHtml.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Reuses one Toast and replaces its text; null or empty text shows nothing.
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
     * Checks the submenu entries for the modes stored in preferences, so the radio choices follow
     * the saved settings rather than the playlist object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        
        if (menuItem != null) {
            
            SubMenu subMenu = menuItem.getSubMenu();
            
            if (subMenu != null) {
                
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(id);
                
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        
        if (menuItem != null) {
            
            SubMenu subMenu = menuItem.getSubMenu();
            
            if (subMenu != null) {
                
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                
                int id;

                // An unlisted mode falls to the off entry through the shared default.
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                
                menuItem = subMenu.findItem(id);
                
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * newColor -1 takes the text color of the toolbar theme, any other value is used as is;
     * inactiveColor is the theme's secondary color derived from the active one, or equal to it
     * without a toolbar theme. Transport buttons and time labels get the active color, while the
     * shuffle and repeat indicators start inactive until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int newColor) {
        
        if (newColor == -1) {
            
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            
            // A missing theme attribute gives 0 and leaves activeColor unchanged.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = newColor;
        }
        
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Only SHUFFLE gets the active tint; SEQUENTIAL and any other mode reset the icon and take the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity list and to the service's list, persists it and shows the
     * message. Switching to SEQUENTIAL only sets the mode field; no reordering is done here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // When both fields hold the same instance, it was shuffled just above and hasSameOrder
            // holds, so it is not shuffled twice; a separate service list in another order gets
            // its own shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREFERENCE_NAME, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the active tint, OFF
     * and any other mode with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through setRepeatMode while the activity list's field is set directly;
     * the mode is then shown, persisted and announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_NAME, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators follow the preferences file, not the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected reads back. Invalid rows get no menu; the info entry needs a non-null
     * item and the ringtone entry needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextTrackIndex) {

        if (playlist != null && playlist.isValidIndex(contextTrackIndex)) {
            
            AudioItem item = playlist.getItem(contextTrackIndex);
            
            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, contextTrackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && (hasTelephony())) {
                menu.add(1, contextTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, contextTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmMenuEnabled) {
                menu.add(3, contextTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareMenuEnabled) {
                menu.add(4, contextTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        
        if (view != null) {
            
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the service this playlist and asks it to start at the list's current
                // index, or 0 without a list.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                            );
                    
                    startIntent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

            } else if (id == R.id.prev) {

                // When the service plays this list the command goes to it; otherwise only the
                // local selection moves and the rows redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {

                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {

                        playlist.previous();
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                    }
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                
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
     * Last step of the ringtone chain. A grant starts the work for pendingTrackIndex with the type
     * chosen by the request code, and a denial does nothing. The pending values are cleared for
     * every request code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
            ) {
        
        switch (requestCode) {
            case SAVE_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case SAVE_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case SAVE_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * After the write-settings screen closes, the grant is checked again and, with it, the chain
     * moves on to the storage step using the stored values; a ringtone chosen on row 5 stores 1
     * and 5, and a grant then calls requestStorageThenSave(1, 5). Without the grant the pending
     * values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        
        if (requestCode == SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. Its static slot is first
     * seeded with a list built from an expander that carries only the id, source, modes and class
     * name. The intent names the arrays and the file and asks for a save after expanding; the
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    void expandPlaylist() {
        
        Intent intent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio283110_PlaylistManager.class
                );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio283110/playlist_768836_703316_283110";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio283110_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283110_track_files);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283110_track_titles);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283110_track_descriptions);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283110_track_types);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        showRefreshAction();
    }

    /**
     * With no menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        
        startProgressWhenReady = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 leaves the control bar background alone; textColor goes to applyThemeColors,
     * where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }
    
    @Override
    protected void setContentView() {
        
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Asks the manager to read PLAYLIST_FILE_NAME, passing the maximum file age as a long extra;
     * the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxFileAgeMillisecs) {
        
        Intent loadIntent = new Intent(
                "com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.action.LOAD",
                null,
                this,
                Audio283110_PlaylistManager.class
                );
        
        loadIntent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME
                );
        
        loadIntent.putExtra(
                "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAgeMillisecs
                );
        
        startService(loadIntent);
    }
    
    /**
     * When an expandable list comes back into view, the manager's stored status picks the next
     * step: EXPANDED expands again, SAVED reloads with the one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio283110_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_LOAD_AGE_MS);
            }
        }
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
    }

    /**
     * Binds AudioService, registers the three receivers and refreshes the seek bar. bindRequested
     * stops a second bind while the first is still connecting; onStop resets both flags.
     */
    @Override
    protected void onStart() {
        
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    START_AUDIO_ACTION,
                    null,
                    this,
                    AudioService.class
                    );
            
            startIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
            // BIND_AUTO_CREATE creates the service when it is not running; the player type extra
            // is 0, as in the play intents.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283110.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        bindSeekBar();
    }

    /**
     * serviceBound holds from onServiceConnected until unbind or disconnect; bindRequested from
     * the bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * A service already holding a non-empty list that matches this playlist keeps it, and the
     * activity adopts that instance so both share one current index; a service with no list or an
     * empty one is given this playlist. A non-empty list that does not match is left alone; in the
     * first two cases autoplay is switched off.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            
            bindSeekBar();
            
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                        
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                
                // A refresh waiting for the connection now starts track 0.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    
    /**
     * Each run flips the current-time label between visible and invisible; BlinkController decides
     * when runs happen.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    
                    if (currentTimeText != null) {
                        if (blinkVisible) {
                            currentTimeText.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeText.setVisibility(View.INVISIBLE);
                        }
                        
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Acts only once the time label has been looked up, and leaves it visible.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Puts share on the bar when enabled and keeps the refresh item only when needRefreshAction is
     * set, applying any spinner requested earlier; the menu is then passed to the superclass with
     * its inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and playback state first, then rebuilds the list through
            // the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // With a prepared service, the share text is its now-playing text plus the uri of a
            // remote current item; otherwise the playlist's current item goes through
            // buildNowPlayingText. If both give nothing, the station name fills the listening_to
            // format.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The no-track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                String text = (shareText.length() == 0
                        ? getString(R.string.listening_to, DisplayNames.getName(this, stationId))
                        : shareText);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items return false, so the superclass handler also runs for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row index and the group picks the action: 1 to 3 start the ringtone chain
     * at the write-settings or storage step, 4 shares the row, 6 opens track info, 11 and 12
     * download with the AUTOPLAY extra true or false, 13 cancels a download, 14 and 15 play, 16 to
     * 18 pause, stop or rewind the current track, and 19 deletes the cached file. Known groups
     * return true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        int index = item.getItemId();
        
        if (index != -1) {
            int group = item.getGroupId();

            switch (group) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSave(Audio283110.SAVE_RINGTONE_REQUEST, index);
                        } else {
                            requestSettingsPermission(Audio283110.SAVE_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                    
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSave(Audio283110.SAVE_NOTIFICATION_SOUND_REQUEST, index);
                        } else {
                            requestSettingsPermission(Audio283110.SAVE_NOTIFICATION_SOUND_REQUEST, index);
                        }
                    }
                    break;
                    
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSave(Audio283110.SAVE_ALARM_SOUND_REQUEST, index);
                        } else {
                            requestSettingsPermission(Audio283110.SAVE_ALARM_SOUND_REQUEST, index);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        
                        if (playlist != null) {
                            // A null item shows the error toast instead of sharing.
                            AudioItem sharedTrack = playlist.getItem(index);

                            if (sharedTrack != null) {
                                String prepositionText = buildNowPlayingText(sharedTrack);

                                if (prepositionText.length() == 0) {
                                    prepositionText = getString(R.string.listening_to, DisplayNames.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, prepositionText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                        ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                                    ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Dialog 3's onPrepareDialog reads this item and starts the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Without a bound cache service the same request goes to
                            // AudioCacheService as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                        );

                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);

                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                    
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                        );

                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                    
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                    
                case 14:

                    playTrackAt(index);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                case 15:

                    playTrackAt(index);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                case 16:

                    if (audioService != null && playlist != null) {
                        // Only the row that is current in a list the service is playing is paused;
                        // other rows are ignored.
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                    
                case 17:

                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        boolean shouldUpdateUi;

                        // The current track is sought to 0 in the service; whenever a cache
                        // service is bound the row's stored progress is reset to 0, and the rows
                        // redraw when anything changed.
                        if (isCurrentTrack) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            shouldUpdateUi = true;

                        } else if (cacheService != null) {

                            cacheService.setItemProgress(playlist.getUri(index), 0);

                            shouldUpdateUi = true;
                        } else {
                            shouldUpdateUi = false;
                        }

                        if (shouldUpdateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                        );
                                
                                cacheIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }
    
    /**
     * Looks the label up on first use and skips the update when the layout has none.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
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
     * Each run copies the service position to the seek bar and label, then reposts itself after
     * 1000 ms while the service is playing, so the loop ends by itself once playback stops; a
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Zeroes the bar and the current time; the total time is left as it was.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }
    
    /**
     * Looks the seek bar up on each call, since onStop drops it. The bar is enabled only while the
     * service plays this list; once prepared, its maximum is the duration, position and time
     * labels are filled, a -1 position or duration shows "0:00", and the updater starts if
     * playing. Only user drags seek the service.
     */
    private void bindSeekBar() {
        
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrackAt and onStop null trackTitleText, so the next bind fetches the
                    // title from the service again.
                    if (trackTitleText == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Changes made through setProgress have fromUser false and are not
                                // sent back to the service.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar arg0) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar arg0) {
                            }
                        }
                );
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * statusText mirrors the title for the saved state and for the no-track comparisons in
     * AudioServiceReceiver.
     */
    private void setTrackTitleText(String text) {
        
        statusText = text;
        
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }
        
    /**
     * Saving here records the list position and playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    /**
     * retainingInstance is true from a retained configuration change until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The scroll offset is read from the live view only
     * while the info dialog is shown; otherwise no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters each receiver and nulls its field so onStart registers it
     * again, and forgets the title and seek bar views so they are looked up afresh.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio283110_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a running info lookup and drops the service reference, so later null checks find no
     * service.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        
        audioService = null;

        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Marks the row current in the activity list first, so the adapter can highlight it; then,
     * when the adapter has that item and a service is bound, hands the service this list with
     * autoplay off and asks it to play the index. If the connection was lost, the same intent
     * binds again; otherwise the seek bar is refreshed.
     */
    private void playTrackAt(int index) {
        
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent startIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            
            startIntent.putExtra(Audio283110.TRACK_INDEX_EXTRA, index);
            
            startService(startIntent);
            
            // Cleared so bindSeekBar fetches the new now-playing title.
            trackTitleText = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service is playing this list; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        
        boolean isPlayingCurrentPlaylist = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With metadata, the title is the item title, a blank line and the song title, so "Station"
     * and "Tune" give "Station", two line separators, "Tune"; without a song title it is the item
     * title alone. The status block lists online state, listener counts and bitrate on separate
     * lines. When metadata is null or the same object as StreamMetadata.empty(), only the title is
     * set and the block is empty; artist, album and year are always cleared and the description
     * comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            
            StringBuilder buffer = new StringBuilder();

            if (metadata.online == 0) {
                buffer.append(getString(R.string.metadata_status_offline));
            } else {
                buffer.append(getString(R.string.metadata_status_online));
            }

            buffer.append(newline).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            buffer.append(newline).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            buffer.append(newline).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            buffer.append(newline).append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = buffer.toString();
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
     * The dialog work is posted to the main thread, so a lookup callback may call this from
     * elsewhere. The task and pending item are cleared at once, so a cancel or recreation after
     * this point starts no second lookup.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The spinner is removed before the info dialog opens, scrolled to the
                            // top.
                            removeDialog(3);
                            setTrackInfo(item, metadata);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Readies the track info dialog for a finished lookup: the fetch is marked finished, so a
     * cancel or a recreation starts no other, and the dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * One listener serves both buttons and tells them apart by which; dismissing with back goes to
     * the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
            ) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
}
