/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents. It mirrors the service's broadcasts in the transport
 * buttons, seek bar, elapsed time and track title. When the playlist can be expanded,
 * Audio283095_PlaylistManager supplies it: the activity sends LOAD, SAVE or EXPAND intents and
 * reads the result from the manager's static current playlist when PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED arrives. Otherwise the playlist is built at once from resource arrays. Repeat
 * and shuffle modes are kept in shared preferences and copied into both the local playlist and the
 * service's. onStart binds and registers receivers and onStop undoes both, so every
 * service-dependent path first checks audioService for null.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshList creates with this activity for both roles.
 */
public class Audio283095 extends com.rennonex.asodfiaweradfzsdfs.AndromoActivity
		implements View.OnClickListener, com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter.ItemClickListener,
                com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter.ContextMenuListener
{
    // The type of player in use.
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * onStart registers this receiver for the service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
	 * POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts. Every action is ignored unless the
	 * service's playlist matches this activity's, so playback started from another list never
	 * moves these controls.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context,
                              android.content.Intent intent)
		{
			String action = intent.getAction();
			// isPlayingThisPlaylist is false while audioService or playlist is null, so broadcasts
			// that arrive before onServiceConnected has stored the service are dropped.
			if (isPlayingThisPlaylist())
			{
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
				{
					// The name must be an exact PlaybackState constant: valueOf below throws
					// IllegalArgumentException for an unknown name and NullPointerException when
					// the extra is absent.
					String playerStateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

					switch (com.rennonex.asodfiaweradfzsdfs.AudioService.PlaybackState.valueOf(playerStateName))
					{
						// A new track is loading. The title comes from the service, the pause
						// button is shown, any pause blinking ends, and progress and elapsed time
						// are reset to zero before the first position update arrives.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Passing true shows the pause button, because updatePlayPauseButtons
							// also requires isPlayingThisPlaylist, which already held to get here.
							updatePlayPauseButtons(true);

							if ((blinker != null) &&
                                    (currentTimeView != null))
							{
								// Stopping the blinker can leave currentTimeView in the INVISIBLE
								// phase of blinkEvent, so visibility is set back explicitly right
								// after.
								blinker.stop();

								currentTimeView.setVisibility(
                                        android.view.View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");

							break;

						case Playing:
							// updateSeekBar reads the duration and position again and, because the
							// service is playing, schedules progressUpdater to tick one second
							// later.
							updateSeekBar();
							updatePlayPauseButtons(true);

							if ((blinker != null) &&
                                    (currentTimeView != null))
							{
								blinker.stop();

								currentTimeView.setVisibility(
                                        android.view.View.VISIBLE);
							}
							break;

						// Paused shows the play button and starts the blinker, which toggles the
						// elapsed-time view through blinkEvent until another state stops it.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null)
							{
								blinker.start();
							}
							break;

						// onStop sets seekBar to null, so a stop that arrives after a restart must
						// look the bar up again before resetting it.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (android.widget.SeekBar)findViewById(
                                        com.rennonex.asodfiaweradfzsdfs.R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if ((blinker != null) &&
                                    (currentTimeView != null))
							{
								blinker.stop();

								currentTimeView.setVisibility(
                                        android.view.View.VISIBLE);
							}

							// The title is cleared only when it does not already read no_track, so
							// a "no track" message stays visible after a stop.
							if ((statusText != null) && (!statusText.equals(getString(com.rennonex.asodfiaweradfzsdfs.R.string.no_track))))
							{
								setTrackTitle("");
							}

							break;

						default:
							break;
					}

					// Every state change redraws all rows so the adapter can show the new playback
					// state on the current row.
					android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position uses the same units as the bar's maximum, which
						// updateSeekBar takes from getDuration, and TimeFormatter renders it for
						// the label. An absent extra moves the bar to 0.
						int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);

						setCurrentTime(com.rennonex.asodfiaweradfzsdfs.TimeFormatter.format(position));
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					// A null or empty text becomes the no_track string. A real text is blanked
					// while the service is stopped, unless the title already reads no_track, which
					// matches the Stopped case above.
					if ((text == null) ||
                            (text.length() == 0))
					{
						text = getString(com.rennonex.asodfiaweradfzsdfs.R.string.no_track);
					}
					else if ((audioService != null) &&
                            (audioService.getState() == com.rennonex.asodfiaweradfzsdfs.AudioService.PlaybackState.Stopped)
                            && (statusText != null) &&
                            (!statusText.equals(getString(com.rennonex.asodfiaweradfzsdfs.R.string.no_track))))
					{
						// Playback is stopped; clear the title.
						text = "";
					}

					setTrackTitle(text);
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
				{
					// The error text replaces the track title. A broadcast without a message
					// leaves the title unchanged.
					String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * onStart registers this receiver for the outcome of the SetRingtoneService requests that
	 * setAsSound starts, and onStop unregisters it. Neither branch changes any state.
	 */
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context,
                              android.content.Intent intent)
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
	 * Handles results from Audio283095_PlaylistManager. The broadcast carries no playlist; it is
	 * read from the manager's static getCurrentPlaylist, the same slot that savePlaylist and
	 * expandPlaylist fill before starting the service.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context,
                              android.content.Intent intent)
		{
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced. It is true when the service is bound and
				// either holds no playlist or follows the old local one, meaning it should switch
				// to the new list below. If the service is playing another activity's list, it is
				// false and that playback is left alone.
				final boolean requiredRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)));

				// The modes are read from preferences and written over the loaded playlist's own
				// modes, so a loaded file never changes the user's shuffle or repeat choice.
				com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode shuffleMode = getShuffleMode();
				com.rennonex.asodfiaweradfzsdfs.Playlist newPlaylist = Audio283095_PlaylistManager.getCurrentPlaylist();
				// A null current playlist means the manager produced nothing, and the existing
				// list, icons and service stay as they were.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncWithService may already give the playlist to the service. The
					// requiredRefresh block below then sets it again and resets startIndex.
					syncWithService(playlist);

					// refreshList attaches the new list to the adapter and scrolls back to the
					// saved listIndex. The icons are then redrawn from the preference values.
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded list back through the manager's SAVE action. The playlist
					// is placed in the manager's static slot before the request goes out.
					savePlaylist();

					if (requiredRefresh)
					{
						// The service follows this playlist; give it the new one.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Re-enables and refills the seek bar only when the service now follows this
					// playlist; otherwise the bar is disabled.
					updateSeekBar();

					if ((audioService != null) &&
                            (isPlayingThisPlaylist()))
					{
						// Blink the time while paused.
						if (audioService.getState() == com.rennonex.asodfiaweradfzsdfs.AudioService.PlaybackState.Paused)
						{
							// The time display blinks again when the service is paused on this
							// playlist, since the replaced list may have reset what the controls
							// show.
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Get a fresh one.
				expandPlaylist();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED except that no save is requested here, because
				// expandPlaylist already asked the manager with SAVE_AFTER_EXPANDING.
				final boolean requiredRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)));

				com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode shuffleMode = getShuffleMode();
				com.rennonex.asodfiaweradfzsdfs.Playlist newPlaylist = Audio283095_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (requiredRefresh)
					{
						// The service follows this playlist; give it the new one.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Called outside the null check so that the refresh spinner stops even when the
				// expansion produced no playlist.
				hideRefreshAction();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING is acted on, by stopping the spinner that expandPlaylist
				// started. Other statuses are ignored, and an unknown status name makes valueOf
				// throw.
				String statusName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					com.rennonex.asodfiaweradfzsdfs.PlaylistStatus status = com.rennonex.asodfiaweradfzsdfs.PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context,
                              android.content.Intent intent)
		{
		}
	}

    static private boolean isActive = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen for the
     * "material" key can be reached.
     */
    static private com.rennonex.asodfiaweradfzsdfs.AndromoActivity.ParentChecker parentChecker =
            new com.rennonex.asodfiaweradfzsdfs.AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText to restore the title in
     * onCreate, and it is compared with no_track before the title is cleared on stop.
     */
    private String statusText;
    /**
     * Vibrant colour from onToolbarSwatchReady, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The three receiver fields are non-null exactly while registered: onStart creates and
     * registers each one only when its field is null, and onStop unregisters it and resets the
     * field, so repeated starts never register twice.
     */
    private Audio283095.AudioServiceReceiver audioReceiver;
	private Audio283095.PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and set to null in onStop so that its loop over the playlist ends early.
	 */
	private Audio283095.CacheSyncTask cacheSyncTask;
	private Audio283095.SetRingtoneReceiver ringtoneReceiver;
    /**
     * The track info layout inflated for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private android.view.View trackInfoView;

    /**
     * A value of -1 means not yet resolved. onCreate then fills it from DisplayNames.getDefaultId,
     * and the share fallbacks pass it to DisplayNames.getName.
     */
    int themeId = -1;

	/**
	 * Builds the text "title (artist, album, year)" with only the parts that are present, appends
	 * the uri for remote items, uses the uri when the title is empty, and wraps the result in the
	 * listening_to string. For example, title "Song" with an empty artist, album "LP" and year
	 * "1999" gives "Song (LP, 1999)"; a title alone gets no parentheses. A null item wraps an
	 * empty string.
	 */
	private String buildNowPlayingText(com.rennonex.asodfiaweradfzsdfs.AudioItem item)
	{
		String itemTitle = "";

		if (item != null)
		{
			String title = item.title;
			if ((title != null) &&
                    (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) &&
                        (artist.length() > 0));
				boolean hasAlbum = ((album != null) &&
                        (album.length() > 0));
				boolean hasYear = ((year != null) &&
                        (year.length() > 0));

				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, and each part after the first is preceded by ", ".
				if (hasArtist ||
                        hasAlbum ||
						hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				itemTitle = title;

				// Remote items also show their address after a space. itemTitle is non-empty at
				// this point because the title check above passed.
				if (item.isRemote())
				{
					if (itemTitle.length() > 0)
					{
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
			}
			else
			{
				// Without a title the uri is shown instead. If the uri is also null or empty,
				// itemTitle stays empty and listening_to wraps nothing.
				String itemFilename = item.uri;
				if ((itemFilename != null) &&
                        (itemFilename.length() > 0))
				{
					itemTitle = item.uri;
				}
			}
		}

		return getString(com.rennonex.asodfiaweradfzsdfs.R.string.listening_to, itemTitle);
	}

	// Invoked if we need permission to write to external storage; on return if we
	// have it, we perform the operation.
	private int pendingRequestCode = -1;

	/**
	 * Holds the second argument given to requestSaveAction or requestSettingsPermission, which
	 * callers fill with the list position. When it and pendingRequestCode are both -1, no request
	 * is pending.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Request codes 1, 2 and 3 select ringtone, notification and alarm. The soundType argument
	 * carries the list position from onContextItemSelected and is passed to setAsSound as the
	 * playlist index. If WRITE_EXTERNAL_STORAGE is already granted, the action runs at once;
	 * otherwise the permission is requested, after a confirm dialog when the platform asks for a
	 * rationale, and onRequestPermissionsResult finishes the job.
	 */
	private void requestSaveAction(int requestCode,
                                   int soundType)
	{
		// Stored first because the dialog listeners and onRequestPermissionsResult run after this
		// method has returned and need both values.
		pendingRequestCode = requestCode;
		pendingPermissionType = soundType;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,
                                        int which)
					{
						// showConfirmDialog connects both OK and Cancel to this listener, so any
						// button other than the positive one drops the pending request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								android.support.v4.app.ActivityCompat.requestPermissions(Audio283095.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};

				showConfirmDialog(getString(com.rennonex.asodfiaweradfzsdfs.R.string.file_save_permission_request),
                        listener,
						new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Dismissing the rationale with back or an outside touch also discards the
						// pending request.
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
			{
				android.support.v4.app.ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
			}
		}
		else
		{
			// The permission is already held, so the code maps straight to a RingtoneManager type.
			// For example, requestSaveAction(2, 5) sets track 5 as the notification sound.
			switch (requestCode)
			{
				case 1:
					setAsSound(soundType, android.media.RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(soundType, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(soundType, android.media.RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared here because no permission callback will follow on this path.
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

    // Helpers.
    static private String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the activity title string resource.
        String title = getString(com.rennonex.asodfiaweradfzsdfs.R.string.Audio283095_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent classes come from the activity_000_classes resource array.
        return getResources().getStringArray(com.rennonex.asodfiaweradfzsdfs.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks Audio283095_PlaylistManager to load Audio283095_playlist.json, passing maxAgeMillisecs
     * as its age limit. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        android.content.Intent intent = new android.content.Intent(
            "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.action.LOAD",
            null,
            this,
            Audio283095_PlaylistManager.class);

        // The same file name is used by savePlaylist and expandPlaylist, so load, save and expand
        // all work on one file.
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283095_playlist.json");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);

        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    protected void setContentView()
    {
        // The audio_main layout must provide the music_controls stub, recycler, seekbar and
        // contentAdLayout ids that onCreate looks up.
        setContentView(com.rennonex.asodfiaweradfzsdfs.R.layout.audio_main);
    }

    /**
     * Set when showRefreshAction ran before the menu existed. onCreateOptionsMenu then starts the
     * spinner once refreshMenuItem is found, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable in
     * onCreate and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while track info dialog 2 is open; its OK button and cancel clear it. When restored as
     * true, onCreate loads the playlist with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the description in the info dialog. It is saved in onSaveInstanceState and
     * reapplied by onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * These strings hold the dialog text written by setTrackInfo. Each is saved separately so
     * onPrepareDialog can rebuild the dialog after recreation; a null or empty value hides that
     * section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being looked up. onPrepareDialog reads it when dialog 3 appears, and
     * it is saved as a Parcelable so that a recreation can resume the lookup.
     */
    com.rennonex.asodfiaweradfzsdfs.AudioItem gettingTrackInfo;

    /**
     * The lookup currently running. It is cancelled when progress dialog 3 is cancelled or the
     * activity is destroyed.
     */
    com.rennonex.asodfiaweradfzsdfs.TrackInfoTask trackInfoTask;

    /**
     * The address isNewHtml compares against: a live item with this address shows empty metadata
     * instead of starting another fetch. It is saved and restored under the LastBad7Html key, and
     * is volatile so a write from any thread is visible here.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
     * lookup failure paths use it to reach the UI.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag.
     * onCreate sets it false.
     */
    private boolean pendingRefresh;

    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    protected android.support.v7.widget.RecyclerView recyclerView;

    /**
     * Set to null when the cache service disconnects.
     */
    private com.rennonex.asodfiaweradfzsdfs.CacheSession cacheConnectionState;

    /**
     * Set by cacheConnection. The cache groups in onContextItemSelected call it directly while it
     * is non-null and otherwise send intents to AudioCacheService.
     */
    private com.rennonex.asodfiaweradfzsdfs.AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * Result of Playlist.isExpandable for this activity's track arrays. It decides whether
     * onCreate, onRestart and onStop use the playlist manager or a list built from resources.
     */
    private boolean playlistExpandable;

    /**
     * Null when the refresh item was removed or the menu has not been created, in which case the
     * refresh spinner calls only record their request.
     */
    private android.view.MenuItem refreshMenuItem;

    /**
     * Looked up again by updateSeekBar on every call and set to null in onStop, which also ends
     * the progressUpdater chain.
     */
    private android.widget.SeekBar seekBar;

    /**
     * The view fields below are looked up lazily by their setters. titleView is reset in onStop
     * and playTrack so that updateSeekBar takes the title from the service again.
     */
    private android.widget.TextView titleView;

    private android.widget.TextView currentTimeView;

    private android.widget.TextView totalTimeView;

    /**
     * The list shown in the recycler. onServiceConnected may replace it with the service's own
     * instance when the two match, after which both share one object.
     */
    private com.rennonex.asodfiaweradfzsdfs.Playlist playlist;

    /**
     * Code 50 is the return from the MANAGE_WRITE_SETTINGS screen opened by
     * requestSettingsPermission. If writing settings is now allowed and a request is pending,
     * requestSaveAction retries it and may still ask for storage permission; otherwise the pending
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                 int resultCode,
                                 android.content.Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) &&
                            (pendingPermissionType != -1))
                    {
                        requestSaveAction(pendingRequestCode, pendingPermissionType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;

            default:
                break;
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play gives the whole playlist to the service and plays its
     * current index. Previous and next go to the service only while it plays this playlist;
     * otherwise they move the local selection without starting playback. Shuffle toggles and
     * repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == com.rennonex.asodfiaweradfzsdfs.R.id.play)
            {
                if (audioService != null)
                {
                    // setPlaylist replaces whatever the service held, even another screen's list,
                    // and startIndex is reset as it is after every setPlaylist here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    android.content.Intent intent = new android.content.Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist the track index is 0, and PLAYER_TYPE is always 0 in this
                    // class.
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.rennonex.asodfiaweradfzsdfs.R.id.pause)
            {
                if (audioService != null)
                {
                    // audioService only supplies the action string and class here; the service
                    // acts on the started intent.
                    startService(new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.rennonex.asodfiaweradfzsdfs.R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.rennonex.asodfiaweradfzsdfs.R.id.prev)
            {
                // When the service plays another list, the local current index moves and the list
                // is redrawn, but nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    startService(new android.content.Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // Shown when neither the service nor a local playlist can take the command.
                    Toast.makeText(this, com.rennonex.asodfiaweradfzsdfs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.rennonex.asodfiaweradfzsdfs.R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(com.rennonex.asodfiaweradfzsdfs.Playlist.AdvanceReason.MANUAL);

                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, com.rennonex.asodfiaweradfzsdfs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.rennonex.asodfiaweradfzsdfs.R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getShuffleMode() == com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SHUFFLE,
                            getString(com.rennonex.asodfiaweradfzsdfs.R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.rennonex.asodfiaweradfzsdfs.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.rennonex.asodfiaweradfzsdfs.R.id.indicator_repeat)
            {
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for example,
                // from ONE_TRACK a tap moves to ALL_TRACKS and shows the repeating_all_songs
                // toast.
                com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.ONE_TRACK,
                                getString(com.rennonex.asodfiaweradfzsdfs.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.rennonex.asodfiaweradfzsdfs.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.OFF,
                                getString(com.rennonex.asodfiaweradfzsdfs.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

	/**
	 * Inflates the controls, wires the buttons and recycler, and restores the saved fields. It
	 * then asks the playlist manager for a list when the playlist is expandable, or builds one
	 * right away from resource arrays. Theme colours are applied last with -1, meaning the toolbar
	 * theme's colours.
	 */
	@Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.rennonex.asodfiaweradfzsdfs.R.string.Audio283095_activity_title);

        // Inflating with NO_ID keeps the inflated layout's own root id instead of replacing it
        // with the stub's id.
        android.view.ViewStub controlsStub = (android.view.ViewStub)findViewById(
            com.rennonex.asodfiaweradfzsdfs.R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(com.rennonex.asodfiaweradfzsdfs.R.layout.music_controls);
            controlsStub.setInflatedId(android.view.View.NO_ID);
            android.view.View inflated = controlsStub.inflate();
            if (inflated == null)
            {
                controlsStub.setVisibility(android.view.View.GONE);
            }
        }

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility later; the other buttons only need a listener and stay local.
		if (playButton == null)
		{
			playButton = (android.widget.ImageButton)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (android.widget.ImageButton)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

        android.widget.ImageButton previousButton =
                (android.widget.ImageButton)findViewById(
                        com.rennonex.asodfiaweradfzsdfs.R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        android.widget.ImageButton nextButton =
                (android.widget.ImageButton)findViewById(
                        com.rennonex.asodfiaweradfzsdfs.R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        android.widget.ImageButton shuffleButton =
                (android.widget.ImageButton)findViewById(
                        com.rennonex.asodfiaweradfzsdfs.R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        android.widget.ImageButton repeatButton =
                (android.widget.ImageButton)findViewById(
                        com.rennonex.asodfiaweradfzsdfs.R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(
                com.rennonex.asodfiaweradfzsdfs.R.id.recycler);
		// Row changes never change the recycler's own size, which lets it skip a full layout pass
		// on adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks it as not yet resolved.
        if (themeId == -1)
        {
            themeId = com.rennonex.asodfiaweradfzsdfs.DisplayNames.getDefaultId(this);
        }

        boolean gettingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running before recreation counts as gettingInfo, which forces the
			// playlist load below to use maximum age 0.
			if (gettingTrackInfo != null)
			{
				gettingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once; later service broadcasts may replace it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is idle, the track arrays decide between a manager-driven list and one
        // built directly. When it is already loading or expanding, its result is left to
        // PlaylistManagerReceiver and only the refresh state is set up here.
        if (!Audio283095_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if we can expand a new playlist.
            playlistExpandable = com.rennonex.asodfiaweradfzsdfs.Playlist.isExpandable(this,
                com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_types,
                com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, the age limit normally passed to loadPlaylist.
                long maxAge = 86400000;
                if (showingTrackInfo ||
                        gettingInfo)
                {
                    // Track info was open or loading before the restart.
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
				// The non-expandable path builds the list synchronously from the four resource
				// arrays, so refreshList can show it without any manager round trip.
				com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistExpander expander =
                        new com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio283095/playlist_768836_703316_283095";
				com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_files,
                        com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_titles,
                        com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_descriptions,
                        com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_types);
				trackExpander.source =
                        com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistSource.AUTOMATIC;
                // The expander takes the modes from preferences so the new list starts with the
                // user's current choices.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className =
                        getClass().getName();
				playlist = trackExpander.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start with the manager busy, expandability still decides whether the
            // refresh item appears; after recreation the saved value is kept.
            if (savedInstanceState == null)
            {
                // Check if we can expand a new playlist.
                playlistExpandable = com.rennonex.asodfiaweradfzsdfs.Playlist.isExpandable(this,
                    com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_types,
                    com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio283095_PlaylistManager.isExpanding(this))
            {
                // An expansion already in progress shows the spinner, or records it for the menu
                // if the menu does not exist yet.
                showRefreshAction();
            }
        }

        // Play through the media volume controller.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(
            com.rennonex.asodfiaweradfzsdfs.R.id.contentAdLayout);
        // Ads are attached into contentAdLayout.
        com.rennonex.asodfiaweradfzsdfs.AdManager.attach(this, adLayout);

        android.view.Display display = ((android.view.WindowManager)getSystemService(
            android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stays -1 when the window manager reports no display.
            lastRotation = display.getRotation();
        }

		// -1 takes the colours from the toolbar theme; onToolbarSwatchReady applies them again
		// later with a palette colour.
		applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info box: it is inflated here and filled on each showing by
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog, and onPrepareDialog starts
     * the lookup when it appears. Any other id goes to the base class.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int dialogId)
    {
        android.app.Dialog dialog;

        switch (dialogId)
        {
			case 2:
			{
				// Kept in a field because onPrepareDialog and onSaveInstanceState look into this
				// view later.
				trackInfoView = android.view.LayoutInflater.from(this).inflate(
						com.rennonex.asodfiaweradfzsdfs.R.layout.audio_track_info,
						null);

				android.app.AlertDialog.Builder builder =
						new android.app.AlertDialog.Builder(this).
								setCancelable(true).
								setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(android.content.DialogInterface dialog,
                                        int which)
					{
						// Both closing paths clear the flag so a later recreation does not reopen
						// the dialog.
						showingTrackInfo = false;
					}
				});

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

				dialog = builder.create();
				break;
			}

			case 3:
			{
				android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
				progressDialog.setMessage(getString(com.rennonex.asodfiaweradfzsdfs.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the dialog also stops the running track info task.
				progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        // Acts only when a task exists. cancel(true) may interrupt the task, and
                        // removeDialog(3) discards the managed dialog so the next showDialog(3)
                        // builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
				break;
			}

			default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * When enabled, the share item is forced into the action bar with its icon; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and it shows the
     * spinner at once if showRefreshAction ran before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.rennonex.asodfiaweradfzsdfs.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            android.view.MenuItem shareItem = menu.findItem(com.rennonex.asodfiaweradfzsdfs.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.rennonex.asodfiaweradfzsdfs.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.rennonex.asodfiaweradfzsdfs.R.id.share);
        }

        if (needRefreshAction)
        {
            // Stored so that showRefreshAction and hideRefreshAction can swap the item's action
            // view.
            refreshMenuItem = menu.findItem(com.rennonex.asodfiaweradfzsdfs.R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // Cleared so that later spinner requests only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(com.rennonex.asodfiaweradfzsdfs.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info lookup, drops the service reference and stops the blink cycle so that
     * nothing keeps acting on this destroyed activity.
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

        gettingTrackInfo = null;

		// The binding itself was already released in onStop whenever serviceBound was true.
		audioService = null;

		if (blinker != null)
		{
			blinker.stop();
		}
    }

    /**
     * handled starts false. Ids that leave it false, including both shuffle items and repeat items
     * chosen without a playlist, also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            case com.rennonex.asodfiaweradfzsdfs.R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this,
                        com.rennonex.asodfiaweradfzsdfs.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.rennonex.asodfiaweradfzsdfs.R.id.refresh:
                // The scroll position and state are saved before the expansion starts, and
                // refreshList scrolls back to them when PLAYLIST_EXPANDED arrives.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case com.rennonex.asodfiaweradfzsdfs.R.id.stop:
            {
                if (audioService != null)
                {
                    android.content.Intent intent = new android.content.Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }

            // The text comes from the service when it has a prepared track, otherwise from the
            // playlist's current item through buildNowPlayingText, and finally from the app's
            // display name. For example, service text "Song" on a remote item with uri U gives
            // listening_to("Song") followed by a space and U.
            case com.rennonex.asodfiaweradfzsdfs.R.id.share:
            {
                String text = "";

                if ((audioService != null) &&
                        (audioService.isPrepared()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0))
                    {
                        // The no_track placeholder is never shared as if it were a track name.
                        if (!title.equals(getString(com.rennonex.asodfiaweradfzsdfs.R.string.no_track)))
                        {
                            text = getString(com.rennonex.asodfiaweradfzsdfs.R.string.listening_to, title);
                        }
                    }

                    com.rennonex.asodfiaweradfzsdfs.AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            (currentItem.isRemote()))
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1))
                    {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Reached when the service had a prepared track with no usable text and was not
                // remote, or when there was neither a service track nor a current index.
                if (text.length() == 0)
                {
                    text = getString(com.rennonex.asodfiaweradfzsdfs.R.string.listening_to, com.rennonex.asodfiaweradfzsdfs.DisplayNames.getName(
                            this,
                            themeId));
                }

                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }

            // Chosen from the submenu, these set the mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist nothing changes here and the item goes on to the base class.
                if (playlist != null)
                {
                    setRepeatMode(com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again, after onPause, when
		// the activity is being recreated for a configuration change.
		retainingInstance = false;
    }

    /**
     * The display rotation recorded in onCreate; it stays -1 when no display was found.
     */
    private int lastRotation = -1;

    private boolean retainingInstance;

    /**
     * For dialog 2, each of the artist, album, year, shoutcast and description sections shows its
     * heading, divider and text only when the text is non-empty, and uses GONE otherwise; the
     * title falls back to track_has_no_title. For dialog 3, it starts the lookup for
     * gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId,
                                   android.app.Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            // Skipped when the dialog is not flagged as showing or has no inflated view.
            if (showingTrackInfo &&
                    (trackInfoView != null))
            {
                // This local shadows the titleView field: it is the dialog's title_text, not the
                // track_title in the controls.
                android.widget.TextView titleView =
						(android.widget.TextView)trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.title_text);
                if (titleView != null)
                {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0))
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(com.rennonex.asodfiaweradfzsdfs.R.string.track_has_no_title));
                    }
                }

                android.view.View artistHeadingView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.artist_heading);
                android.view.View artistLineView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.artist_line);
                android.widget.TextView artistTextView =
                        (android.widget.TextView)trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.artist_text);
                // Heading, divider and text change together, so an empty field leaves no heading
                // on its own.
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(android.view.View.VISIBLE);
                    }
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(android.view.View.VISIBLE);
					}
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(android.view.View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(android.view.View.GONE);
                    }
                }

                android.view.View albumHeadingView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.album_heading);
                android.view.View albumLineView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.album_line);
                android.widget.TextView albumTextView =
                        (android.widget.TextView)trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(android.view.View.VISIBLE);
                    }
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(android.view.View.VISIBLE);
					}
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(android.view.View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(android.view.View.GONE);
                    }
                }

                android.view.View yearHeadingView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.year_heading);
                android.view.View yearLineView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.year_line);
                android.widget.TextView yearTextView =
                        (android.widget.TextView)trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(android.view.View.VISIBLE);
                    }
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(android.view.View.VISIBLE);
					}
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(android.view.View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(android.view.View.GONE);
                    }
                }

                android.view.View shoutcastHeadingView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.shoutcast_heading);
                android.view.View shoutcastLineView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.shoutcast_line);
                android.widget.TextView shoutcastTextView =
                        (android.widget.TextView)trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(android.view.View.VISIBLE);
                    }
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(android.view.View.VISIBLE);
					}
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(android.view.View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(android.view.View.GONE);
                    }
                }

				android.view.View descriptionHeadingView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.description_heading);
				android.view.View descriptionLineView =
                        trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.description_line);
				android.widget.TextView descriptionTextView =
						(android.widget.TextView)trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(android.view.View.VISIBLE);
                    }
                    if (descriptionTextView != null)
    				{
                        descriptionTextView.setText(trackInfoDescription);
    					descriptionTextView.setVisibility(android.view.View.VISIBLE);

                        // The scroll is posted because the ScrollView has not laid out the new
                        // text yet. trackInfoScrollY is either the restored offset or the 0 that
                        // showTrackInfo set for fresh info.
                        final android.widget.ScrollView scrollView = (android.widget.ScrollView)
                            trackInfoView.findViewById(
                                com.rennonex.asodfiaweradfzsdfs.R.id.scrollview);
                        if (scrollView != null)
                        {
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
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(android.view.View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(android.view.View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(android.view.View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3)
		{
			// Live items fetch stream metadata unless their address is lastBadHtml. Other items
			// read tags either from an asset file descriptor or from the remote uri. Each task
			// gets a listener built from this activity and the item.
			final com.rennonex.asodfiaweradfzsdfs.AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				if (item.type.isLive())
				{
					// A false result means the address is the last one that failed, so the dialog
					// opens at once with StreamMetadata.empty(), which setTrackInfo treats as
					// having no metadata.
					if (isNewHtml(item.uri))
					{
						gettingTrackInfo = item;

						// Stream, so get shoutcast info.
						com.rennonex.asodfiaweradfzsdfs.MetadataFetchTask task =
								new com.rennonex.asodfiaweradfzsdfs.MetadataFetchTask(
										new AudioMetadataListener(this, item));
						// Stored so that cancelling dialog 3 or destroying the activity can cancel
						// this task.
						trackInfoTask = task;

						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, com.rennonex.asodfiaweradfzsdfs.StreamMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfo = item;

					com.rennonex.asodfiaweradfzsdfs.TrackInfoListener listener =
							new AudioTrackInfoListener(this, item);

					// Read the tags from the track.
					if (item.isAsset())
					{
						com.rennonex.asodfiaweradfzsdfs.AssetTrackInfoTask task =
								new com.rennonex.asodfiaweradfzsdfs.AssetTrackInfoTask(listener);

						trackInfoTask = task;

						try
						{
							String filename = item.uri;

							// Assets can sit in the playlist's folder; for example, folder "music"
							// and uri "a.mp3" open "music/a.mp3". A null or empty folder leaves
							// the uri as it is.
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) &&
                                    (!"".equals(folder)))
							{
								filename = folder + "/" + filename;
							}

							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the catch below.
							task.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// On failure the lookup state is cleared and an AudioTrackInfoTask for
							// the same item is posted to the handler instead.
							trackInfoTask = null;

							gettingTrackInfo = null;

							if (handler != null)
							{
								handler.post(new AudioTrackInfoTask(this, item));
							}
						}
					}
					else
					{
						com.rennonex.asodfiaweradfzsdfs.RemoteInfoTask task =
								new com.rennonex.asodfiaweradfzsdfs.RemoteInfoTask(listener);

						trackInfoTask = task;

						task.execute(item.uri);
					}
				}
			}
			else
			{
                // With nothing to look up, the progress dialog is removed again and the failure
                // is reported.
                if (handler != null)
				{
					// TrackInfoFailureRunnable receives this activity and is posted rather than
					// run inline.
					handler.post(new TrackInfoFailureRunnable(this));
				}
			}
		}
    }

    /**
     * Each time the menu opens, the submenu entry matching the current shuffle and repeat modes is
     * checked, so changes made with the control buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            android.view.SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // The defaults apply if a mode matches none of the cases.
                int shuffleResId = R.id.shuffle_mode_on;
                com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        shuffleResId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        shuffleResId = R.id.shuffle_mode_on;
                        break;
                }

                android.view.MenuItem shuffleMenuItem2 = shuffleSubMenu.findItem(shuffleResId);
                if (shuffleMenuItem2 != null)
                {
                    shuffleMenuItem2.setChecked(true);
                }
            }
        }

        android.view.MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            android.view.SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int repeatResId = R.id.repeat_mode_off;
                com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                }

                android.view.MenuItem repeatMenuItem2 = repeatSubMenu.findItem(repeatResId);
                if (repeatMenuItem2 != null)
                {
                    repeatMenuItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from requestSaveAction; when granted, the stored
     * position in pendingPermissionType becomes the ringtone, notification or alarm sound. An
     * empty result array, for example after an interrupted request, counts as denied. The pending
     * pair is cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
			case 1:
			{
				if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionType, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionType, android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPermissionType, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;
			}

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, ads are refreshed, then the
     * list is expanded again if the manager's last status was EXPANDED, or reloaded with the
     * 24-hour limit if it was SAVED. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            com.rennonex.asodfiaweradfzsdfs.AdManager.refresh();

            com.rennonex.asodfiaweradfzsdfs.PlaylistStatus playlistStatus = Audio283095_PlaylistManager.getStatus(this);
            if (playlistStatus == com.rennonex.asodfiaweradfzsdfs.PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == com.rennonex.asodfiaweradfzsdfs.PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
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
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The phase blinkEvent applies next; each run shows or hides the time and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Writes the keys that onCreate reads back, so the key strings on both sides must stay
     * identical. The scroll offset is read from the live dialog only while it is showing;
     * otherwise the stored field is saved.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState)
    {
        super.onSaveInstanceState(outState);

		// Written only when a lookup is pending; onCreate treats an absent key as no lookup.
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				android.view.View scrollView = trackInfoView.findViewById(
                        com.rennonex.asodfiaweradfzsdfs.R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
     * Reads the player type, binds to AudioService once per start, registers the three receivers
     * that are not already registered, and then refreshes the seek bar. bindRequested prevents a
     * second bind request before the connection callback arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

		playerType = com.rennonex.asodfiaweradfzsdfs.PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
				!bindRequested)
        {
            bindRequested = true;

            android.content.Intent startIntent = new android.content.Intent(
                    "com.rennonex.asodfiaweradfzsdfs.audio.action.START",
                    null,
                    this,
                    com.rennonex.asodfiaweradfzsdfs.AudioService.class);
            // PLAYER_TYPE is 0 here as in the play intents sent from onClick.
            startIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
            // later stores it in audioService.
            bindService(startIntent,
                    playbackConnection,
					Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            android.content.IntentFilter intentFilter = new android.content.IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio283095.AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

		if (ringtoneReceiver == null)
		{
			android.content.IntentFilter intentFilter = new android.content.IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio283095.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			android.content.IntentFilter intentFilter = new android.content.IntentFilter(
                    "com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio283095.PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Before the connection arrives, audioService may still be null, and then this only
		// disables the bar.
		updateSeekBar();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters each receiver and clears the cached views, so that onStart
	 * can set everything up again.
	 */
	@Override
	protected void onStop()
	{
        super.onStop();

		if (playlistExpandable)
		{
			if (!Audio283095_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Unbinds only when a connection was made. bindRequested is reset as well so that the next
        // onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);

            serviceBound = false;
			bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

		// Reset so that setTrackTitle and updateSeekBar look the views up again after a restart.
		titleView = null;

		seekBar = null;

		// The spinner is hidden while stopped; onCreate shows it again if an expansion is still
		// running.
		hideRefreshAction();
	}

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally left empty.
    }

    /**
     * A vibrantColor of -1 means no palette colour, and the controls keep their background.
     * selectedColor goes to applyThemeColors, where -1 again means the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor,
                                        int selectedColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            // After the stub is inflated with NO_ID, the controls' root keeps its own id, which is
            // looked up here.
            LinearLayout musicControls =
                    (LinearLayout) findViewById(
                            com.rennonex.asodfiaweradfzsdfs.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

		applyThemeColors(selectedColor);
    }

    private android.widget.ImageButton playButton;

    private android.widget.ImageButton pauseButton;

    /**
     * Shows pause and hides play only when isPlaying is true and the service plays this playlist;
     * in every other case play is shown. Both buttons are looked up again if their fields are
     * null.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
		if ((isPlaying) &&
                (isPlayingThisPlaylist()))
		{
			if (playButton == null)
			{
				playButton = (android.widget.ImageButton)findViewById(
						com.rennonex.asodfiaweradfzsdfs.R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(android.view.View.GONE);
			}

			if (pauseButton == null)
			{
				pauseButton = (android.widget.ImageButton)findViewById(
						com.rennonex.asodfiaweradfzsdfs.R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(android.view.View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (android.widget.ImageButton)findViewById(
						com.rennonex.asodfiaweradfzsdfs.R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(android.view.View.VISIBLE);
			}

			if (pauseButton == null)
			{
				pauseButton = (android.widget.ImageButton)findViewById(
						com.rennonex.asodfiaweradfzsdfs.R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
    }

    // Manage some output areas
    private void setTrackTitle(String title)
    {
        // Stored even when no title view exists yet, so the text can still be saved and restored.
        statusText = title;

        if (titleView == null)
        {
            titleView = (android.widget.TextView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (android.widget.TextView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
		if (totalTimeView == null)
		{
			totalTimeView = (android.widget.TextView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
    }

    /**
     * Preferences decide the mode, and an absent key gives OFF. A stored name that is not a
     * RepeatMode constant makes valueOf throw. The fallback through the playlist, the service and
     * OFF is used only when getSharedPreferences returns null.
     */
    private com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode getRepeatMode()
    {
        com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode repeatMode = null;

        // Uses the same preference file and key that setRepeatMode writes.
        android.content.SharedPreferences settings = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            repeatMode = com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode with the PLAYLIST_MODE key: an absent key gives SEQUENTIAL, and the
     * fallback chain runs only when no preferences object is returned.
     */
    private com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode getShuffleMode()
    {
        com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode shuffleMode = null;

        android.content.SharedPreferences settings = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            shuffleMode = com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist is called before the
     * SAVE intent is sent. The file name matches loadPlaylist and expandPlaylist.
     */
    private void savePlaylist()
    {
		android.content.Intent intent = new android.content.Intent(
				"com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.action.SAVE",
                null,
                this,
                Audio283095_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283095_playlist.json");
		Audio283095_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    /**
     * SHUFFLE only tints the current drawable with activeColor. SEQUENTIAL and any other mode
     * reset the drawable to the shuffle icon tinted with inactiveColor.
     */
    private void updateShuffleIcon(com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode shuffleMode)
    {
        android.widget.ImageButton shuffleIconView = (android.widget.ImageButton)findViewById(
				com.rennonex.asodfiaweradfzsdfs.R.id.indicator_shuffle);

        if (shuffleIconView != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIconView.setImageDrawable(
					        this.getResources().getDrawable(com.rennonex.asodfiaweradfzsdfs.R.drawable.ic_shuffle_black_24dp));
        			shuffleIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIconView.setImageDrawable(
					        this.getResources().getDrawable(com.rennonex.asodfiaweradfzsdfs.R.drawable.ic_shuffle_black_24dp));
        			shuffleIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain repeat drawable in
     * the active colour, and OFF uses it in the inactive colour.
     */
    private void updateRepeatIcon(com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode repeatMode)
    {
        android.widget.ImageView repeatIconView = (android.widget.ImageView)findViewById(
				com.rennonex.asodfiaweradfzsdfs.R.id.indicator_repeat);

        if (repeatIconView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIconView.setImageDrawable(
					        this.getResources().getDrawable(com.rennonex.asodfiaweradfzsdfs.R.drawable.ic_repeat_black_24dp));
					repeatIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIconView.setImageDrawable(
					        this.getResources().getDrawable(com.rennonex.asodfiaweradfzsdfs.R.drawable.ic_repeat_one_black_24dp));
					repeatIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIconView.setImageDrawable(
					        this.getResources().getDrawable(com.rennonex.asodfiaweradfzsdfs.R.drawable.ic_repeat_black_24dp));
					repeatIconView.setColorFilter(
                            com.rennonex.asodfiaweradfzsdfs.ThemeUtils.resolveColor(this,
                                    com.rennonex.asodfiaweradfzsdfs.R.attr.colorPrimary));
					repeatIconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIconView.setImageDrawable(
					        this.getResources().getDrawable(com.rennonex.asodfiaweradfzsdfs.R.drawable.ic_repeat_black_24dp));
					repeatIconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the preferences, then
     * shows the message if it is non-empty. Menu callers pass null so that no toast appears.
     */
    private void setRepeatMode(com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode newMode,
                               String message)
    {
        if (audioService != null)
        {
			audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        // Save the state in preferences.
        android.content.SharedPreferences settings = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                Context.MODE_PRIVATE);
        // getRepeatMode reads this value back, so the name written here decides the mode on every
        // later read.
        if (settings != null)
        {
            android.content.SharedPreferences.Editor editor = settings.edit();

            // Write the state.
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously on this thread before the toast is shown.
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
     * hasSameOrder says it differs from the local one, or when there is no local list. The icon
     * and preference follow, and the message is shown if non-empty.
     */
    private void setShuffleMode(com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode newMode,
                                String message)
    {
        final com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode shuffleMode = newMode;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SHUFFLE)
            {
                // Only SHUFFLE reorders; switching to SEQUENTIAL just records the mode on the
                // playlist.
                playlist.shuffle();
            }
        }

        com.rennonex.asodfiaweradfzsdfs.Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the state in preferences.
        android.content.SharedPreferences settings = getSharedPreferences(
                "com.rennonex.asodfiaweradfzsdfs.AudioActivity",
                Context.MODE_PRIVATE);
        // The same preference file and key that getShuffleMode reads.
        if (settings != null)
        {
            android.content.SharedPreferences.Editor editor = settings.edit();

            // Write the state.
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
                (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing separate
     * toasts.
     */
    private android.widget.Toast toast = null;

    /**
     * A null or empty message shows nothing; the Toast is created on the first real message.
     */
    private void showToast(String message)
    {
        if ((message != null) &&
                (message.length() > 0))
        {
            if (toast == null)
            {
                toast = android.widget.Toast.makeText(
                        this,
                        "",
                        android.widget.Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * gives -1, together with the playlist's playback state name and current index, in this
     * activity's private preferences. refreshList reads listIndex to scroll back.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int itemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == -1)
            {
                itemPosition = 0;
            }

            android.content.SharedPreferences settings = getPreferences(
                    android.content.Context.MODE_PRIVATE);
            if (settings != null)
            {
                android.content.SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemPosition);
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
     * Set in onServiceConnected from the binder and cleared in onDestroy; every use checks it for
     * null.
     */
    private com.rennonex.asodfiaweradfzsdfs.AudioService audioService;

    /**
     * serviceBound turns true in onServiceConnected. bindRequested covers the time between
     * bindService and that callback, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;

	private boolean bindRequested = false;

    private boolean isPlayingThisPlaylist()
    {
        // True only when a service and a local list exist and playlist.matches accepts the
        // service's list; most UI updates depend on this test.
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Before API 23 the manifest permission alone allows writing system settings, so this reports
     * true there; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
		boolean canWrite;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

        return canWrite;
    }

	/**
	 * Both the OK and Cancel buttons go to executeListener, which tells them apart by its which
	 * argument. A dismissal with back or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
                           DialogInterface.OnClickListener executeListener,
                           DialogInterface.OnCancelListener cancelListener)
	{
		android.app.AlertDialog.Builder builder =
			new android.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, executeListener).
				setNegativeButton(android.R.string.cancel, executeListener).
				setOnCancelListener(cancelListener);

		builder.create().show();
	}

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available. The ringtone menu entry and setAsSound rely on it.
     */
    private boolean hasPhoneService()
    {
        android.telephony.TelephonyManager telephonyManager =
            (android.telephony.TelephonyManager)getSystemService(
                android.content.Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Replaces the refresh item with the refresh_progress layout. If the menu does not exist yet,
     * it records the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.rennonex.asodfiaweradfzsdfs.R.layout.refresh_progress);

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any recorded request, so a later
     * onCreateOptionsMenu does not show the spinner again.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The default until applyThemeColors runs; updateShuffleIcon and updateRepeatIcon tint with
     * these two fields.
     */
    private int activeColor = -536870913; // 0xdfffffff

    private int inactiveColor = -536870913; // 0xdfffffff

    /**
     * A playlistColor of -1 reads the text colour of the toolbar theme; any other value is used
     * directly. inactiveColor is derived from the active colour through the theme's secondary
     * colour, or equals it when the theme attribute is not set. Transport controls and times take
     * the active colour, while shuffle and repeat take the inactive one until their update methods
     * recolour them.
     */
    private void applyThemeColors(int playlistColor)
    {
        if (playlistColor == -1)
        {
            int activeThemeId = com.rennonex.asodfiaweradfzsdfs.ThemeUtils.getAttrResourceId(this,
                com.rennonex.asodfiaweradfzsdfs.R.attr.toolbar_theme);
            // An attribute id of 0 means the theme has no toolbar_theme, and activeColor keeps its
            // previous value.
            if (activeThemeId != 0)
            {
                activeColor = com.rennonex.asodfiaweradfzsdfs.ThemeUtils.getTextColor(
                    com.rennonex.asodfiaweradfzsdfs.ThemeUtils.getThemedContext(this, activeThemeId));
            }
        }
		else
		{
			activeColor = playlistColor;
		}

		inactiveColor = activeColor;
		int activeThemeId = com.rennonex.asodfiaweradfzsdfs.ThemeUtils.getAttrResourceId(this,
            com.rennonex.asodfiaweradfzsdfs.R.attr.toolbar_theme);
		if (activeThemeId != 0)
		{
			inactiveColor = com.rennonex.asodfiaweradfzsdfs.ThemeUtils.getSecondaryColor(
            com.rennonex.asodfiaweradfzsdfs.ThemeUtils.getThemedContext(this, activeThemeId), activeColor);
		}

		android.widget.ImageView playView = (android.widget.ImageView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		android.widget.ImageView pauseView = (android.widget.ImageView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		android.widget.TextView trackTitleView = (android.widget.TextView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}

		// This local shadows the currentTimeView field and is used only for tinting.
		android.widget.TextView currentTimeView = (android.widget.TextView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		android.widget.ImageView prevView = (android.widget.ImageView)findViewById(
				com.rennonex.asodfiaweradfzsdfs.R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		android.widget.ImageView nextView = (android.widget.ImageView)findViewById(
				com.rennonex.asodfiaweradfzsdfs.R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		android.widget.ImageView shuffleView = (android.widget.ImageView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		android.widget.ImageView repeatView = (android.widget.ImageView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		android.widget.TextView totalTimeView = (android.widget.TextView)findViewById(
					com.rennonex.asodfiaweradfzsdfs.R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * On connection it stores the service, refreshes the controls, restarts blinking if paused,
	 * and reconciles the lists. A matching non-empty service list replaces the local one; a
	 * missing or empty one receives the local list; a non-matching one keeps playing untouched.
	 * Autoplay is turned off in both of the first two cases.
	 */
	private android.content.ServiceConnection playbackConnection =
			new android.content.ServiceConnection()
	{
		public void onServiceConnected(android.content.ComponentName className,
				android.os.IBinder service)
		{
            com.rennonex.asodfiaweradfzsdfs.ServiceBinder binder = (com.rennonex.asodfiaweradfzsdfs.ServiceBinder) service;
            audioService = (com.rennonex.asodfiaweradfzsdfs.AudioService)binder.serviceReference.get();
			// Set here, not at bindService, because only now is audioService usable.
			serviceBound = true;

			updateSeekBar();

            // audioService is used here right after it was assigned from the binder.
            if (audioService.getState() == com.rennonex.asodfiaweradfzsdfs.AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

			if (playlist != null)
            {
                if (audioService != null)
                {
                    // Sync up with the player.
					com.rennonex.asodfiaweradfzsdfs.Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist != null) &&
							(servicePlaylist.size() != 0))
					{
						// When the lists match, the service's instance wins, so its current index
						// and order become what the screen shows.
						if (playlist.matches(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // From here playlist and the service's list are the same object, so
                            // index or order changes from either side are seen by both.
                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);

                            com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter adapter =
                                (com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                // The adapter is moved to the same shared object so that rows
                                // reflect the service's position.
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
					}
					else
					{
						// The service has no playlist yet; hand it this one.
						audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
					}

                    if (pendingRefresh)
                    {
                        // Play from the first track.
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }

			// Icons are redrawn from the preference values rather than from the service's list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(android.content.ComponentName classname)
		{
			// Only the bound flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Carries the service's current track over into newPlaylist and then hands newPlaylist to the
	 * service. It returns early, leaving the service untouched, when the service holds a list that
	 * newPlaylist does not match. For example, if the service is at index 3 on item X and
	 * newPlaylist has X at 3, 3 is kept; if X moved to 5, indexOf finds 5; if X is gone,
	 * newPlaylist keeps its own index.
	 */
	private void syncWithService(com.rennonex.asodfiaweradfzsdfs.Playlist newPlaylist)
	{
		if ((audioService != null) &&
                (newPlaylist != null))
		{
			// Sync up with the player.
			com.rennonex.asodfiaweradfzsdfs.Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				com.rennonex.asodfiaweradfzsdfs.Playlist.prepare();

				// Leave the index alone when the service holds this very playlist object.
                boolean canUpdatePlaylist = true;
				// Callers pass the playlist field itself, so this compares the service's list with
				// newPlaylist.
				if (servicePlaylist.isEqualTo(playlist))
                {
                    canUpdatePlaylist = false;
                }
                else if (!servicePlaylist.matches(newPlaylist))
                {
                    return;
                }

                if (canUpdatePlaylist)
				{
					// Keep the current track selected in the new playlist.
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while the new playlist's item there
					// is the item the service reports as current. Otherwise the item is searched
					// for again.
					if ((currentTrack == -1) ||
							(!newPlaylist.isValidIndex(currentTrack)) ||
							(!newPlaylist.getItem(currentTrack).matches(audioService.getCurrentItem())))
					{
						// The index is rebuilt from the item the service reports, first by item
						// and then by its uri.
						com.rennonex.asodfiaweradfzsdfs.AudioItem item = audioService.getCurrentItem();
                        currentTrack = -1;

						if (item != null)
						{
							// Look for the current item in the new playlist; if it is gone,
							// currentTrack stays -1.
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1)
							{
								// Not found; try by file name.
								currentTrack = newPlaylist.indexOf(item.uri);
							}
						}
					}

					// An index of -1, or any other invalid index, leaves newPlaylist's own current
					// index in place.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

                // The new list takes over the service's playback state so that it reports the same
                // state as the player.
                newPlaylist.playbackState = audioService.getState();
			}

            // Reached both when the service had no playlist and when it held this same one.
            // startIndex is reset to 0 with every setPlaylist in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
		}
	}

	/**
	 * Places a list built by an expander that carries only the id, source, modes and class name
	 * into the manager's slot. It then asks the manager to expand the four track arrays and save
	 * the result to the json file. PlaylistManagerReceiver handles PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING, and the spinner starts at once.
	 */
	private void expandPlaylist()
	{
		android.content.Intent intent = new android.content.Intent(
				"com.rennonex.asodfiaweradfzsdfs.Audio283095.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio283095_PlaylistManager.class);

		com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistExpander expander =
                new com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistExpander(this);

		// The same id that onCreate gives the list built from resources.
		expander.playlistId = "Audio283095/playlist_768836_703316_283095";
        expander.source = com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
		Audio283095_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
            com.rennonex.asodfiaweradfzsdfs.R.array.Audio283095_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio283095_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio283095_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio283095_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283095_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Selects the position in the local list. When the adapter has an item there and a service
	 * exists, it gives the service this list and sends a play intent with that index. If the
	 * service is not bound, it also binds with the same intent.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter adapter =
				(com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter)recyclerView.getAdapter();
		// Without an adapter or an item at the position, only the local current index changes.
		com.rennonex.asodfiaweradfzsdfs.AudioItem item = (adapter != null)
				? (com.rennonex.asodfiaweradfzsdfs.AudioItem)adapter.getItem(position) : null;
		if ((item != null) &&
				(audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// Autoplay is turned off because the explicit play intent below starts the chosen
			// track.
			audioService.setAutoPlay(false);

			android.content.Intent intent = new android.content.Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
			startService(intent);

			// Reset so that the next updateSeekBar takes the new track's title from the service.
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				// The play intent doubles as the bind intent; onServiceConnected then finishes the
				// setup.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * On the first call it creates the PlaylistAdapter with this activity as context, click
	 * listener and context-menu listener; later calls only swap its playlist. It then scrolls to
	 * the saved listIndex and, if a refresh is pending, starts track 0 when the service is
	 * stopped, or paused on another list.
	 */
	void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter(this, this, this, playlist,
						com.rennonex.asodfiaweradfzsdfs.R.layout.audio_list_row_audio283095));
			}
			else
			{
				com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter adapter =
						(com.rennonex.asodfiaweradfzsdfs.PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			android.content.SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				// Defaults to the top row when savePlaylistState has not stored a position yet.
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh &&
					(playlist != null) &&
					(audioService != null))
			{
				boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
				// A service playing anything, or paused on this list, is left alone; the pending
				// flag is cleared in either case.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isServicePlaylist))
				{
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions are ignored; RecyclerView reports NO_POSITION as -1.
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

    /**
     * Each added item's id is the list position and its group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected reads both values back.
     */
    @Override
    public void onCreateItemContextMenu(android.view.ContextMenu menu,
                                  int position)
    {
		if ((playlist != null) &&
                (playlist.isValidIndex(position)))
		{
			com.rennonex.asodfiaweradfzsdfs.AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				// The item's title becomes the menu header.
				menu.setHeaderTitle(item.title);

				// We have an item, so allow them to bring up the track info.
				menu.add(6,
                        position,
                        0,
                        com.rennonex.asodfiaweradfzsdfs.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(
                        com.rennonex.asodfiaweradfzsdfs.R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that hasPhoneService accepts.
			if ((ringtoneEnabled) && (hasPhoneService()))
			{
				menu.add(1, position, 0,
                        com.rennonex.asodfiaweradfzsdfs.R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0,
                        com.rennonex.asodfiaweradfzsdfs.R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0,
                        com.rennonex.asodfiaweradfzsdfs.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0,
                        com.rennonex.asodfiaweradfzsdfs.R.string.audio_context_menu_share);
			}
		}
    }

    /**
     * The item id is the list position, and -1 goes to the base class. Groups 1 to 3 check
     * write-settings first, 4 shares, 6 opens the info progress dialog, and 11 to 19 act on the
     * cache service and playback. Unknown groups return the base result directly; every other
     * group ends with handled set to true after the switch.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int position = item.getItemId();

        boolean handled = false;

        if (position != -1)
        {
			switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Passes the position as the second argument, which becomes
                            // pendingPermissionType and then setAsSound's playlist index.
                            requestSaveAction(1, position);
                        }
                        else
                        {
                            // Without write-settings access, the user is sent to the system
                            // settings screen first, and onActivityResult with code 50 resumes the
                            // request.
                            requestSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveAction(2, position);
                        }
                        else
                        {
                            requestSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveAction(3, position);
                        }
                        else
                        {
                            requestSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        android.content.Intent intent = null;

                        if (playlist != null)
                        {
                            com.rennonex.asodfiaweradfzsdfs.AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);

                                // buildNowPlayingText wraps even an empty title in listening_to,
                                // so the display-name fallback applies only when that string is
                                // itself empty.
                                if (text.length() == 0)
                                {
                                    text = getString(com.rennonex.asodfiaweradfzsdfs.R.string.listening_to, com.rennonex.asodfiaweradfzsdfs.DisplayNames.getName(this, themeId));
                                }

                                intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();

                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                            intent = null;
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null)
                    {
                        com.rennonex.asodfiaweradfzsdfs.AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();

                            // Stored before showDialog(3) because onPrepareDialog starts the
                            // lookup from gettingTrackInfo.
                            gettingTrackInfo = audioItem;

                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the item with autoplay: through the bound cache service when
                // available, otherwise with a DOWNLOAD intent carrying AUTOPLAY true. Live and
                // non-downloadable items are skipped.
                case 11:
                    if (playlist != null)
                    {
                        com.rennonex.asodfiaweradfzsdfs.AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                    false,
                                    true);
                            } else {
                                android.content.Intent intent = new android.content.Intent(
                                    "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    com.rennonex.asodfiaweradfzsdfs.AudioCacheService.class
                                );

                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same as group 11, but the fallback intent carries AUTOPLAY false and the direct
                // call passes false as its last argument.
                case 12:
                    if (playlist != null) {
                        com.rennonex.asodfiaweradfzsdfs.AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                    false,
                                    false);
                            } else {
                                android.content.Intent intent = new android.content.Intent(
                                    "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    com.rennonex.asodfiaweradfzsdfs.AudioCacheService.class
                                );

                                intent.putExtra(
                                    "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
                                    false);

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    // A download is cancelled only through a bound cache service; there is no
                    // intent fallback here.
                    if ((playlist != null) && (cacheService != null)) {
                        com.rennonex.asodfiaweradfzsdfs.AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(
                                audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen position, exactly as a row tap does.
                case 14:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 16:
                    // Pauses only when the row is the service's current track in this list;
                    // otherwise nothing is sent.
                    if ((audioService != null) && (playlist != null)) {
                        boolean deleted = false;

                        if ((playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                            deleted = true;
                        }

                        if (deleted) {
                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);

                            android.content.Intent intent2 = new android.content.Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                            startService(intent2);
                        }
                    }
                    break;

                case 17:
                    // Same test as group 16, but sends the stop action instead of pause.
                    if ((audioService != null) && (playlist != null)) {
                        boolean deleted = false;

                        if ((playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                            deleted = true;
                        }

                        if (deleted) {
                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);

                            android.content.Intent intent2 = new android.content.Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                            startService(intent2);
                        }
                    }
                    break;

                case 18:
                    // Rewinds the current track to 0 when the row is the service's current one.
                    // The stored progress is reset for any row while the cache service is bound,
                    // and the list is redrawn whenever either change happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean deleted = false;

                        if ((playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                            deleted = true;
                        }

                        if (deleted) {
                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position),
                                    0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position),
                                0);
                        }

                        if ((deleted) || (cacheService != null)) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes the item's cached file, through the bound cache service or with a
                    // DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        com.rennonex.asodfiaweradfzsdfs.AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                android.content.Intent intent = new android.content.Intent(
                                    "com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    com.rennonex.asodfiaweradfzsdfs.AudioCacheService.class);

                                intent.putExtra(
                                    "com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
                                    audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
		else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

	/**
	 * Stores the pending pair and asks the user to open the system write-settings screen for this
	 * package. onActivityResult with code 50 then continues the request, and any other button or a
	 * dismissal drops it.
	 */
	private void requestSettingsPermission(final int requestCode,
                                           final int soundType)
	{
		pendingRequestCode = requestCode;
		pendingPermissionType = soundType;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,
                                int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						android.content.Intent intent = new android.content.Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package scheme opens this app's own entry on the write-settings
						// screen.
						intent.setData(android.net.Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(com.rennonex.asodfiaweradfzsdfs.R.string.write_settings_permission_request),
                listener,
				new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * The first argument is used as the playlist index and the second as a RingtoneManager type.
	 * It needs mounted external storage, a playlist, a valid index and a non-live item, and
	 * ringtones also need phone service. It then sends the item, folder and type to
	 * SetRingtoneService; each failed condition shows its own toast instead.
	 */
	private void setAsSound(int requestCode,
                            int soundType)
	{
		String state = android.os.Environment.getExternalStorageState();

		if (android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				com.rennonex.asodfiaweradfzsdfs.AudioItem item = null;
				if (playlist.isValidIndex(requestCode))
				{
					item = playlist.getItem(requestCode);
				}
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(
								this,
								getString(com.rennonex.asodfiaweradfzsdfs.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds are allowed on devices without phone
						// service; only ringtones are refused there.
						if ((hasPhoneService()) ||
                                (soundType != android.media.RingtoneManager.TYPE_RINGTONE))
						{
							// Start the ringtone service.
							android.content.Intent addIntent = new android.content.Intent(
									this,
                                    com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.class);
							addIntent.putExtra(
                                    "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM",
                                    item);
							addIntent.putExtra(
                                    "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
							addIntent.putExtra(
                                    "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
							startService(addIntent);
						}
						else
						{
							Toast.makeText(
								this,
								com.rennonex.asodfiaweradfzsdfs.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(
                            this,
                            com.rennonex.asodfiaweradfzsdfs.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, com.rennonex.asodfiaweradfzsdfs.R.string.error_no_playlist, Toast.LENGTH_LONG).
					show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(com.rennonex.asodfiaweradfzsdfs.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound for toast messages. Any value other than the three RingtoneManager types
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String soundName;

		switch (soundType)
		{
			case android.media.RingtoneManager.TYPE_RINGTONE:
				soundName = getString(com.rennonex.asodfiaweradfzsdfs.R.string.ringtone);
				break;

			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(com.rennonex.asodfiaweradfzsdfs.R.string.notification_sound);
				break;

			case android.media.RingtoneManager.TYPE_ALARM:
				soundName = getString(com.rennonex.asodfiaweradfzsdfs.R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundName;
	}

	/**
	 * Clears the lookup task and item, as showTrackInfo does, and opens the info dialog scrolled
	 * to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoTask = null;

		gettingTrackInfo = null;

		// Resets the scroll so that the next info starts at the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup state at once. The rest is posted to the handler, so it runs on the main
	 * thread whatever thread calls this: it removes progress dialog 3, fills the info fields, and
	 * opens dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final com.rennonex.asodfiaweradfzsdfs.AudioItem item,
							   final com.rennonex.asodfiaweradfzsdfs.StreamMetadata metadata)
	{
		trackInfoTask = null;

		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					// Runs before showDialog(2) so that onPrepareDialog finds the new field
					// values.
					setTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(com.rennonex.asodfiaweradfzsdfs.AudioItem item,
							  com.rennonex.asodfiaweradfzsdfs.StreamMetadata metadata)
	{
		// Metadata is compared by reference with StreamMetadata.empty(), so only a different
		// object counts as real metadata.
		if ((metadata != null) &&
				(metadata != com.rennonex.asodfiaweradfzsdfs.StreamMetadata.empty()))
		{
			String newline = System.getProperty("line.separator");

			// With a song title, it sits two line breaks below the item title; for example "Radio
			// X", blank line, "Song".
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, each from a formatted string resource.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(com.rennonex.asodfiaweradfzsdfs.R.string.metadata_status_online)
							: getString(com.rennonex.asodfiaweradfzsdfs.R.string.metadata_status_offline))
					.append(newline)
					.append(getString(com.rennonex.asodfiaweradfzsdfs.R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(com.rennonex.asodfiaweradfzsdfs.R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(com.rennonex.asodfiaweradfzsdfs.R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(newline)
					.append(getString(com.rennonex.asodfiaweradfzsdfs.R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always emptied here, so onPrepareDialog hides those sections;
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// An address is new unless it is the one that last failed.
	private boolean isNewHtml(String address)
	{
		// A null address is never new.
		return (address != null) &&
				(!address.equals(lastBadHtml));
	}

	private boolean isCached(String address)
	{
		// True only when the cache service is bound, the address is non-empty and a file exists at
		// the path the service gives for it. The sync task uses this to find entries marked
		// downloaded whose file is gone.
		return (cacheService != null) &&
				(address != null) &&
				(address.length() > 0) &&
				(new File(cacheService.getItemPath(address)).exists());
	}

	/**
	 * Stores the cache service from the binder and loads Audio283095_cache.dat into it. A
	 * disconnect clears cacheBound and cacheConnectionState.
	 */
	private android.content.ServiceConnection cacheConnection =
            new android.content.ServiceConnection()
    {
        public void onServiceConnected(android.content.ComponentName className,
                                       android.os.IBinder service)
        {
            com.rennonex.asodfiaweradfzsdfs.ServiceBinder binder = (com.rennonex.asodfiaweradfzsdfs.ServiceBinder)service;

            cacheService = (com.rennonex.asodfiaweradfzsdfs.AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.loadCache("Audio283095_cache.dat");
        }

        public void onServiceDisconnected(android.content.ComponentName classname)
        {
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

	// Functional switches
	private boolean ringtoneEnabled = true;

	/**
	 * Each switch controls both whether its context-menu entry is added and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean notificationSoundEnabled = true;

	private boolean alarmSoundEnabled = true;

	private boolean shareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the share item in the action bar or removes it.
     */
    private boolean shareMenuEnabled = true;

	/**
	 * Always looks the seek bar up again. When the service plays this list, it enables the bar,
	 * sets its maximum to the duration, shows position and total, restarts progressUpdater while
	 * playing, attaches the seek listener and syncs the play and pause buttons; otherwise it
	 * disables the bar. A position or duration of -1 shows 0:00.
	 */
	private void updateSeekBar()
	{
        seekBar = (android.widget.SeekBar)
                findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) &&
                    (isPlayingThisPlaylist()))
            {
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when titleView was reset to null,
					// as playTrack and onStop do.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int current = audioService.getPosition();
					if (current != -1)
					{
						seekBar.setProgress(current);

						String time = com.rennonex.asodfiaweradfzsdfs.TimeFormatter.format(current);

						setCurrentTime(time);
					}
					else
					{
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1)
					{
						String time = com.rennonex.asodfiaweradfzsdfs.TimeFormatter.format(total);

						setTotalTime(time);
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// progressUpdater then re-posts itself every 1000 ms for as long as the
						// service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list; the
                        // elapsed-time label follows the drag whenever a service exists.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(com.rennonex.asodfiaweradfzsdfs.TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

				// The buttons follow the service's actual playing state rather than the broadcast
				// that triggered this call.
				updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
	}

	/**
	 * Updates the bar and label from the service position and re-posts itself every second while
	 * the service is playing. The chain ends when playback stops, or when seekBar or audioService
	 * is null.
	 */
	private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int current = audioService.getPosition();
                    if (current != -1)
                    {
                        seekBar.setProgress(current);

                        String time = com.rennonex.asodfiaweradfzsdfs.TimeFormatter.format(current);

                        setCurrentTime(time);
                    }
                    else
                    {
                        // ProgressBar clamps the -1 position to its minimum, so the bar shows 0.
                        seekBar.setProgress(current);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	// Toggles the elapsed time on and off.
    private Runnable blinkEvent = new Runnable() {
        public void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible holds the phase applied on this run and is flipped afterwards, so
                // consecutive runs alternate between visible and invisible.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

	/**
	 * Drives blinkEvent. It is started when playback pauses, and stopped on the other states and
	 * in onDestroy.
	 */
	private com.rennonex.asodfiaweradfzsdfs.BlinkController blinker =
			new com.rennonex.asodfiaweradfzsdfs.BlinkController(blinkEvent);

	// Brings the cache service's item states in line with the playlist and the player.
	final class CacheSyncTask extends android.os.AsyncTask
	{
		/**
		 * Runs on a worker thread and reads the activity's fields directly. For each playlist item
		 * known to the cache, it clears the downloaded flag when caching is off or the file is
		 * gone, starts queued downloads when auto-download is on, and turns PLAYING or STREAMING
		 * into STOPPED for items no longer current. The service's current item is then marked
		 * STREAMING, PLAYING or PAUSED. It returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;

			if ((playlist != null) && (cacheService != null))
			{
				boolean cachingEnabled = com.rennonex.asodfiaweradfzsdfs.CacheSettings.isCacheEnabled();
				boolean queueEnabled = com.rennonex.asodfiaweradfzsdfs.CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, isServicePlaylist is false, which
					// already keeps every row out of the current-item branches below.
					com.rennonex.asodfiaweradfzsdfs.AudioItem currentItem = isServicePlaylist
							? audioService.getCurrentItem()
							: com.rennonex.asodfiaweradfzsdfs.AudioItem.empty();
					int count = playlist.size();

					changed = false;
					// The loop checks isCancelled on each pass, so cancelling in onStop ends it
					// early.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						com.rennonex.asodfiaweradfzsdfs.AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);

							if (cacheService.containsItem(uri))
							{
								com.rennonex.asodfiaweradfzsdfs.CacheItem cacheItem = cacheService.getItem(uri);
								// For example, with caching disabled an entry marked downloaded is
								// cleared even though its file still exists.
								if (cacheItem.downloaded && !(cachingEnabled && isCached(uri)))
								{
									cacheService.setItemDownloaded(uri, false);
									changed = true;
								}

								com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState status = cacheItem.state;
								if (queueEnabled && (status == com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState.QUEUED))
								{
									// A queued entry starts downloading only if the item is
									// downloadable and not a live stream.
									if (trackItem.isDownloadable() && !trackItem.type.isLive())
									{
										cacheService.download(trackItem.uri, false, false);
									}
								}
								else if (((status == com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState.PLAYING) ||
										(status == com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState.STREAMING)) &&
										(!isServicePlaylist || !isCurrent))
								{
									cacheService.setItemStatus(uri, com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Only the service's current track is marked; a stopped service marks
							// nothing.
							if (isServicePlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setItemStatus(uri, com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setItemStatus(uri, com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setItemStatus(uri, com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flags are checked against the cache
					// files.
					int count = playlist.size();

					changed = false;
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						com.rennonex.asodfiaweradfzsdfs.AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (cacheService.containsItem(uri) &&
									cacheService.getItem(uri).downloaded &&
									!(cachingEnabled && isCached(uri)))
							{
								cacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread; the list is redrawn only when the task was not cancelled
			// and something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (recyclerView != null))
			{
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
