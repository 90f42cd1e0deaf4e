/*
 * Shows a list of audio tracks and controls playback by binding to AudioService and sending it
 * action intents. Broadcast receivers carry the service's state, position, now-playing text and
 * errors back into the seek bar, the play/pause buttons and the title view. The playlist is built
 * straight from resource arrays, or, when it can be expanded, Audio283108_PlaylistManager loads,
 * expands and saves it and hands the result back through getCurrentPlaylist and a broadcast.
 * Shuffle and repeat modes live in shared preferences and are copied to both the activity's
 * playlist and the service's playlist. Each track has a context menu that opens a track-info
 * dialog filled by background tasks, shares the track, or sets it as a ringtone, notification or
 * alarm sound once the write-settings and storage permissions are granted. onStart binds the
 * service and registers the receivers, and onStop undoes both, so these two methods must stay
 * paired.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennonex.asodfiaweradfzsdfs.AudioService.PlaybackState;
import com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState;
import com.rennonex.asodfiaweradfzsdfs.Playlist.AdvanceReason;
import com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistExpander;
import com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistSource;
import com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode;
import com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio283108 extends AndromoActivity implements
  OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Request codes for the three sound kinds. ensureStoragePermission and
   * onRequestPermissionsResult both switch on these values to choose the RingtoneManager type
   * passed to setTrackAsSound.
   */
  private final static int RINGTONE_PERMISSION_CODE = 1;
  private final static int NOTIFICATION_SOUND_PERMISSION_CODE = 2;
  private final static int ALARM_SOUND_PERMISSION_CODE = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult. It is 50,
   * outside the 1..3 range of the permission codes, so the two kinds of callback cannot be
   * confused.
   */
  private final static int WRITE_SETTINGS_PERMISSION_CODE = 50;
  /**
   * Dialog ids for showDialog and onCreateDialog. DIALOG_TRACK_INFO shows the gathered fields, and
   * DIALOG_TRACK_INFO_WAIT is the progress dialog whose preparation starts the lookup.
   */
  final static int DIALOG_TRACK_INFO = 2;
  final static int DIALOG_TRACK_INFO_WAIT = 3;

  /**
   * Preferences file for the shuffle and repeat modes, read by getShuffleMode and getRepeatMode
   * and written by their setters. The list scroll position is kept in getPreferences instead,
   * under ML_DATA_FIRST_TRACK_INDEX_TAG.
   */
  private final static String PREFS_NAME = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";

  private static boolean firstRun = true;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the "material"
   * key.
   */
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

  /**
   * -1 means not yet resolved. onCreate fills it from DisplayNames.getDefaultId, and both share
   * actions use that station's display name when no track text can be built.
   */
  int defaultStationId = -1;

  /**
   * State of the sound-setting flow: the request code and row index saved while a permission
   * prompt or the settings screen is open, so the callback can finish the job. -1 in either field
   * means nothing is pending, and every end of the flow, whether it succeeds, fails or is
   * cancelled, resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Last text written to the title view. It is saved in the instance state and compared with the
   * no_track string before the status is blanked.
   */
  private String statusText;
  /**
   * The activity's own playlist. onServiceConnected may replace it with the service's matching
   * instance, and the playlist manager receiver replaces it with a loaded or expanded list.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheSession cacheListener;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Reused by showToast, so quick mode changes replace the text of one toast instead of queueing
   * several.
   */
  private Toast toast = null;

  /**
   * Control tints. applyColorTheme recomputes both from the toolbar theme or swatch, and the
   * indicator updaters use activeTint for an enabled mode and inactiveTint otherwise.
   */
  private int activeTint = 0xdfffffff;
  private int inactiveTint = 0xdfffffff;
  /**
   * serviceBound becomes true when the connection arrives. serviceBinding marks a bind that has
   * been requested but has not yet connected, so onStart does not bind twice. onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Switches for the per-track context-menu entries and the toolbar share action.
   * onCreateItemContextMenu checks them when building the menu, and onContextItemSelected checks
   * them again before acting.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean allowShareMenu = true;
  /**
   * Set from a non-white toolbar swatch and painted behind the music controls.
   */
  private int toolbarColor;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio283108_activity_title);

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
  protected boolean isDetailActivity() {
    return false;
  } // Top-level activity

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = this.getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  /**
   * Phase of the paused-state blink. The blinker runnable shows the current-time view when this is
   * true, hides it when it is false, then flips it.
   */
  private boolean blinkOn = false;
  /**
   * Main-thread handler used to post dialog work out of lookup callbacks and out of
   * onPrepareDialog.
   */
  private final Handler handler = new Handler();

  @Override
  protected void onUserLeaveHint() {

  }

  private static String getEventName() {
    // Always yields "audio_event"; the analytics call sites compute it together with the activity
    // title.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Receives AudioService once bindService connects. It refreshes the seek bar, restarts the blink
   * if the service is paused, then reconciles playlists. An empty service playlist is given the
   * activity's list without autoplay. A matching one replaces the activity's list, so both sides
   * share one instance and the adapter shows the service's current item. A non-empty service
   * playlist that doesn't match is left untouched.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder exposes the service through serviceReference, and the result of get() is used
      // without a null check.
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      // A service that is already paused starts the time-view blink, so the paused state shows as
      // soon as the screen binds.
      if (audioService.getState() == PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist audioServicePlaylist = audioService.getPlaylist();
          if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
            // The playlist isn't set in the audio player yet.
            audioService.setPlaylist(playlist);
            // startIndex 0 with autoplay off lets the service hold the playlist without starting
            // it; the play button later sends the real index.
            audioService.startIndex = 0;
            // Prepared to play, but not playing automatically.
            audioService.setAutoPlay(false);
          } else if (playlist.matches(audioServicePlaylist)) {
            // Sync the activity's playlist with the audio player
            playlist = audioServicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        }
        // After playTrack(0) the flag is cleared, so the first track is started only once per
        // request.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // The indicators are redrawn from the stored modes because the service has only now become
      // reachable.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared here; audioService keeps its last reference until onDestroy nulls
      // it.
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service and switches it to CACHE_NAME, so the cached item records belong to
   * this playlist's cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      cacheService.switchCache(CACHE_NAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheListener = null;
    }
  };

  /**
   * Display rotation recorded in onCreate, or -1 when no display was returned.
   */
  private int lastRotation = -1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
    Intent data) {
    // After the write-settings screen, a granted permission resumes a pending sound request at the
    // storage-permission step. A refusal drops the pending pair. Any other request code only
    // reaches the superclass.
    switch (requestCode) {
      case WRITE_SETTINGS_PERMISSION_CODE:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      default:
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Builds each of the two track-info dialogs. Their contents are filled in onPrepareDialog,
    // which Android calls before every showing.
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach its fields and its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder =
          new AlertDialog.Builder(this).setCancelable(true);
        dialog = builder
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear showingTrackInfo, so a later rotation does not reopen the
              // dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case DIALOG_TRACK_INFO_WAIT:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the wait dialog stops the running lookup and clears its item, so the saved
        // state no longer asks for a lookup. removeDialog discards the dialog, and the next
        // showDialog rebuilds it and runs onPrepareDialog again.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_TRACK_INFO_WAIT);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Routes the control-bar buttons. Play, pause and stop reach the service only as intents.
   * Previous and next go to the service while it plays this playlist; otherwise they move only the
   * activity's own cursor and redraw the list. Shuffle toggles between two modes, and repeat
   * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // The service is given this playlist before the play intent, so play always targets this
          // activity's list. The index extra is the playlist's current index, or 0 when there is
          // no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
          startService(intent);
          String eventName = getEventName();
          String category = getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // isPlaylistPlaying is true only with a non-null audioService, so reading its previous
        // action is safe from null here.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
              this,
              R.string.error_no_playlist,
              android.widget.Toast.LENGTH_LONG)
            .show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
              this,
              R.string.error_no_playlist,
              android.widget.Toast.LENGTH_LONG)
            .show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Each press flips the mode; setShuffleMode also stores the new mode and toasts it.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // For example, from OFF one press gives ONE_TRACK, a second press ALL_TRACKS, and a third
        // press OFF again, each with its own toast.
        RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
        }
      }

    }
  }

  /**
   * Inflates the controls, wires the buttons and restores the track-info and refresh state from
   * the bundle. It then either asks the playlist manager to load the list asynchronously or builds
   * the list synchronously from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio283108_activity_title);

    // With NO_ID the inflated root keeps the id given in its own layout. If inflation yields no
    // view, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility
    // later; the other buttons only need this activity as their listener.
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

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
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

    // The recycler view must exist in audio_main, because it is used below without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultStationId == -1) {
      defaultStationId = DisplayNames.getDefaultId(this);
    }

    // True when a dialog was showing or a lookup was under way before the restart. It changes the
    // maximum age passed to loadPlaylist below.
    boolean recreatingTrackInfo = false;
    if (savedInstanceState != null) {
      // Each restored value matches a key written in onSaveInstanceState; missing booleans come
      // back false and missing strings null.
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
      recreatingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_TAG);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (trackInfoItem != null) {
        recreatingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_TAG);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
    }
    // refreshPending always starts false, whatever the bundle held.
    refreshPending = false;

    // When no load is in progress, this instance decides how to get the playlist. When one is
    // running, it starts nothing and waits for the manager's broadcast.
    if (!Audio283108_PlaylistManager.isLoading(this)) {
      // Determine whether the playlist can be expanded or not.
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio283108_track_types, R.array.Audio283108_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The age is 0 when track info is being restored; otherwise it is 24 * 60 * 60 * 1000 =
        // 86,400,000 ms, one day. It travels to the manager as MAX_AGE_MILLISECS.
        long maxDate = (showingTrackInfo || recreatingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
        loadPlaylist(maxDate);
      } else {
        // A non-expandable playlist is built directly from the four parallel resource arrays with
        // the stored modes and shown at once; no broadcast is involved.
        Playlist.PlaylistExpander builder =
          new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio283108/playlist_768836_703316_283108";
        builder = builder.fromResources(this,
          R.array.Audio283108_track_files,
          R.array.Audio283108_track_titles,
          R.array.Audio283108_track_descriptions,
          R.array.Audio283108_track_types);
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        playlist = builder.build();
        updateAdapter();
      }
    } else {
      // Only a fresh start recomputes these flags. After a restart the bundle values restored
      // above are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio283108_track_types, R.array.Audio283108_track_files);
        needRefreshAction = playlistExpandable;
      }
      // While an expand is running the refresh action shows progress. If the menu isn't built yet,
      // this only sets startProgressWhenReady.
      if (Audio283108_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adParent);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // The controls are first tinted as if the text colour were white; onToolbarSwatchReady tints
    // them again once a swatch arrives.
    applyColorTheme(Color.WHITE);
  }

  /**
   * A white background leaves the controls bar as it is, but the text colour always reaches
   * applyColorTheme, which treats white as "use the toolbar theme".
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != Color.WHITE) {
      toolbarColor = backgroundColor;
      LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
      if (v != null) {
        v.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(textColor);
  }

  /**
   * Inflates the list menu, keeps or removes the share item, and keeps the refresh item only when
   * needRefreshAction is set. refreshMenuItem is stored so showRefreshAction can swap in a
   * progress view. A progress request made before the menu existed is replayed here through
   * startProgressWhenReady.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (allowShareMenu) {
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
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The three-argument superclass overload receives the inflater and the menu.
    boolean result = super
      .onCreateOptionsMenu(inflater, menu, false);
    return result;
  }

  /**
   * Cancels any running lookup, drops the service reference and stops the blink. The service was
   * already unbound in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    if (blinker != null) {
      blinker.stop();
    }
  }

  /**
   * Repeat items count as handled only when there is a playlist. Shuffle items leave result false,
   * so the superclass also sees them. Refresh saves the scroll position and starts an expand.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    int id = item.getItemId();
    if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        result = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        result = true;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        result = true;
      }
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.refresh) {
      savePosition();
      expandPlaylist();
      String eventName = getEventName();
      String category = getActivityTitleForAnalytics();
      result = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      result = true;
    } else if (id == R.id.goto_current_track) {
      Toast.makeText(
          this,
          R.string.no_current_track,
          android.widget.Toast.LENGTH_LONG)
        .show();
      result = true;
    } else if (id == R.id.share) {
      // The share text prefers what the service is playing: its now-playing text, unless that is
      // the no_track placeholder, followed by the item's URI for remote items. Without a prepared
      // service it formats the playlist's current item. As a last resort it names the default
      // station.
      String trackInfo = "";
      if (audioService != null && audioService.isPrepared()) {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0
          && !trackTitle.equals(getString(R.string.no_track))) {
          trackInfo = getString(R.string.listening_to, trackTitle);
        }
        AudioItem item2 = audioService.getCurrentItem();
        if (item2 != null && item2.isRemote()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }
          trackInfo += item2.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        trackInfo = formatTrackTitle(playlist.getCurrentItem());
      }
      if (trackInfo.length() == 0) {
        trackInfo = getString(R.string.listening_to, DisplayNames.getName(this, defaultStationId));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
      startActivity(shareIntent);
      result = true;
    }

    // Only items not yet handled reach the superclass, because || stops at the first true.
    result = result || super.onOptionsItemSelected(item);

    return result;
  }

  /**
   * Saves the list scroll position and current track. retainingInstance is reset here and set
   * again by onRetainCustomNonConfigurationInstance during a configuration change.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  /**
   * True when the track types let the playlist manager expand the list. It selects the load, save
   * and refresh paths, and it is kept across restarts.
   */
  private boolean playlistExpandable;
  private boolean refreshPending;
  private boolean retainingInstance;

  /**
   * True only when the service is bound and its playlist matches this one. Most UI updates and
   * service commands check it, so playback started from another list is left alone.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * True when a live item's URI differs from lastBadHtml. A null URI never counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Needs a bound cache service and a non-empty URL; it then checks that the file at the cache
   * path for that URL exists on disk.
   */
  private boolean cacheFileExists(String url) {
    return cacheService != null && url != null && url.length() > 0
      && new File(cacheService.getItemPath(url)).exists();
  }

  /**
   * For the info dialog, each optional field has a heading, a rule and a text view that are shown
   * together when the value is non-empty and hidden together otherwise. The title always shows,
   * falling back to track_has_no_title. For the wait dialog, preparing it starts the lookup that
   * fits the item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;

          // Title
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          // Artist
          View header = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Album
          header = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Year
          header = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Shoutcast
          header = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // Description
          header = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (header != null) {
              header.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after layout. It restores the offset saved by
              // onSaveInstanceState, which showTrackInfo resets to 0 for a new track.
              final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (header != null) {
              header.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_TRACK_INFO_WAIT:
        // trackInfoItem is set by the context menu, or restored from the bundle, before showDialog
        // is called.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          // A live stream's metadata is fetched from its URI unless that URI equals lastBadHtml.
          // In that case the dialog opens at once with empty metadata.
          if (item.type.isLive()) {
            boolean trackerGood = isNewHtml(item.uri);
            if (trackerGood) {
              trackInfoItem = item;
              MetadataFetchTask.Listener listener = new Audio283108MetadataListener(this, item);
              MetadataFetchTask task = new MetadataFetchTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            trackInfoItem = item;
            TrackInfoListener listener = new Audio283108TrackInfoListener(this, item);
            // Asset files are opened through AssetManager, prefixed with the playlist folder when
            // one is set. For example, folder "music" and file "a.mp3" give "music/a.mp3". Other
            // non-live items are read remotely by URI.
            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
              trackInfoTask = task;
              try {
                AssetFileDescriptor fd;
                AssetManager am;
                String trackFile = item.uri;
                String path = playlist != null ? playlist.folder : null;
                if (path != null && !"".equals(path)) {
                  trackFile = path + "/" + trackFile;
                }
                am = getAssets();
                fd = am.openFd(trackFile);
                task.execute(fd);
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Audio283108BasicTrackInfoRunnable(this, item));
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // With nothing to fetch, the wait dialog is removed and a toast says so by a posted
          // runnable, after this prepare call has returned.
          if (handler != null) {
            handler.post(new Audio283108TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * Each time the menu opens, checks the submenu entries that match the stored shuffle and repeat
   * modes. A missing submenu or item is skipped.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        item =
          submenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        RepeatMode mode = getRepeatMode();
        int resourceId = R.id.repeat_mode_off;

        switch (mode) {
          case OFF:
            resourceId = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            resourceId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            resourceId = R.id.repeat_mode_single;
            break;
        }

        item = submenu.findItem(resourceId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes the sound request once storage permission is granted, using the pendingTrackIndex
   * saved by ensureStoragePermission. A denial or an empty result does nothing, and the pending
   * pair is cleared afterwards in every case, unrelated codes included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_PERMISSION_CODE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_SOUND_PERMISSION_CODE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_SOUND_PERMISSION_CODE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist, returning to the activity calls AdManager.refresh and asks for the
   * list again according to the manager's status. An expanded list is expanded again, and a saved
   * one is reloaded with a one-day maximum age; any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio283108_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }

    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that an instance is being retained across a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the pending lookup item, the dialog's visibility and field values, its scroll offset
   * and the refresh flags, under the keys onCreate reads back. The scroll is read only while the
   * dialog is showing; otherwise the key is absent and onCreate defaults it to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    AudioItem item = trackInfoItem;
    if (item != null) {
      outState.putParcelable(GETTING_TRACK_INFO, item);
    }
    outState.putString(LAST_BAD_HTML_TAG, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_READY_TAG, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);
    outState.putString(STATUS_TEXT_TAG, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type preference is re-read on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds at most once. BIND_AUTO_CREATE creates the service if needed, and the result arrives
    // in playerConnection.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, so a repeated onStart without
    // onStop does not register it twice; onStop nulls the fields again.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter(
        "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneReceiverFilter = new IntentFilter(
        "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
      ringtoneReceiverFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
      ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter(
        "com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistManagerFilter);
      }
    }
    // With no service bound yet this only disables the seek bar; onServiceConnected calls it again
    // once the service arrives.
    updateSeekBar();
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
   * cache syncing, unbinds, and unregisters each receiver, nulling its field so the next onStart
   * creates it again. The cached title and seek bar views are dropped so later code looks them up
   * afresh.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio283108_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private SeekBar seekBar;

  private AudioService audioService;
  private boolean cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private final static String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
  private final static String PLAYLIST_IS_EXPANDABLE_TAG = "PlaylistIsExpandable";

  private AudioCacheService cacheService;
  private boolean startProgressWhenReady;
  private CacheSyncTask cacheTask;
  private final static String STATUS_TEXT_TAG = "StatusText";
  private final static String START_PROGRESS_WHEN_READY_TAG = "StartProgressWhenActionReady";

  /**
   * Brings the cache service's per-item records in line with the playlist, off the main thread.
   * Downloads no longer kept on disk are marked not downloaded, queued items are downloaded when
   * auto-download is on, and the playing, streaming and paused marks follow the service. It
   * returns whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    Audio283108 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so this unboxing never meets null.
      boolean listChanged = (Boolean) result;
      // The list is redrawn only when a record changed and the task wasn't cancelled.
      if (!isCancelled()) {
        if (listChanged && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] arguments) {
      boolean listChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // keepPlayed decides whether a downloaded flag may stay: only when caching is on and the
        // file is still on disk.
        boolean keepPlayed = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          // current is the service's item only when this playlist is playing; otherwise
          // AudioItem.empty() is used for the isCurrent test.
          AudioItem current = (playlistPlaying)
            ? activity.audioService.getCurrentItem()
            : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            // The per-item check lets onStop's cancel(true) end the loop early.
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.matches(current);
              if (activity.cacheService.containsItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);

                // For example, with caching off a downloaded item is always reset, and with
                // caching on it is reset only when its file is gone.
                if (cacheItem.downloaded && !(keepPlayed && activity.cacheFileExists(url))) {
                  activity.cacheService.setItemDownloaded(url, false);
                  listChanged = true;
                }

                CacheState status = cacheItem.state;
                if (downloadQueued && status == CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                  if (!playlistPlaying || !isCurrent) {
                    listChanged = true;
                    activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                  }
                }
              }

              // The current item then gets STREAMING or PLAYING while the service plays, and
              // PAUSED when it is paused. A stopped service leaves the mark as it is.
              if (playlistPlaying) {
                if (isCurrent) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      listChanged = true;
                      activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                    } else {
                      listChanged = true;
                      activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                    }
                  } else if (activity.audioService.isPaused()) {
                    listChanged = true;
                    activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                  }
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are checked.
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.containsItem(url)
                && activity.cacheService.getItem(url).downloaded
                && !(keepPlayed && activity.cacheFileExists(url))) {
                activity.cacheService.setItemDownloaded(url, false);
                listChanged = true;
              }
            }
          }
        }
      }
      return new Boolean(listChanged);
    }
  }

  /**
   * Each time the BlinkController fires, this toggles the current-time view, so the time flashes
   * while playback is paused.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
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

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stopping also forces the view visible, so the blink can't leave it hidden. Without the view
   * the blink keeps running.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Zeroes the bar and shows 0:00, finding the bar again if onStop dropped it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Moves the playlist cursor, gives the service the playlist and sends a play intent carrying the
   * index. The adapter lookup only confirms the row exists; with no such item, or no service,
   * nothing is sent. titleView is nulled so the next updateSeekBar refreshes the status text from
   * the service.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
        startService(intent);
        titleView = null;
        // When not bound, the same play intent is used to bind, and onServiceConnected then
        // refreshes the seek bar.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  // Adopts the service's playlist position for a freshly loaded playlist and hands it to the service.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // A service playlist that isEqualTo the activity's current list needs no index copied. One
        // that doesn't match the new list ends the method early, and the service keeps its own
        // list.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is trusted only if the new playlist's item there is the item the
          // service reports as current. If not, the item is looked up in the new playlist, first by
          // identity and then by URL. A -1 result leaves the selection unchanged because
          // isValidIndex rejects it.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !newPlaylist.isValidIndex(index) || !newPlaylist.getItem(index).matches(audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state whenever the service had a playlist.
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no playlist, so the new list is handed over in every
      // case except the early return above.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Called from the lookup listeners with the result. It drops the finished task, then, on the
   * main thread, swaps the wait dialog for the info dialog. Without metadata the title is the
   * item's own; with it, the stream's song title is appended and the status text lists online
   * state, listeners, peak, maximum and bitrate, one per line. Artist, album and year are cleared.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_WAIT);
          String LS = System.getProperty("line.separator");
          // The empty case is found by reference comparison against StreamMetadata.empty(), or by
          // a null argument.
          if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (metadata.getSongTitle().length() > 0) {
              // For item title "Station" and song "Tune", the title becomes "Station", two line
              // separators, then "Tune".
              trackInfoTitle = item.title + LS + LS + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = ((metadata.online != 0) ? Audio283108.this.getString(R.string.metadata_status_online) : Audio283108.this.getString(R.string.metadata_status_offline)) + LS
              + Audio283108.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LS
              + Audio283108.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LS
              + Audio283108.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + LS
              + Audio283108.this.getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Readies the info dialog for a lookup's result, as showTrackInfo does: the finished fetch and
   * its item are dropped, so onSaveInstanceState no longer records a fetch in progress, and the
   * dialog opens scrolled to the top.
   */
  void prepareTrackInfoDialog() {
    trackInfoTask = null;
    trackInfoItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * SHUFFLE tints the button with activeTint. SEQUENTIAL and any other value reset the icon
   * drawable and tint it with inactiveTint.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton modeImage = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (modeImage != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          modeImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          modeImage
            .setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          modeImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and the service's, stores it, updates the
   * indicator and toasts. The service list is shuffled only when its order differs from the
   * freshly shuffled activity list, or when there is no activity list, so two lists already in the
   * same order end up shuffled once.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE &&
        ((playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
        audioServicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      Editor prefsEditor = sharedPrefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PLAYLIST_MODE_TAG, shuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after sees the new value.
        prefsEditor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with
   * activeTint. OFF, or any other value, shows the plain repeat icon with inactiveTint.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView modeImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (modeImage != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          modeImage.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
          modeImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          modeImage.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          modeImage.setColorFilter(ThemeUtils.resolveColor(this,
            R.attr.colorPrimary));
          modeImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          modeImage.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          modeImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service first, then on the activity's playlist, stores it under
   * REPEAT_MODE_TAG and redraws the indicator. A null or empty toastText, as the options menu
   * passes, shows nothing.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      Editor prefsEditor = sharedPrefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(REPEAT_MODE_TAG, repeatMode.name());
        prefsEditor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * A null or empty text shows nothing. The one toast is created lazily and its text replaced on
   * each call.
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
   * Maps the three RingtoneManager types to their label strings. Any other value throws
   * IllegalArgumentException, so callers must pass one of those three.
   */
  private String getRingtoneLabel(int ringtoneType) {
    String ringtoneLabel = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneLabel = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneLabel = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneLabel = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return ringtoneLabel;
  }

  /**
   * Before Android M there is no runtime grant to check, so the result is true. From M on it asks
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        return false;
      } else {
        return true;
      }
    } else {
      return true;
    }
  }

  /**
   * A missing telephony service counts as cellular. Only a phone type of NONE returns false, which
   * hides the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasCellular() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Records the pending request, then either runs setTrackAsSound at once when storage write is
   * already granted, or asks for it. When the platform says a rationale is due, a confirm dialog
   * explains first, and only OK sends the request; any other answer or a cancel clears the pending
   * pair. The grant result lands in onRequestPermissionsResult.
   */
  private void ensureStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation first, then request the permission if the user agrees.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio283108.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });

      } else {

        // No explanation needed, we can request the permission.

        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    } else {
      // Already granted: the request code picks the sound type. Codes outside 1..3 do nothing, but
      // the pending pair is still cleared.
      switch (requestCode) {
        case RINGTONE_PERMISSION_CODE:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND_PERMISSION_CODE:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND_PERMISSION_CODE:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Explains the need, then on OK opens the system write-settings screen for this package with
   * WRITE_SETTINGS_PERMISSION_CODE, and onActivityResult resumes at the storage step. OK returns
   * without clearing the pending pair, which must survive until that result; every other answer
   * clears it.
   */
  private void ensureWriteSettingsPermission(int requestCode, int trackIndex) {

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(
                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
              startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
              return;
            case DialogInterface.BUTTON_NEUTRAL:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument. Back or an
   * outside touch goes to the cancel listener.
   */
  private void showConfirmDialog(String message,
    DialogInterface.OnClickListener onClickListener,
    DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog alertDialog = new AlertDialog.Builder(
      this).setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create();
    alertDialog.show();
  }

  /**
   * Checks, in order: external storage mounted, a playlist, a valid index, a non-live item, and
   * for ringtones a cellular radio. The first failure is toasted and ends the call. Otherwise it
   * starts SetRingtoneService with the item, the playlist folder and the type, and the outcome
   * comes back as a SetRingtoneService broadcast.
   */
  private void setTrackAsSound(int itemIndex, int ringtoneType) {

    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {

      if (playlist != null) {

        AudioItem audioItem =
          (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
        if (audioItem != null) {
          boolean allowSetRingtone = true;
          if (audioItem.type.isLive()) {
            allowSetRingtone = false;
            Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
              android.widget.Toast.LENGTH_LONG)
              .show();
          }
          if (allowSetRingtone && !hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            allowSetRingtone = false;
            Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              android.widget.Toast.LENGTH_LONG)
              .show();
          }
          if (allowSetRingtone) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM",
              audioItem);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
              ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            android.widget.Toast.LENGTH_LONG)
            .show();
        }
      } else {
        Toast.makeText(this,
          R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG)
          .show();
      }
    } else {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
        android.widget.Toast.LENGTH_LONG)
        .show();
    }
  }

  /**
   * An item without a title yields its URL alone, with no details and no second URL. For example,
   * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed by the URL
   * when isRemote() is true. The result is always wrapped in the listening_to string.
   */
  private String formatTrackTitle(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      } else {
        result = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean canShowArtist = (artist != null && artist.length() > 0);
        boolean canShowAlbum = (album != null && album.length() > 0);
        boolean canShowYear = (year != null && year.length() > 0);
        // The parenthesis opens only when at least one detail is present, so a bare title stays as
        // it is; details are joined with ", " in artist, album, year order.
        if (canShowArtist || canShowAlbum || canShowYear) {
          result = title + " (";
          if (canShowArtist) {
            result += artist;
            if (canShowAlbum) {
              result += ", " + album;
            }
            if (canShowYear) {
              result += ", " + year;
            }
          } else if (canShowAlbum) {
            result += album;
            if (canShowYear) {
              result += ", " + year;
            }
          } else {
            if (canShowYear) {
              result += year;
            }
          }
          result += ")";
        }
        // Remote items always get their URI appended after a space.
        if (item.isRemote()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      }
    }
    result = getString(R.string.listening_to, result);
    return result;
  }

  /**
   * Stores the text for saving and shows it, looking up the title view again after onStop or
   * playTrack cleared it.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(statusText);
    }
  }

  /**
   * Asks the playlist manager service to expand the list. A bare source playlist carrying the id,
   * modes and class name is placed in the manager as its current playlist, and the intent names
   * the four resource arrays and the JSON file to save to afterwards. The result arrives as
   * PLAYLIST_EXPANDED or ERROR, and the refresh action spins in the meantime.
   */
  private void expandPlaylist() {

    Intent intent = new Intent(
      "com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.action.EXPAND", null,
      getApplicationContext(),
      Audio283108_PlaylistManager.class);

    PlaylistExpander builder = new PlaylistExpander(this);
    builder.playlistId = "Audio283108/playlist_768836_703316_283108";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = this.getClass().getName();
    Playlist srcPlaylist = builder.build();
    // Set before startService, so the manager already holds the source list when it handles the
    // intent.
    Audio283108_PlaylistManager.setCurrentPlaylist(srcPlaylist);

    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio283108_track_files);
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio283108_track_titles);
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio283108_track_descriptions);
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio283108_track_types);
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
      "Audio283108_playlist.json");
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Creates the adapter on first use, with this activity as the item-click and context-menu
   * listener, or swaps the playlist into the existing adapter. It then scrolls to the saved top
   * row. When refreshPending is set, it starts the first track if the service is stopped, or
   * paused on another playlist.
   */
  void updateAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio283108);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
        int topVisibleIndex = sharedPrefs.getInt(ML_DATA_FIRST_TRACK_INDEX_TAG,
          0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(topVisibleIndex);
        }
      }
      if (refreshPending && playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        boolean servicePlaylistSame = playlist.matches(audioServicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused()
          && !servicePlaylistSame)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Places the current playlist in the manager and asks it to write Audio283108_playlist.json, the
   * same file loadPlaylist and expandPlaylist use.
   */
  private void savePlaylist() {

    Intent intent = new Intent(
      "com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.action.SAVE", null,
      this,
      Audio283108_PlaylistManager.class);
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
      "Audio283108_playlist.json");
    Audio283108_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The stored preference wins, with SEQUENTIAL when it is unset. A stored name that is not a
   * ShuffleMode constant makes valueOf throw IllegalArgumentException. The later fallbacks run
   * only when no preferences object is returned.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      shuffleMode = ShuffleMode.valueOf(sharedPrefs.getString(
        PLAYLIST_MODE_TAG, ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same lookup as getShuffleMode, with OFF as the default and REPEAT_MODE_TAG as the key.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      repeatMode = RepeatMode.valueOf(sharedPrefs.getString(
        REPEAT_MODE_TAG, RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private final static String ML_DATA_FIRST_TRACK_INDEX_TAG = "listIndex";

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * playback state and current index, in the activity's private preferences. updateAdapter reads
   * the row back to restore the scroll.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int scrollIndex = layoutManager
        .findFirstCompletelyVisibleItemPosition();
      if (scrollIndex == RecyclerView.NO_POSITION) {
        scrollIndex = 0;
      }
      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        if (prefsEditor != null) {
          prefsEditor
            .putInt(ML_DATA_FIRST_TRACK_INDEX_TAG,
              scrollIndex);
          if (playlist != null) {
            prefsEditor.putString("playerState",
              playlist.playbackState.name());
            prefsEditor.putInt("currentTrack",
              playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * Asks the manager to load the saved JSON no older than maxAgeMillis. The reply is
   * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, in which case the receiver expands the list instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
      "com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.action.LOAD", null, this,
      Audio283108_PlaylistManager.class);
    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
      "Audio283108_playlist.json");
    intent.putExtra(
      "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillis);
    startService(intent);
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service plays this playlist, so playback from another list still shows play.
   */
  private void updatePlayPauseButtons(boolean playing) {

    boolean isCurrentPlaylist = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isCurrentPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * White means the caller has no real text colour, so activeTint comes from the toolbar theme's
   * text colour; any other colour is used directly. inactiveTint is the theme's secondary colour
   * derived from activeTint, or equals activeTint when no toolbar theme is set. Playback buttons
   * and times take activeTint, and the mode indicators inactiveTint until their updaters run.
   */
  private void applyColorTheme(int textColor) {
    if (textColor == Color.WHITE) {
      int toolbarTheme = ThemeUtils
        .getAttrResourceId(
          this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      activeTint = textColor;
    }
    inactiveTint = activeTint;
    int toolbarTheme = ThemeUtils
      .getAttrResourceId(
        this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
    }
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }
  }

  /**
   * Swaps a progress view into the refresh item. Before the menu exists the request is remembered,
   * and onCreateOptionsMenu replays it.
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
   * Restores the normal refresh icon and cancels any remembered progress request.
   */
  void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  private MenuItem refreshMenuItem;
  private boolean needRefreshAction;

  /**
   * Looks up the seek bar again and enables it only while the service plays this playlist. For a
   * prepared track it sets the maximum to the duration, shows position and total, where -1 from
   * the service shows 0:00, and starts the one-second updater if playing. The seek listener and
   * button states are refreshed on each call.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlaylistPlaying()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // A null titleView, as left by playTrack or onStop, causes the status text to be
          // refreshed from the service.
          if (titleView == null) {
            setStatusText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int total = audioService.getDuration();
          if (total != -1) {
            setTotalTime(TimeFormatter.format(total));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // For example, at position 65,000 ms the bar shows 65,000 and the updater runs again
            // 1,000 ms later while playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            // Only user drags seek, and only while this playlist plays. The updaters' own
            // setProgress calls pass fromUser false, so they don't seek.
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar arg0) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar paramSeekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Moves the bar to the service's position every second and stops rescheduling itself once
   * playback stops. For a -1 position it still calls setProgress with that value but shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int curPos = audioService.getPosition();
          if (curPos != -1) {
            seekBar.setProgress(curPos);
            setCurrentTime(TimeFormatter.format(curPos));
          } else {
            seekBar.setProgress(curPos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Bundle keys. Each one is written in onSaveInstanceState and read in onCreate, so renaming one
   * loses that value across a restart.
   */
  private static final String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML_TAG = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

  /**
   * Track-info dialog state. showingTrackInfo tells onPrepareDialog to fill the view, and
   * trackInfoItem is the item being looked up, null when no lookup runs.
   */
  boolean showingTrackInfo;
  AudioItem trackInfoItem;
  int trackInfoScrollY;

  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * trackInfoTask is the running lookup, kept so that a cancel or onDestroy can stop it.
   * lastBadHtml is compared with a live item's URI by isNewHtml, and an equal URI skips the
   * metadata fetch.
   */
  TrackInfoTask trackInfoTask;
  volatile String lastBadHtml;

  private View trackInfoView;

  /**
   * A row tap plays that row; negative indexes are ignored.
   */
  @Override
  public void onItemClick(int index) {
    if (index >= 0) {
      playTrack(index);
      String eventName = getEventName();
      String category = getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry carries the row index as its item id and the action as its group id, and
   * onContextItemSelected reads both back. The ringtone entry appears only on devices with a
   * cellular radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(DIALOG_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (allowRingtone && hasCellular()) {
        menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotificationSound) {
        menu.add(NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarmSound) {
        menu.add(ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the row index.
   * Unknown groups go to the superclass, and an id of -1 marks a menu item that didn't come from a
   * list row.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    int index = item.getItemId();

    if (index != -1) {
      switch (item.getGroupId()) {
        case PAUSE_GROUP:
          if (audioService != null && playlist != null) {
            boolean playlistSame = playlist.matches(audioService.getPlaylist());
            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing.
            boolean indexPlayable = playlistSame && playlist.isCurrentIndex(index);
            if (playlistSame && indexPlayable) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case STOP_GROUP:
          if (audioService != null && playlist != null) {
            boolean playlistSame = playlist.matches(audioService.getPlaylist());
            boolean indexPlayable = playlistSame && playlist.isCurrentIndex(index);
            if (playlistSame && indexPlayable) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Restarts the row from 0. The row currently playing is also sought to 0 in the service,
        // and with the cache bound its saved progress is reset either way.
        case REFRESH_GROUP:
          if (audioService != null && playlist != null) {
            boolean playlistSame = playlist.matches(audioService.getPlaylist());
            boolean indexPlayable = playlistSame && playlist.isCurrentIndex(index);
            boolean update = false;
            if (playlistSame && indexPlayable) {
              update = true;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(index), 0);
              }
            } else if (cacheService != null) {
              update = true;
              cacheService.setItemProgress(playlist.getUri(index), 0);
            }
            if (update) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // A sound request goes through the write-settings grant first when it is missing, then
        // storage permission, then setTrackAsSound.
        case RINGTONE_GROUP:
          if (allowRingtone) {
            if (canWriteSettings()) {
              ensureStoragePermission(RINGTONE_PERMISSION_CODE, index);
            } else {
              ensureWriteSettingsPermission(RINGTONE_PERMISSION_CODE, index);
            }
          }
          break;
        case NOTIFICATION_SOUND_GROUP:
          if (allowNotificationSound) {
            if (canWriteSettings()) {
              ensureStoragePermission(NOTIFICATION_SOUND_PERMISSION_CODE, index);
            } else {
              ensureWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_CODE, index);
            }
          }
          break;
        case ALARM_SOUND_GROUP:
          if (allowAlarmSound) {
            if (canWriteSettings()) {
              ensureStoragePermission(ALARM_SOUND_PERMISSION_CODE, index);
            } else {
              ensureWriteSettingsPermission(ALARM_SOUND_PERMISSION_CODE, index);
            }
          }
          break;
        case SHARE_MENU_GROUP:
          if (allowShare) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String trackTitle = formatTrackTitle(audioItem);
                if (trackTitle.length() == 0) {
                  trackTitle = getString(R.string.listening_to, DisplayNames.getName(this, defaultStationId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
              } else {
                Toast.makeText(
                  this,
                  R.string.error_could_not_get_selected_item,
                  android.widget.Toast.LENGTH_LONG)
                  .show();
              }
            } else {
              Toast.makeText(
                this,
                R.string.error_no_playlist,
                android.widget.Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        // Setting trackInfoItem before showDialog lets onPrepareDialog start the lookup for this
        // item.
        case DIALOG_TRACK_INFO_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              boolean isStream = audioItem.type.isLive();
              trackInfoItem = audioItem;
              showDialog(DIALOG_TRACK_INFO_WAIT);
            }
          }
          break;
        case DELETE_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // With the cache bound the call is direct; otherwise an intent asks
              // AudioCacheService to delete by URI.
              if (cacheService != null) {
                cacheService.deleteItem(audioItem.uri);
              } else {
                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        // Play now and play next both call playTrack(index) and start the row at once.
        case PLAY_NOW_GROUP: {
          playTrack(index);
          String eventName = getEventName();
          String category = getActivityTitleForAnalytics();
          break;
        }
        case PLAY_NEXT_GROUP: {
          playTrack(index);
          String eventName = getEventName();
          String category = getActivityTitleForAnalytics();
          break;
        }
        // Only downloadable, non-live items are fetched. Autoplay is false here and true for
        // download-then-play, both in the direct call and in the intent extra.
        case DOWNLOAD_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case DOWNLOAD_THEN_PLAY_GROUP:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
                startService(intent);
              }
              String eventName = getEventName();
              String category = getActivityTitleForAnalytics();
            }
          }
          break;
        case STOP_DOWNLOAD_GROUP:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      result = true;
    } else {
      // This handles items that aren't menu receivers list items.
      result = super.onContextItemSelected(item);
    }
    return result;
  }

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
   * Handles the playlist manager's replies. For loaded and expanded lists it applies the stored
   * modes, syncs with the service and redraws, then pushes the list to the service when the
   * service had no playlist or a matching one. A loaded list is also saved back. NOT_LOADED falls
   * back to expanding, and an ERROR with status ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean syncService = true;
      String action = intent.getAction();
      if ("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action)) {
        // syncService is decided against the old playlist before it is replaced. It stays true
        // only when the service exists and has either no playlist or one matching the current
        // list.
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          syncService = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio283108_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          updateAdapter();
          updateModeIndicators();
          savePlaylist();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlaylistPlaying()
            && audioService.getState() == PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        expandPlaylist();
      } else if ("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          syncService = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio283108_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          updateAdapter();
          updateModeIndicators();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      } else if (!"com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)
        && "com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf throws if the status name is not a PlaylistStatus constant.
        String statusExtra = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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
   * Ignores every broadcast unless the service plays this playlist. State changes update the
   * buttons, seek bar, status and blink, then redraw the list. Position changes move the bar,
   * now-playing text updates the title, and errors show their message.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
          intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
          // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
          switch (PlaybackState.valueOf(state)) {
            case Preparing:
              if (audioService != null) {
                setStatusText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setStatusText("");
              }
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
          String nowPlaying = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
          // Missing or empty text shows no_track. Non-empty text is blanked only when the service
          // is stopped and the status is not already no_track.
          if (nowPlaying != null && nowPlaying.length() != 0) {
            if (audioService != null && audioService.getState() == PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          } else {
            nowPlaying = getString(R.string.no_track);
          }
          setStatusText(nowPlaying);
        } else if (!"com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)
          && "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setStatusText(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Context-menu group ids. Each must be distinct, because onContextItemSelected switches on them.
   */
  private final static int RINGTONE_GROUP = 1;
  private final static int NOTIFICATION_SOUND_GROUP = 2;
  private final static int ALARM_SOUND_GROUP = 3;
  private final static int SHARE_MENU_GROUP = 4;
  private final static int DIALOG_TRACK_INFO_GROUP = 6; // for showDialog
  private final static int DOWNLOAD_THEN_PLAY_GROUP = 11;
  private final static int DOWNLOAD_GROUP = 12;
  private final static int STOP_DOWNLOAD_GROUP = 13;
  private final static int PLAY_NOW_GROUP = 14;
  private final static int PLAY_NEXT_GROUP = 15;
  private final static int PAUSE_GROUP = 16;
  private final static int STOP_GROUP = 17;
  private final static int REFRESH_GROUP = 18;
  private final static int DELETE_GROUP = 19;

  /**
   * Preference keys for the two modes, and the cache file name given to the cache service on
   * connect.
   */
  final static String PLAYLIST_MODE_TAG = "PLAYLIST_MODE";
  final static String REPEAT_MODE_TAG = "REPEAT_MODE";
  final static String CACHE_NAME = "Audio283108_cache.dat";

}
