/*
 * Runs a screen that lists one playlist's audio tracks and drives playback through a bound
 * AudioService. Audio283088_PlaylistManager loads, expands and saves the list, and it reports back
 * through broadcasts that PlaylistManagerReceiver applies. onCreate either builds the list from
 * resource arrays or asks the manager for it. onStart binds the player service and registers the
 * receivers, and onStop undoes both. The playlist field is the shared state: clicks, menus and
 * receivers move its current index or hand it to the service. Shuffle and repeat modes are stored
 * in one named preferences file and copied to both lists. Track info is fetched in the background
 * behind progress dialog 3 and shown in dialog 2.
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

import com.rennonex.asodfiaweradfzsdfs.AudioService.PlaybackState;
import com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState;
import com.rennonex.asodfiaweradfzsdfs.Playlist.AdvanceReason;
import com.rennonex.asodfiaweradfzsdfs.Playlist.PlaylistSource;
import com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode;
import com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button wired in onCreate, and it is passed
 * three times to the PlaylistAdapter that refreshPlaylistView creates. That adapter reports row
 * taps to onItemClick and context menu requests to onCreateItemContextMenu.
 */
public class Audio283088 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Created in onCreate. savePlaylistPosition reads the first fully visible row from it, and
	 * refreshPlaylistView scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for five playback actions and unregistered in onStop, so it only
	 * updates this screen while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react when this activity's playlist is the one being played.
			if (isCurrentPlaylistPlaying())
			{
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					// valueOf needs the extra to name a PlaybackState constant exactly. A missing
					// or unknown name throws.
					PlaybackState state = PlaybackState.valueOf(stateName);

					switch (state)
					{
						// A new track is starting. The title comes from the service, the pause
						// button shows, and the time display resets to 0:00 before the first
						// position broadcast arrives.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						// The title is cleared on stop unless it already shows the no-track text,
						// so that text survives a stop.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						// updateSeekBar sets the bar's range and position and starts the
						// once-a-second progress updates.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// The play button is shown again, and the current time blinks until a
						// Preparing, Playing or Stopped state stops it.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Every state change redraws the rows, so the adapter shows the list's new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as the bar's maximum, which
						// updateSeekBar takes from getDuration. A missing extra reads as 0.
						int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}

				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track string. A non-empty text is still blanked
					// while the service is stopped, unless the no-track string is showing. For
					// example, the text "Song" arriving while stopped with the title "Other" sets
					// the title to "".
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				}

				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing needed here
				}

				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result and error actions. Its handler takes
	 * no action on either one.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{

		}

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
	 * Applies the results of load, expand, save and error broadcasts from the playlist manager. It
	 * is registered in onStart and removed in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be computed before the playlist field is replaced. The service counts
				// as current when it has no list yet or its list matches the list this activity
				// showed until now.
				boolean playerIsCurrent = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				// The modes are read from preferences and stamped onto the loaded list, so the
				// saved user choices win over whatever modes the file held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shufflePlaylist = getShuffleMode();
				Playlist newList = Audio283088_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shufflePlaylist;
					// syncServicePlaylist keeps the service's current track when its list matches
					// the new one. It returns without handing the list over when the service plays
					// an unrelated list.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Saves the list back through the manager. savePlaylist also makes it the
					// manager's current playlist.
					savePlaylist();

					// If the activity list is playing, change the player list, too.
					if (playerIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Blink the time while the service is paused.
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list could be loaded, the list is rebuilt from resources instead.
				// The result arrives later as PLAYLIST_EXPANDED, or as ERROR.
				expandPlaylist();
			}

			// Expansion also saves the playlist, so it doesn't need to be saved here.
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playerIsCurrent = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shufflePlaylist = getShuffleMode();
				Playlist newList = Audio283088_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shufflePlaylist;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					// If the activity list is playing, change the player list, too.
					if (playerIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the refresh spinner that expandPlaylist started. This runs even when the
				// manager returned no list.
				collapseRefreshAction();
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						// Only an expansion failure has UI to undo, the spinner. Other error
						// statuses are ignored here.
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Cache status check task -----------------------------------------------
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before the task runs. Both doInBackground and onPostExecute dereference
		 * it without a null check.
		 */
		Audio283088 activity;

		@Override
		protected final void onCancelled()
		{

		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Brings the cache state of each playlist item in line with the player and the files on disk.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// A downloaded mark survives only while caching is enabled and the cached file
				// exists. With caching disabled, every downloaded item in the list is marked not
				// downloaded.
				boolean cleanup = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playerIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays a different list, AudioItem.empty() is used as the
					// current item, and playerIsCurrent keeps every status update below from
					// running.
					AudioItem currentItem = playerIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count; ++i)
					{
						// Cancellation is checked before each item, so cancel(true) from onStop
						// ends the loop at the next item.
						if (!isCancelled())
						{
							AudioItem item = activity.playlist.getItem(i);
							if (item != null)
							{
								String key = item.uri;
								boolean thisItem = item.matches(currentItem);
								if (activity.cacheService.containsItem(key))
								{
									CacheItem cacheItem = activity.cacheService.getItem(key);
									// For example, a cached item with downloaded set and caching
									// enabled keeps its mark only if cacheFileExists finds its
									// file on disk.
									if (cacheItem.downloaded && !(cleanup && activity.cacheFileExists(key)))
									{
										activity.cacheService.setItemDownloaded(key, false);
										changed = true;
									}
									CacheState state = cacheItem.state;
									// A queued item starts downloading when auto-download is on,
									// unless its type is a live stream.
									if (autoDownload && state == CacheState.QUEUED)
									{
										if (item.isDownloadable())
										{
											if (!item.type.isLive())
												activity.cacheService.download(item.uri, false, false);
										}
									}
									else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
									{
										// A row still marked playing or streaming is reset to
										// STOPPED when it is not the service's current track of
										// this list.
										if (!playerIsCurrent || !thisItem)
										{
											activity.cacheService.setItemStatus(key, CacheState.STOPPED);
											changed = true;
										}
									}
								}
								// The list must be playing, and this track must be the current track to update the status.
								if (playerIsCurrent && thisItem)
								{
									// The current track gets STREAMING or PLAYING depending on the
									// service's source, or PAUSED. Any other service state leaves
									// its status unchanged.
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setItemStatus(key, CacheState.STREAMING);
											changed = true;
										}
										else
										{
											activity.cacheService.setItemStatus(key, CacheState.PLAYING);
											changed = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setItemStatus(key, CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
						else
							break;
					}
				}
				else
				{
					// With no player bound, only the downloaded marks are reconciled. The playback
					// statuses are left as they are.
					for (int i = 0, count = activity.playlist.size(); i < count; ++i)
					{
						if (!isCancelled())
						{
							AudioItem item = activity.playlist.getItem(i);
							if (item != null)
							{
								String key = item.uri;
								if (activity.cacheService.containsItem(key)
									&& activity.cacheService.getItem(key).downloaded
									&& !(cleanup && activity.cacheFileExists(key)))
								{
									activity.cacheService.setItemDownloaded(key, false);
									changed = true;
								}
							}
						}
						else
							break;
					}
				}
			}

			// The raw AsyncTask type works with Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changedItems = ((Boolean)result).booleanValue();
			// The rows are redrawn only when a status changed and the task was not cancelled.
			if (!isCancelled() && changedItems)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource.
		return Audio283088.this.getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Stores the first fully visible row, plus the list's playback state and current index, in
	 * this activity's private preferences. refreshPlaylistView reads listIndex back to restore the
	 * scroll position. It is called from onPause and before a manual refresh.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// The value is -1 when no row is completely visible, for example with an empty list.
			// It is stored as 0 instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes on pausing or refreshing.
					editor.commit();
				}
			}
		}
	}

	private static boolean initialized = true;

	/**
	 * A vibrantColor of -1 means no swatch color, so the controls keep their background.
	 * applyColorTheme treats a -1 light color the same way and falls back to the toolbar theme's
	 * text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)Audio283088.this.findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyColorTheme(lightVibrantColor);
	}

	/**
	 * True whenever the service holds a list matching this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null &&
			(playlist != null && playlist.matches(audioService.getPlaylist())));
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		String label;

		switch (soundType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	/**
	 * Routes every control button. Play, pause and stop go to the service as intents. Previous and
	 * next only move the local index when the service is on another list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play first hands this screen's list to the service, so pressing it switches
					// playback to this list even if another list was playing. The track index is
					// the list's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio283088.this, audioService.getClass());
					int argIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", argIndex);
					intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio283088.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio283088.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on this list it changes the track itself. Otherwise only the
				// local current index moves and the rows redraw, and nothing starts playing.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						Audio283088.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Audio283088.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
						Audio283088.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Audio283088.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The pause button shows only when asked to and the service is on this list, and the play
	 * button shows in every other case, so exactly one of the two is visible. Both buttons are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		boolean showPause = showPauseButton && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)Audio283088.this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)Audio283088.this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Preferences come first. When the preferences object exists, the result is the stored mode or
	 * OFF, and never null, so the playlist and service fallbacks apply only when
	 * getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences p = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
			MODE_PRIVATE);
		if (p != null)
		{
			// A stored string that is not a RepeatMode name makes valueOf throw.
			mode = RepeatMode.valueOf(p.getString("REPEAT_MODE",
				RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applies the mode to the service, the activity's list, the indicator and the preferences file
	 * in one step. Menu callers pass null to skip the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences p = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
			MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK is the only mode with its own icon. ALL_TRACKS reuses the OFF icon and is told
	 * apart only by the active color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getRepeatMode, but stored under the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences p = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
			MODE_PRIVATE);
		if (p != null)
		{
			mode = ShuffleMode.valueOf(p.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Turning shuffle on reshuffles the activity's list. Switching to SEQUENTIAL only sets the
	 * mode and does not reorder anything here.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist playerList = null;
		if (audioService != null)
			playerList = audioService.getPlaylist();

		if (playerList != null)
		{
			playerList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when it does not already share the activity
				// list's order, so the two stay in step after a single shuffle. With no activity
				// list it is always shuffled.
				if (playlist == null || !playerList.hasSameOrder(playlist))
					playerList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences p = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
			MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps whatever drawable is set and only switches to the active color.
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Brings both indicators in line with the stored modes, for example after a new list is loaded
	 * or the service connects.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * statusText mirrors the shown title. It is saved in instance state and compared against the
	 * no-track string in the receivers. The title view is cached lazily, and onStop and playTrack
	 * clear the cache.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Also looks up and caches the seek bar if needed before zeroing it and the current time.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The blinker flips the current time's visibility on each run; see the blinker field.
	 */
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Forces the time visible again, so stopping mid-blink never leaves it hidden. It does nothing
	 * until setCurrentTime has cached currentTimeView.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One Toast instance is reused and only its text changes, so successive mode changes reuse the
	 * same toast. Empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles menu items, and passes unhandled ones to the base class. The repeat items count as
	 * handled only when a playlist exists, and the shuffle items leave handled false, so the base
	 * class sees those too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					Audio283088.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Without a playlist, the menu repeat choice is not applied.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// The shuffle choice is applied even without a playlist, reaching the service's list
			// and the preferences file.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is saved first, so the expanded list reopens at the same row
			// through refreshPlaylistView.
			savePlaylistPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.share)
		{
			// The share text comes from the service's now-playing text when a track is prepared,
			// with the URI added for remote items. Otherwise it is built from the activity's
			// current item. For example, text "Song A" on a remote item with URI u gives the
			// listening_to text for "Song A" followed by a space and u.
			String trackTitle = "";
			if (audioService != null && audioService.isPrepared())
			{
				String serviceText = audioService.getNowPlayingText();
				if (serviceText != null && serviceText.length() > 0
					&& (!serviceText.equals(getString(R.string.no_track))))
					trackTitle = getString(R.string.listening_to, serviceText);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				trackTitle = buildTrackTitle(currentItem);
			}
			// When nothing else produced text, the app's display name is shared instead.
			if (trackTitle.length() == 0)
				trackTitle = getString(R.string.listening_to, DisplayNames.getName(Audio283088.this, appNameId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(intent);
			handled = true;
		}
		else if (id == R.id.goto_current_track)
		{
			// This item only tells the user that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Every key written here is read back in onCreate. A pending lookup item is stored as a
	 * Parcelable, so the lookup resumes after recreation. The scroll offset is taken from the live
	 * view only while the info dialog is showing; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Reading the scroll view here captures where the user had scrolled in the description.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				MenuItem enable = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (enable != null)
					enable.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode)
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				// The default case falls through into OFF, so an unexpected mode checks the Off
				// entry.
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem enable = subMenu.findItem(itemId);
				if (enable != null)
					enable.setChecked(true);
			}
		}


		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Removes the share item when sharing is disabled and the refresh item when the list is not
	 * expandable. The refresh item is cached for the spinner helpers.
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
		// If an expansion started before the menu existed, expandRefreshAction only set
		// startProgressWhenReady, and the spinner is applied now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				expandRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved fields, and then
	 * obtains the playlist in one of three ways: wait for a manager load already running, ask the
	 * manager to load the saved list, or build it from resources directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio283088_activity_title);

		// The stub is replaced by the music_controls layout. An inflated id of -1 lets the
		// inflated root keep the id from its layout, and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View view = musicControls.inflate();
			if (view == null)
				musicControls.setVisibility(View.GONE);
		}

		// Each control forwards its clicks to onClick, which tells them apart by view id.
		if (playButton == null)
			playButton = (ImageButton)Audio283088.this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(Audio283088.this);
		if (pauseButton == null)
			pauseButton = (ImageButton)Audio283088.this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(Audio283088.this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(Audio283088.this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(Audio283088.this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(Audio283088.this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(Audio283088.this);
		// setHasFixedSize tells RecyclerView that content changes do not alter its size, so it can
		// skip a full re-layout.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio283088.this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1)
			appNameId = DisplayNames.getDefaultId(this);
		// Becomes true when a track info lookup was pending at save time.
		boolean blocking = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			if ((pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null)
				blocking = true;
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
		refreshPending = false;
		// A load still running from an earlier instance is not started again. Its broadcasts reach
		// the receiver that onStart registers.
		boolean isLoading = Audio283088_PlaylistManager.isLoading(this);
		if (isLoading)
		{
			// Loading will be listened for in onStart.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283088_track_types,
					R.array.Audio283088_track_files);
			if (Audio283088_PlaylistManager.isExpanding(this))
			{
				// Expansion will be listened for in onStart.
				expandRefreshAction();
			}
		}
		else
		{
			// Only expandable lists go through the manager. They also get a refresh menu action.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio283088_track_types,
				R.array.Audio283088_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Load the saved playlist; it is refreshed once it is a day old.
				long maxAgeMillis = (!blocking) && (!showingTrackInfo) ?
					86400000L : 0L;
				// For example, a fresh start with no pending lookup and no open info dialog passes
				// 86400000. A pending lookup or an open info dialog passes 0.
				loadPlaylistWithMaxAge(maxAgeMillis);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays, with
				// the stored modes and this class's name. Its id is the same one expandPlaylist
				// uses.
				Playlist.PlaylistExpander info = new Playlist.PlaylistExpander(Audio283088.this);
				info.playlistId = "Audio283088/playlist_768836_703316_283088";
				info = info.fromResources(Audio283088.this,
					R.array.Audio283088_track_files,
					R.array.Audio283088_track_titles,
					R.array.Audio283088_track_descriptions,
					R.array.Audio283088_track_types);
				info.source = PlaylistSource.AUTOMATIC;
				info.shuffleMode = getShuffleMode();
				info.repeatMode = getRepeatMode();
				String className = Audio283088.this.getClass().getName();
				info.className = className;
				playlist = info.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this,
			(LinearLayout)Audio283088.this.findViewById(R.id.contentAdLayout));
		final Display display = (((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes applyColorTheme take the toolbar theme's colors until onToolbarSwatchReady
		// supplies a swatch color.
		applyColorTheme(-1);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative indices, such as -1 for a row with no position, are ignored.
	 */
	@Override
	public void onItemClick(int listIndex)
	{
		if (listIndex >= 0)
		{
			playTrack(listIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * True for any non-null text that differs from the last failed text. For example, with
	 * lastBadHtml "x", "x" gives false and "y" gives true.
	 */
	private boolean isNewHtml(String currentHtml)
	{
		return currentHtml != null && (!currentHtml.equals(lastBadHtml));
	}

	/**
	 * True only with a bound cache service, a non-empty key and an existing file at the path the
	 * service gives for that key.
	 */
	private boolean cacheFileExists(String key)
	{
		return cacheService != null && key != null && key.length() > 0
			&& new File(cacheService.getItemPath(key)).exists();
	}

	/**
	 * Combines title, artist, album and year, and adds the URI for remote items. For example,
	 * title "T", artist "A" and year "Y" with no album give "T (A, Y)". An item without a title
	 * uses its URI alone. The result is always wrapped in the listening_to string.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Remote items also carry their URI, separated from the title by a space.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackTitle = title;
			}
			else
			{
				// A null or empty URI leaves the inner text empty.
				String path = item.uri;
				if (path != null && path.length() > 0)
					trackTitle = item.uri;
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	// Fills in the track info fields from the item and its stream metadata and shows the track info dialog.
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			// The work is posted to the handler, so the dialog changes run on the thread that
			// created the activity, whichever thread the listener was called from.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// With no metadata, only the item's own title is shown and the statistics
					// section stays empty.
					if (metadata == null || metadata == StreamMetadata.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						// For example, item title "Radio" and song title "Tune" give "Radio", a
						// blank line, then "Tune".
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Five lines follow: online or offline, current and unique listeners,
						// peak, maximum, and bitrate.
						trackInfoShoutcast =
							(metadata.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								newline +
							getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners) +
								newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields must be set before showDialog(2), because onPrepareDialog fills
					// the views from them.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Readies the info dialog for a finished lookup: the request is cleared, so a state save
	 * records no pending fetch, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Posted when the asset for a track cannot be opened. It closes the progress dialog, shows a
	 * toast and opens the info dialog with the fields as they currently stand.
	 */
	final class AudioItemErrorRunnable implements Runnable
	{
		Audio283088 activity;
		AudioItem item;

		AudioItemErrorRunnable(Audio283088 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Posted when dialog 3 is prepared with no pending item.
	 */
	final class AudioItemNullRunnable implements Runnable
	{
		Audio283088 activity;

		AudioItemNullRunnable(Audio283088 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress. Any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progress;
		switch (id)
		{
		// The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach it. Both OK and cancel clear showingTrackInfo, so a later state save records
		// the dialog as closed.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface d, int which)
						{
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface cancelled)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		// An indeterminate spinner shown while track info is fetched.
		case 3:
			progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling aborts the running lookup and clears the pending item, so a state save
			// records no lookup. removeDialog makes the next showDialog(3) build a fresh dialog.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface cancelled)
				{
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
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// Content view of the track info dialog.
	private View trackInfoView;
	// These variables are saved in onSaveInstanceState and restored in onCreate.
	boolean showingTrackInfo;
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Dialog 2 is filled from the trackInfo fields, and dialog 3 starts the lookup for
	 * pendingTrackInfoItem. Both happen on every show, because the managed dialogs call this
	 * before each display.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		String infoText;
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// A missing title shows the track_has_no_title string.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						infoText = getString(R.string.track_has_no_title);
					else
						infoText = trackInfoTitle;
					titleView.setText(infoText);
				}
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each of the five sections hides its heading, divider line and text together when
				// its field is null or empty, and shows all three otherwise.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				else
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				else
				{
					if (albumLabel != null)
						albumLabel.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				else
				{
					if (yearLabel != null)
						yearLabel.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				else
				{
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
				else
				{
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restores the saved scroll position once the view has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
			}
		}
		else if (id == 3)
		{
			// The pending item is set by the context menu or restored in onCreate. Without it, the
			// null runnable reports an error.
			AudioItem selectedItem = pendingTrackInfoItem;
			if (selectedItem != null)
			{
				if (selectedItem.type.isLive())
				{
					// A live stream whose URI equals the last failed text is not fetched again;
					// the info dialog shows only the item's own fields. For example, after one
					// failure on a URI, a second request for it opens the plain info at once.
					if (isNewHtml(selectedItem.uri))
					{
						pendingTrackInfoItem = selectedItem;
						AudioItemListener listener = new AudioItemListener(Audio283088.this, selectedItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(selectedItem.uri);
					}
					else
					{
						showTrackInfo(selectedItem, StreamMetadata.empty());
					}
				}
				else
				{
					// The item stays pending while the task runs, so a rotation in the meantime
					// restores the lookup.
					pendingTrackInfoItem = selectedItem;
					TrackInfoListener listener = new Audio283088TrackInfoListener(Audio283088.this, selectedItem);
					// Assets are read through a file descriptor from the APK. Any other non-live
					// item goes to RemoteInfoTask with its URI.
					if (selectedItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String assetPath = selectedItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed. For example, folder "music"
							// and URI "a.mp3" open "music/a.mp3".
							if (folder != null && (!"".equals(folder)))
								assetPath = folder + "/" + assetPath;
							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							// Clears the task and pending item before posting the error, so a
							// state save no longer records a lookup.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new AudioItemErrorRunnable(Audio283088.this, selectedItem));
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(selectedItem.uri);
					}
				}
			}
			else
			{
				// Posted rather than run directly, so the dialog change happens after this prepare
				// call returns.
				if (handler != null)
					handler.post(new AudioItemNullRunnable(Audio283088.this));
			}
		}
	}

	/**
	 * Receives the result of a live stream metadata fetch, shows the info dialog and updates
	 * lastBadHtml.
	 */
	final class AudioItemListener implements MetadataFetchTask.Listener
	{
		AudioItem selectedItem;
		Audio283088 activity;

		AudioItemListener(Audio283088 activity, AudioItem selectedItem)
		{
			this.activity = activity;
			this.selectedItem = selectedItem;
		}

		@Override
		public void onMetadata(StreamMetadata metadata)
		{
			// A fetch that failed was handled in onError, which came first.
			if (metadata == null || metadata == StreamMetadata.empty())
				return;
			activity.showTrackInfo(selectedItem, metadata);
			// After a successful fetch the failure record is cleared, so a URI that failed before
			// is fetched again next time.
			if (selectedItem.uri != null)
				lastBadHtml = "";
		}

		@Override
		public void onError(String html, int code)
		{
			// The first failure for a given text records it and shows an error toast with the info
			// dialog. A repeat of the same failure shows the plain info instead.
			if (isNewHtml(html))
			{
				lastBadHtml = html;
				activity.trackInfoTask = null;
				activity.pendingTrackInfoItem = null;
				activity.removeDialog(3);
				Toast.makeText(activity, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
			else
			{
				activity.showTrackInfo(selectedItem, StreamMetadata.empty());
			}
		}
	}

	/**
	 * The item id carries the row index and the group id the action. Groups 1 to 3 set a sound, 4
	 * shares, 6 opens track info, and 11 to 19 act on playback or the cache. Unknown groups return
	 * the base class result directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			// The group ids match those added in onCreateItemContextMenu.
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: // ringtone
					if (ringtoneEnabled)
					{
						// A sound is set after two steps: the write-settings permission, needed
						// from API 23, and then storage permission. Each step keeps the request in
						// the pending fields until it runs or is refused.
						if (canWriteSettings())
						{
							requestStoragePermission(1, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;
				case 2: // notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;
				case 4: // share
					if (shareEnabled)
					{
						// The share intent is sent only when the row's item exists, and a toast
						// explains the other cases.
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem soundItem = playlist.getItem(itemIndex);
							if (soundItem != null)
							{
								String trackPath = buildTrackTitle(soundItem);
								if (trackPath.length() == 0)
									trackPath = getString(R.string.listening_to, DisplayNames.getName(Audio283088.this, appNameId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackPath);
							}
							else
							{
								Toast.makeText(Audio283088.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio283088.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case 6: // track info
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null)
						{
							selectedItem.type.isLive();
							pendingTrackInfoItem = selectedItem;
							// onPrepareDialog for dialog 3 reads pendingTrackInfoItem to start the
							// lookup, so the item must be set first.
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 both download non-live downloadable items, through the bound
				// cache service when there is one and otherwise through an intent to
				// AudioCacheService. They differ in the last download argument and in the AUTOPLAY
				// extra.
				case 11: // cache and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLive()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLive()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false,
									false);
							}
							else
							{
								Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem item2 = playlist.getItem(itemIndex);
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the chosen row.
				case 14:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when this list is the service's list and the row is its
				// current track.
				case 16: // pause
					if (audioService != null && playlist != null)
					{
						boolean isMatch = playlist.matches(audioService.getPlaylist());
						if (isMatch && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
								Audio283088.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null)
					{
						boolean isMatch = playlist.matches(audioService.getPlaylist());
						if (isMatch && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
								Audio283088.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the service's current track the player seeks to 0 and its cached progress
				// resets. Any other row only has its cached progress reset, and only while the
				// cache service is bound.
				case 18: // restart
					if (audioService != null && playlist != null)
					{
						boolean isMatch = playlist.matches(audioService.getPlaylist());
						boolean isBold = isMatch && playlist.isCurrentIndex(itemIndex);
						boolean isUpdateNeeded = false;
						// Called isBold because this is the same match as the current-track check
						// in the pause and stop cases.
						if (isBold)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							isUpdateNeeded = true;
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
								isUpdateNeeded = true;
							}
						}
						if (isUpdateNeeded)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the row's cached file through the bound service, or through a DELETE
				// intent when the service is not bound.
				case 19: // delete
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(selectedItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", selectedItem.uri);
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
	 * Before API 23 there is no per-app write-settings grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				permitted = false;
		}
		return permitted;
	}

	/**
	 * Reports telephony when the manager is missing as well. Only an explicit PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasTelephony()
	{
		boolean exists = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// For example, a Wi-Fi-only tablet reporting PHONE_TYPE_NONE gets false, and setAsSound
		// then refuses ringtones.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			exists = true;
		}
		return exists;
	}

	/**
	 * Adds entries only for a valid row. Track info needs a readable item, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemIndex))
			{
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled)
				{
					// Devices without telephony get no ringtone entry.
					if (hasTelephony())
						menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
					menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets the local current index first, then hands the list to the service and asks it to play
	 * that index. Without an adapter item or a bound service, only the index changes.
	 */
	private void playTrack(int listIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(listIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter rather than the playlist, so a row that the adapter
		// cannot resolve plays nothing.
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(listIndex) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio283088.this, audioService.getClass());
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", listIndex);
				startService(intent);
				// Dropping the cached title view makes updateSeekBar set the title again from the
				// service.
				titleView = null;
				// If not bound yet, the play intent is also used to bind, and onServiceConnected
				// then refreshes the bar. If already bound, the bar is refreshed now.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Needs mounted external storage, a valid row, a non-live item and, for ringtones, telephony.
	 * It hands the item, the playlist folder and the sound type to SetRingtoneService.
	 */
	private void setAsSound(int listIndex, int soundType)
	{
		String currentState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(currentState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
				if (audioItem != null)
				{
					// Live streams cannot be set as sounds, and the toast names the sound type
					// through getSoundTypeLabel.
					if (audioItem.type.isLive())
					{
						Toast.makeText(Audio283088.this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG)
							.show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio283088.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						Intent intent = new Intent(Audio283088.this, SetRingtoneService.class);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio283088.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio283088.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio283088.this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(soundType)),
				Toast.LENGTH_LONG)
				.show();
		}
	}

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Binds the player service, registers the three receivers and refreshes the seek bar. onStop
	 * reverses each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Audio283088.this);
		// Both flags are checked, so a bind already requested but not yet connected is not
		// repeated.
		if ((!serviceBound) && (!serviceBindRequested))
		{
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null,
				Audio283088.this, AudioService.class);
			playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only while their field is null. onStop unregisters them and
		// nulls the fields, so each start registers exactly one of each.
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
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Before the service connects this only disables the bar, and onServiceConnected calls it
		// again.
		updateSeekBar();
	}

	/**
	 * Enables the bar only when the service is on this list. It sets the range, position and times
	 * from the service and starts the progress loop while playing. User drags seek the service and
	 * update the time text.
	 */
	private void updateSeekBar()
	{
		// The bar is looked up on every call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				// Before the player is prepared, the range is not set and the bar just shows 0.
				if (audioService.isPrepared())
				{
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 means unknown and is shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					// progressUpdater reposts itself every 1000 ms until playback stops.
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
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						// Only user drags seek. Programmatic setProgress calls from the updater
						// arrive with fromUser false and are ignored.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// The buttons follow the service's playing flag, and updatePlayPauseButtons still
				// requires this list to be current.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the list unless the manager is already saving, stops the cache check, unbinds,
	 * unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Only expandable lists are saved through the manager, because resource-built lists are
		// rebuilt in onCreate.
		if (playlistExpandable)
		{
			boolean isSaving = Audio283088_PlaylistManager.isSaving(this);
			if (!isSaving)
				savePlaylist();
		}
		// cancel(true) makes doInBackground stop at its next isCancelled check, and the result is
		// then not applied.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both bind flags reset together, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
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
		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	/**
	 * Saves the scroll position on every pause. retainingInstance is cleared here and set again
	 * only by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On return to an expandable list: a finished expansion is expanded again, and a saved list is
	 * reloaded when older than a day. Other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio283088_PlaylistManager.getStatus(Audio283088.this);
			// For example, a list that had expanded is re-expanded now and arrives as
			// PLAYLIST_EXPANDED.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * Sets up the manager's current playlist from the id, modes and class name, and sends the
	 * resource array ids so the manager can expand it in the background. The refresh spinner runs
	 * until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio283088_PlaylistManager.class);
		Playlist.PlaylistExpander info = new Playlist.PlaylistExpander(Audio283088.this);
		info.playlistId = "Audio283088/playlist_768836_703316_283088";
		info.source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffle = getShuffleMode();
		info.shuffleMode = shuffle;
		RepeatMode repeat = getRepeatMode();
		info.repeatMode = repeat;
		String className = Audio283088.this.getClass().getName();
		info.className = className;
		// The list is set in the manager before startService, so the expansion starts from it.
		Audio283088_PlaylistManager.setCurrentPlaylist(info.build());
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio283088_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio283088_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio283088_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio283088_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283088_playlist.json");
		// The manager saves the expanded list to the same file that loadPlaylistWithMaxAge reads.
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefreshAction();
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * applies it.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.action.LOAD",
			null, this, Audio283088_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283088_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name. The list itself reaches the manager through
	 * setCurrentPlaylist, which is called before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283088.PlaylistManager.action.SAVE",
			null, this, Audio283088_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283088_playlist.json");
		Audio283088_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its list, then scrolls to the
	 * saved row. It plays the first track when a refresh is pending and the service is free.
	 */
	void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio283088));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// A missing saved row reads as 0, so the list starts at the top.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isMatch = playlist.matches(audioService.getPlaylist());
				// Parsed as stopped, or paused on another list. For example, a service paused on
				// this same list is left alone, while one stopped on any list starts track 0.
				if (audioService.isStopped() || audioService.isPaused() && !isMatch)
					playTrack(0);
				refreshPending = false;
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the track that is being played.
	private void syncServicePlaylist(Playlist newList)
	{
		// Without a bound service or a new list this does nothing. When the service has no list,
		// the new list is handed over directly.
		if (audioService != null && newList != null)
		{
			Playlist otherList = audioService.getPlaylist();
			if (otherList != null)
			{
				// Called before the equality checks below.
				Playlist.prepare();
				if (!otherList.isEqualTo(playlist))
				{
					// A service playing an unrelated list keeps it, and nothing is handed over.
					if (!otherList.matches(newList))
						return;
					// Make sure that if the list index changed, the actual track being
					// played doesn't also change.
					int trackIndex = otherList.getCurrentIndex();
					// The service's index is trusted only if the new list's item at that index is
					// the track being played. Otherwise the track is looked up in the new list,
					// first by item and then by URI.
					if (trackIndex == -1 || !newList.isValidIndex(trackIndex) || (!newList.getItem(trackIndex).matches(audioService.getCurrentItem())))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							trackIndex = newList.indexOf(track);
							if (trackIndex == -1)
								trackIndex = newList.indexOf(track.uri);
						}
						else
						{
							trackIndex = -1;
						}
					}
					// For example, the service plays item X at index 3 and the new list holds X at
					// index 5: index 3 fails the check, indexOf finds 5, and 5 becomes current. If
					// X is not found, the index stays as the new list had it.
					if (newList.isValidIndex(trackIndex))
						newList.setCurrentIndex(trackIndex);
				}
				// The service's state is copied, so savePlaylistPosition later stores what the
				// player is actually doing.
				newList.playbackState = audioService.getState();
			}
			// Each hand-over in this activity also resets startIndex to 0.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Marks a configuration change in progress. onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1 to 3 match the context menu groups, and a grant applies the pending row as
	 * that sound type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the result, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Code 50 is the one used when the write-settings screen was opened. On return, a granted
	 * permission moves on to the storage step for the stored request, and a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both pending values must still be set, since a dialog cancel may have cleared
				// them meanwhile.
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request is stored before the dialog, so its callbacks can either resume it in
	 * onActivityResult or clear it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this package.
						intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Takes one of three paths: a rationale dialog before asking, a direct permission request, or,
	 * when the permission is already held, setting the sound at once.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user is told why before the
			// request. OK in that dialog asks with the stored request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio283088.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				// The result arrives in onRequestPermissionsResult with the same request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Execute the deferred method call located from the list via context menu click.
			switch (pendingRequestCode)
			{
			case 1:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The pending request is cleared after running, so a later callback cannot repeat it.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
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
	 * -1 until onCreate fills in the default display name id.
	 */
	int appNameId = -1;
	private boolean retainingInstance;

	/**
	 * A color of -1 means use the toolbar theme's text color; any other value is taken directly.
	 * The secondary color is derived from it, falling back to the same color without a toolbar
	 * theme. Controls get the active color; mode indicators get the inactive color until
	 * updateModeIndicators recolors the active ones.
	 */
	private void applyColorTheme(int vibrantColor)
	{
		if (vibrantColor == -1)
		{
			final int themeId = ThemeUtils.getAttrResourceId(Audio283088.this, R.attr.toolbar_theme);
			if (themeId != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio283088.this, themeId));
		}
		else
		{
			activeColor = vibrantColor;
		}
		// The inactive color starts equal to the active color and is replaced only when a toolbar
		// theme exists.
		inactiveColor = activeColor;
		final int themeId2 = ThemeUtils.getAttrResourceId(Audio283088.this, R.attr.toolbar_theme);
		if (themeId2 != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio283088.this, themeId2), activeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Both mode indicators start in the inactive color here, and updateRepeatIndicator and
		// updateShuffleIndicator switch them to active.
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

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

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio283088_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set when an expansion starts before the refresh menu item exists. onCreateOptionsMenu then
	 * starts the spinner, and the value is saved in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the menu. It is true for expandable lists and saved in
	 * instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Shows the spinner in the refresh item, or, with no item yet, remembers to show it once the
	 * menu is built.
	 */
	private void expandRefreshAction()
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
	 * Clears the spinner and any deferred request for it.
	 */
	void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * The item whose info is being fetched. Non-null means a lookup is under way, and it is saved
	 * so the lookup resumes after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The last text that failed a metadata fetch. It is volatile so a write from another thread is
	 * seen by later reads.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * serviceBound is set in onServiceConnected, while serviceBindRequested is set when
	 * bindService is called. Together they keep onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * When true, the next list refresh or service connection plays the first track and clears the
	 * flag.
	 */
	private boolean refreshPending;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Most uses check it for null, since the
	 * service may not be connected yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSession cacheCallback;

	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;

	/**
	 * -1 means no sound request is waiting for a permission. Otherwise the values hold the context
	 * menu group and row.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's own
	 * matching list object, so both then share one list.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private boolean blinkVisible = false;
	private Toast toast = null;

	/**
	 * Cancels any running lookup and stops the blinker, so neither acts on the finished activity.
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
		audioService = null;
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	/**
	 * On connection it adopts the service and syncs the bar and blinking. It then either takes the
	 * service's matching non-empty list or gives the service this list when the service's list is
	 * empty or missing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == PlaybackState.Paused)
				startBlinking();
			// A service holding a non-empty list of a different playlist keeps it, and nothing is
			// exchanged.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's object means index and state changes made by the
					// player show directly in the rows.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// An empty or missing service list is replaced with this activity's list, with
					// autoplay off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh plays the first track now that the service is available.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}
			updateModeIndicators();
		}

		// Only the bound flag is cleared, and audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at this activity's own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// Each activity keeps its cache entries in a file named after it.
			cacheService.switchCache("Audio283088_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheCallback = null;
		}
	};

	/**
	 * Each run flips the current time between visible and invisible. For example, blinkVisible
	 * false hides the time and sets the flag true, so the next run shows it again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private int lastRotation = -1;

	private String statusText;
	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Mirrors the service position on the bar every 1000 ms and stops rescheduling once playback
	 * is no longer playing.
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
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The loop ends on its own when the service is paused or stopped, and
					// updateSeekBar starts it again on the next Playing state.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
}
