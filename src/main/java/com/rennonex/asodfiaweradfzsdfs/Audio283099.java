package com.rennonex.asodfiaweradfzsdfs;

import android.Manifest;
import android.annotation.TargetApi;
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
import java.util.concurrent.TimeUnit;

public class Audio283099 extends AndromoActivity implements 
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
	{
	private static boolean isFirstLaunch = true;
	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background color of the music control bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady when that color is not -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found, saved under
	 * "StatusText" and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Background pass that reconciles the cache service's records for this playlist with the files
	 * on disk and the player's state, returning a Boolean that says whether any record changed so
	 * onPostExecute can redraw the list. It reads the activity's fields directly from the worker
	 * thread, so both the playlist and cacheService must be set for it to do anything.
	 */
	class CacheCheckTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Owning activity; must be assigned before execute, because doInBackground dereferences it
		 * without a check.
		 */
		Audio283099 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When caching is off every downloaded flag is cleared below; when it is on only
				// flags whose file no longer exists are cleared.
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The status updates further down apply only while the service is playing a
					// playlist that matches this one.
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						// Checked once per item so the cancel(true) issued in onStop ends the walk
						// early; items already handled keep their changes.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Example: caching on and the file at getItemPath(uri)
									// deleted, so isCachedFile is false and the record is marked
									// not downloaded and reported as a change.
									if (!autoDelete || !Audio283099.isCachedFile(activity, uri)) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are started with the same arguments the
								// queue-download menu action uses, but only when downloadable and
								// not a live stream; this branch does not set changed.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record left from an earlier session
									// is reset to STOPPED unless its item is the one the service
									// is on now.
									if (!playingThisPlaylist || !isCurrentItem) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Runs whether or not the cache already had a record for the item, so
							// the service's current item always gets a status here; a stopped
							// service leaves the status as set above.
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded flags are checked; play statuses
					// are left untouched.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!autoDelete || !Audio283099.isCachedFile(activity, uri)) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed because the task's result type is Object; onPostExecute casts it back to
			// Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Re-checks cancellation because the task can be cancelled after doInBackground has
			// returned but before this runs on the UI thread.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Set by playerConnection and dropped in onDestroy; while null, most playback controls do
	 * nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set only in cacheConnectionListener; while null, the download and delete menu actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheCheckTask cacheCheckTask;
	/**
	 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
	 * service's playlist matches this activity's one, so playback started from another playlist
	 * does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
				intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws on an unknown name or a missing extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
				// A new track is loading: show its title and the pause button, stop any blinking
				// and reset the position to zero.
				case Preparing:
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Example: the title shows "Song A", so the stop clears it to ""; when it already
				// shows the no_track text that placeholder stays.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				case Playing: {
					// updateSeekBar re-reads duration and position and restarts the one-second
					// progress updater.
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}

				case Paused:
					updatePlayPauseButtons(false);
					// Paused playback makes the current-time label blink until a later state stops
					// it.
					startBlinking();
					break;
					
				default:
					break;
				}

				// recyclerView is assigned in onCreate, before onStart registers this receiver;
				// redrawing lets each row show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same position drives the seek bar and, formatted, the current-time
					// label.
					int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					// While stopped, a new text is blanked unless the title already shows the
					// placeholder, matching the Stopped case above; with no statusText yet the
					// text is kept.
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}

				setTrackTitle(text);
			} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title in place.
				String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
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
	 * Created in onCreate and used without null checks by playTrackAt, the receivers and several
	 * click handlers.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
	 * applies the spinner once the menu is built; saved across recreation.
	 */
	private boolean progressWhenReady; 
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog (id 2) is meant to be visible; its fields below hold the
	 * dialog's content so it can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; restored in onCreate, where
	 * a non-null value forces a fresh playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewHtml against a live item's URI; saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	/**
	 * True when the playlist is loaded and expanded by Audio283099_PlaylistManager instead of
	 * being built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; when set, refreshList or onServiceConnected starts track 0 and clears
	 * it.
	 */
	private boolean autoPlayPending;

	/**
	 * -1 means unset; onCreate replaces it with DisplayNames' default id, used as the share text
	 * when no track text exists.
	 */
	int stationId = -1;

	private CacheSession cacheConnection;
	/**
	 * On connect the binder is unwrapped to the cache service, which is switched to this screen's
	 * own cache file so every record lookup here uses it; on disconnect the cacheService reference
	 * itself is kept.
	 */
	private ServiceConnection cacheConnectionListener = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio283099_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Non-null only between onCreateOptionsMenu keeping the refresh item and that item being
	 * removed; show/hideRefreshAction swap its action view.
	 */
	private MenuItem refreshMenuItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Together with pendingItemIndex, holds a ringtone request while permission dialogs or the
	 * system settings screen are open; -1 means none, and every outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private View trackInfoView;

	/**
	 * Default until onStart replaces it with the stored player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A single Toast reused by showToast, so quick mode toggles replace the shown text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting value for both icon colors until applyToolbarColors runs at the end of onCreate.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	/**
	 * Visibility the blinker applies on its next tick; each tick flips it.
	 */
	private boolean blinkVisible = false;

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		this.playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist == null) {
			return;
		}

		if (!this.playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 opens the track info flow.
			menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneMenuEnabled) {
			// isNonTelephonyDevice returns true when no TelephonyManager is available or the phone
			// type is anything but PHONE_TYPE_NONE, so the ringtone entry appears only in those
			// cases.
			if (isNonTelephonyDevice()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
		}

		if (this.notificationMenuEnabled) {
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmMenuEnabled) {
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareMenuEnabled) {
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			// Callers reach this only with 1, 2 or 4, from the request-code mapping in
			// handleSaveRequest and onRequestPermissionsResult; any other code aborts with
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283099_activity_title);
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
		// Uses the static checker shared across instances.
		return Audio283099.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Resolves the active icon color from the swatch text color, or when that is -1 from the
	 * contrast color of the toolbar theme, then derives a dimmer inactive color and tints the
	 * control bar. If the theme attribute is missing (0) and no swatch is given, the active color
	 * keeps its previous value.
	 */
	private void applyToolbarColors(final int swatchToolbarColor) {
		if (swatchToolbarColor != -1) {
			this.activeIconColor = swatchToolbarColor;
		} else {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int baseColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				this.activeIconColor = ThemeUtils.getContrastColor(baseColor);
			}
		}
		// Inactive starts equal to active so the shuffle and repeat indicators still get a color
		// when no toolbar theme is found below.
		this.inactiveIconColor = this.activeIconColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int baseColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			this.inactiveIconColor = ThemeUtils.getInactiveColor(baseColor, this.activeIconColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeIconColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.activeIconColor);
		}

		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// retint them when a mode is on.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.activeIconColor);
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, adds the URI for remote
	 * items, and falls back to the bare URI when there is no title, all wrapped in the
	 * listening_to string. Example: title "Song", no artist, album "LP", year "1999" gives "Song
	 * (LP, 1999)".
	 */
	private String formatTrackText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				
				String artist = item.artist;
				boolean artistExists = artist != null && artist.length() > 0;
				String album = item.album;
				boolean albumExists = album != null && album.length() > 0;
				String year = item.year;
				boolean yearExists = year != null && year.length() > 0;
				if (artistExists || albumExists || yearExists) {
					text += " (";
					if (artistExists) {
						text += artist;
						if (albumExists) {
							text += ", " + album;
						}
						if (yearExists) {
							text += ", " + year;
						}
					} else if (albumExists) {
						text += album;
						if (yearExists) {
							text += ", " + year;
						}
					} else if (yearExists) {
						text += year;
					}
					text += ")";
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request, then either asks for storage permission or, when it is already granted,
	 * sets the ringtone at once. Without permission, the request code doubles as the permission
	 * request code so onRequestPermissionsResult can finish the job.
	 */
	private void handleSaveRequest(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the explanation dialog comes first
			// and the system request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio283099.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel or any other button drops the pending request, so a later
								// grant does nothing.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		} else {
			// request codes 1, 2, 3 map to ringtone types 1, 2, 4
			switch (requestCode) {
			case 1:
				setRingtoneOfType(itemIndex, 1);
				break;
			case 2:
				setRingtoneOfType(itemIndex, 2);
				break;
			case 3:
				setRingtoneOfType(itemIndex, 4);
				break;
			default:
				break;
			}
			// A direct success also clears the pending state so onActivityResult cannot replay it.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Example: lastBadHtml equals the live item's URI, so this is false and onPrepareDialog shows
	 * empty metadata instead of fetching; a null URI is also false.
	 */
	private boolean hasNewHtml(final String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing the max age in
	 * milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.action.LOAD",
			null, this, Audio283099_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283099_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		// Request code 50 comes from requestWriteSettings. The permission is re-checked with
		// canWriteSettings rather than read from resultCode; if granted, the stored request
		// continues into handleSaveRequest, which may still ask for storage permission, otherwise
		// it is dropped.
		case 50:
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					handleSaveRequest(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play hands this playlist to the service and starts at the playlist's current
				// index, or 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
				int position = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(),
					null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(),
					null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {				
			// When the service is playing this playlist the service changes track; otherwise only
			// the local cursor moves and the list redraws, and nothing starts playing.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
					this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this,
					this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, persisting the mode and showing a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting each step and showing
			// a toast.
			Playlist.RepeatMode mode = getRepeatMode();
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position put there by onCreateItemContextMenu; -1 skips
		// straight to the superclass.
		int position = item.getItemId();
		boolean handled = false;
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1: // ringtone
				// Without the system write-settings permission the request detours through
				// requestWriteSettings and onActivityResult before handleSaveRequest; the group
				// number also serves as the request code.
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				// Every recognised group reports handled even when its feature flag is off or the
				// item is missing, so the superclass never sees these groups.
				handled = true;
				break;

			case 2: // notification sound
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				handled = true;
				break;

			case 3: // alarm sound
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				handled = true;
				break;

			case 4: // share track
				if (this.shareMenuEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem item1 = this.playlist.getItem(position);
						if (item1 != null) {
							String text = formatTrackText(item1);
							// Falls back to "listening to" plus the station name when the
							// formatted text is empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									DisplayNames.getName(this, this.stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;

			case 6: // track info
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(position);
					if (item1 != null) {
						item1.type.isLive();
						// The item is stored first because onPrepareDialog for dialog 3 reads it
						// to start the lookup.
						this.pendingTrackInfoItem = item1;
						showDialog(3);
					}
				}
				handled = true;
				break;

			case 11: // download and play
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(position);
					if (item1 != null) {
						// Only downloadable, non-live items are downloaded; the bound cache
						// service is used directly, otherwise a DOWNLOAD intent with AUTOPLAY true
						// starts AudioCacheService.
						if (item1.isDownloadable()) {
							boolean isLiveStream = item1.type.isLive();
							if (!isLiveStream) {
								if (this.cacheService != null) {
									this.cacheService.download(item1.uri, false, true);
								} else {
									Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item1.uri);
									intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				handled = true;				
				break;

			case 12: // queue download
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(position);
					if (item1 != null) {
						if (item1.isDownloadable()) {
							boolean isLiveStream = item1.type.isLive();
							if (!isLiveStream) {
								// Same as download-and-play except that playback is not requested
								// afterwards (AUTOPLAY false).
								if (this.cacheService != null) {
									this.cacheService.download(item1.uri, false, false);
								} else {
									Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item1.uri);
									intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;				
				break;

			case 13: // cancel download
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item1 = this.playlist.getItem(position);
					if (item1 != null) {
						this.cacheService.cancelDownload(item1.uri);
					}
				}
				handled = true;				
				break;

			case 14:
				// Groups 14 and 15 both play the selected track.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 16: // pause
				if (this.audioService != null) {
					// Pause and stop act only when the service plays this playlist and the
					// selected row is its current item; autoplay is switched off first.
					boolean playingThisPlaylist =
						this.playlist != null ? this.playlist.matches(this.audioService.getPlaylist()) : false;
					boolean isCurrentItem = playingThisPlaylist ?
						this.playlist.isCurrentIndex(position) : false;
					if (playingThisPlaylist && isCurrentItem) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;

			case 17: // stop
				if (this.audioService != null) {
					boolean playingThisPlaylist =
						this.playlist != null ? this.playlist.matches(this.audioService.getPlaylist()) : false;
					boolean isCurrentItem = playingThisPlaylist ?
						this.playlist.isCurrentIndex(position) : false;
					if (playingThisPlaylist && isCurrentItem) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;

			case 18: // restart from the beginning
				if (this.audioService != null && this.playlist != null) {
					boolean playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
					boolean isCurrentItem = playingThisPlaylist ?
						this.playlist.isCurrentIndex(position) : false;
					boolean needRefresh = false;
					// For the current item playback seeks to 0 and its saved progress is reset;
					// for any other item only the saved progress is reset, which needs a bound
					// cache service.
					if (playingThisPlaylist && isCurrentItem) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
						}
						needRefresh = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;				
				break;

			case 19: // delete cached file
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(position);
					if (item1 != null) {
						if (this.cacheService != null) {
							// With no bound cache service a DELETE intent asks AudioCacheService
							// to remove the file.
							this.cacheService.deleteItem(item1.uri);
						} else {
							Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				handled = true;				
				break;
				
			default:
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio283099_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// Setting NO_ID as the inflated id lets the inflated control bar keep the id from its own
			// layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its content, so RecyclerView can skip relayout on
		// item changes.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.stationId == -1) {
			this.stationId = DisplayNames.getDefaultId(this);
		}

		boolean loadingInfo = false;
		// Keys here pair with those written in onSaveInstanceState; a renamed key on either side
		// silently loses that value.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track info lookup was running before recreation,
			// which forces a fresh load below.
			loadingInfo = this.pendingTrackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Restores the last title before the service reconnects and sends new text.
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.autoPlayPending = false;

		// When the manager is idle a load or build starts here; when it is busy, its pending
		// result will arrive through PlaylistManagerReceiver.
		if (Audio283099_PlaylistManager.isLoadingOrExpanding(this) == false) {
			this.playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio283099_track_types, R.array.Audio283099_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// Example: recreated while the track info dialog is open, so maxAge stays 0;
				// otherwise a saved playlist up to one day old may be used.
				long maxAge = TimeUnit.SECONDS.toMillis(0);
				if (this.showingTrackInfo == false && loadingInfo == false) {
					maxAge = TimeUnit.DAYS.toMillis(1);
				}

				loadPlaylistWithMaxAge(maxAge);
			} else {
				// A fixed playlist is built synchronously from the resource arrays with the
				// persisted modes, then shown by refreshList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio283099/playlist_768836_703316_283099";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
					R.array.Audio283099_track_files,
					R.array.Audio283099_track_titles,
					R.array.Audio283099_track_descriptions,
					R.array.Audio283099_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				this.playlist = loaded.build();

				refreshList();
			}
		} else {
			// With no saved state the flags are recomputed; with saved state the restored values
			// are kept, and the spinner is shown if an expansion is running.
			if (savedInstanceState == null) {
				this.playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio283099_track_types, R.array.Audio283099_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio283099_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, layout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}

		// -1 tells applyToolbarColors there is no swatch yet, so colors come from the toolbar
		// theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;

		switch (dialogId) {
		case 2: // track info
			{
				// The inflated view is kept so onPrepareDialog can fill it each time dialog 2 is
				// shown.
				this.trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
					setCancelable(true).
					setView(this.trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Audio283099.this.showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio283099.this.showingTrackInfo = false;
						}
					}).
					create();
			}
			break;

		case 3: // getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and removes the dialog
						// so the next showDialog(3) builds it again; with no task running nothing
						// is cleared.
						if (Audio283099.this.trackInfoTask != null) {
							Audio283099.this.trackInfoTask.cancel(true);
							Audio283099.this.trackInfoTask = null;
							Audio283099.this.pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
			}
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is always shown as an action; when sharing is disabled it is removed from
		// the menu.
		if (this.shareButtonEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed is applied now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;

		this.audioService = null;	

		if (this.blinker != null) {
			this.blinker.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			// Saves the scroll position first, then re-expands the playlist through the manager,
			// which shows the spinner.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle items still report unhandled after switching mode, so the superclass also
			// receives them.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this,
					this.audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.share:
			{
				String text = "";
				// When the service has a prepared track, the text comes from its now-playing text
				// plus the URI of a remote item; otherwise from the playlist's current item; the
				// station name is the last fallback.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem item1 = this.audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item1.uri;
						}
					}
				} else {
					if (this.playlist != null) {
						if (this.playlist.getCurrentIndex() != -1) {
							AudioItem item1 = this.playlist.getCurrentItem();
							text = formatTrackText(item1);
						}
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to,
						DisplayNames.getName(this, this.stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

		default:
			handled = false;
			break;
		}

		// Unhandled items go to the superclass.
		return handled == true ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and a snapshot of playback state each time the screen leaves
		// the foreground.
		saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo == true) {
				if (this.trackInfoView == null) {
					return;
				}
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				labelView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the description
							// text set above has been laid out.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio283099.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				boolean stream = item.type.isLive();
				// Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
				// case empty metadata is shown at once.
				if (stream) {
					if (hasNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;

						MetadataFetchTask.Listener listener = new Audio283099MetadataListener(this, item);

						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;

					TrackInfoListener listener = new Audio283099TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						this.trackInfoTask = task;

						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							// Example: folder "audio" and uri "a.mp3" open asset "audio/a.mp3".
							uri = folder + "/" + uri;
						}

						try {
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for example after a cancel, the progress dialog is simply
				// closed.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
		if (shuffle_mode != null) {
			SubMenu shuffle_mode_submenu = shuffle_mode.getSubMenu();
			if (shuffle_mode_submenu != null) {
				MenuItem selected_shuffle_mode = shuffle_mode_submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				if (selected_shuffle_mode != null) {
					selected_shuffle_mode.setChecked(true);
				}
			}
		}

		MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
		if (repeat_mode != null) {
			SubMenu repeat_mode_submenu = repeat_mode.getSubMenu();
			if (repeat_mode_submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemToCheck = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					menuItemToCheck = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemToCheck = R.id.repeat_mode_all;
					break;
				}

				MenuItem selected_repeat_mode = repeat_mode_submenu.findItem(menuItemToCheck);
				if (selected_repeat_mode != null) {
					selected_repeat_mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Codes 1 to 3 are those handleSaveRequest passes, mapped to ringtone types 1, 2 and 4; a
		// denial or an empty result just drops the request.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(this.pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(this.pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(this.pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including ones handed to the superclass.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's status decides: EXPANDED re-runs the expansion,
		// SAVED reloads with a one-day max age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio283099_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(TimeUnit.DAYS.toMillis(1));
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
		// Marks a configuration-change retention; onPause clears the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a lookup is pending, so onCreate restores null otherwise.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
				this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read only while the info dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (this.showingTrackInfo == true && this.trackInfoView != null) {
			View view = (View)this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Brings the seek bar up to date even before the service connects; it stays disabled until
		// then.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (this.playlistExpandable == true) {
			if (Audio283099_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistToFile();
			}
		}

		if (this.cacheCheckTask != null) {
			this.cacheCheckTask.cancel(true);
			this.cacheCheckTask = null;
		}

		// serviceBinding is reset here too, so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping the cached title view makes updateSeekBar fetch the now-playing text again
		// after the next start.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchToolbarColor,
			final int swatchTextColor) {
		if (swatchToolbarColor != -1) {
			this.toolbarColor = swatchToolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reacts to the playlist manager's results: on LOADED or EXPANDED it adopts the manager's
	 * playlist, reapplies the persisted modes and syncs the player service; on NOT_LOADED it
	 * starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playing = true;
			String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing stays true unless there is no service or the service holds a different
				// non-null playlist, comparing against the list this activity had before the swap.
				if (Audio283099.this.audioService == null) {
					playing = false;
				} else {
					Playlist servicePlaylist = Audio283099.this.audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.matches(Audio283099.this.playlist)) {
						playing = false;
					}
				}

				// Persisted shuffle and repeat modes override whatever the loaded playlist
				// carried.
				Playlist.RepeatMode repeatMode = Audio283099.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio283099.this.getShuffleMode();
				Playlist managerPlaylist = Audio283099_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					Audio283099.this.playlist = managerPlaylist;
					Audio283099.this.playlist.repeatMode = repeatMode;
					Audio283099.this.playlist.shuffleMode = shuffleMode;

					Audio283099.this.syncServicePlaylist(Audio283099.this.playlist);

					Audio283099.this.refreshList();
					Audio283099.this.updateModeIcons();

					// The loaded list is saved back, so the overridden modes are written too.
					Audio283099.this.savePlaylistToFile();

					if (playing) {
						// Hands the new playlist object to the service again and resets its start
						// index.
						Audio283099.this.audioService.setPlaylist(Audio283099.this.playlist);
						Audio283099.this.audioService.startIndex = 0;
					}

					Audio283099.this.updateSeekBar();

					if (Audio283099.this.audioService != null) {
						if (Audio283099.this.isPlayingThisPlaylist()) {
							// Resumes the blinking time label when the service is paused on this
							// playlist.
							if (Audio283099.this.audioService.getState() == AudioService.PlaybackState.Paused) {
								Audio283099.this.startBlinking();
							}
						}
					}
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the playlist is built anew from the resource
				// arrays.
				Audio283099.this.expandPlaylist();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio283099.this.audioService == null) {
					playing = false;
				} else {
					Playlist servicePlaylist = Audio283099.this.audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.matches(Audio283099.this.playlist)) {
						playing = false;
					}
				}

				Playlist.RepeatMode repeatMode = Audio283099.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio283099.this.getShuffleMode();
				Playlist managerPlaylist = Audio283099_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					Audio283099.this.playlist = managerPlaylist;
					Audio283099.this.playlist.repeatMode = repeatMode;
					Audio283099.this.playlist.shuffleMode = shuffleMode;

					Audio283099.this.syncServicePlaylist(Audio283099.this.playlist);

					Audio283099.this.refreshList();
					Audio283099.this.updateModeIcons();

					if (playing) {
						Audio283099.this.audioService.setPlaylist(Audio283099.this.playlist);
						Audio283099.this.audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when the manager had no playlist to hand over.
				Audio283099.this.hideRefreshAction();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus =
					intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// Only ERROR_EXPANDING changes the screen, by hiding the spinner; valueOf
					// throws on a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
					case ERROR_EXPANDING:
						Audio283099.this.hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * service gives for that URI.
	 */
	private static boolean isCachedFile(Audio283099 activity, String fileUri) {
		return activity.cacheService != null && fileUri != null && fileUri.length() > 0
			&& new File(activity.cacheService.getItemPath(fileUri)).exists();
	}

	// Aligns the service's playlist and current track with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist matches the new one but is not equal to the current
				// list, the playing track's position is carried over. Example: the service is on
				// index 3, the new list has that item at 5; index 3 fails the match, the search
				// finds 5 and setCurrentIndex(5) is called.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// A service playlist that does not match the new list returns here, so the
						// service keeps its own list and nothing below runs.
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !newPlaylist.isValidIndex(position) || !newPlaylist.getItem(position).matches(
							this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							position = newPlaylist.indexOf(current);
							if (position == -1) {
								position = newPlaylist.indexOf(current.uri);
							}
						} else {
							position = -1;
						}
					}
					// When the item is found neither by object nor by URI, position stays -1 and
					// the new list's index is left as it was.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The service's playback state is copied only when the service already had a
				// playlist. In every case with a bound service and a non-null new list, the
				// service is given the new list and its start index is reset.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Attaches the adapter on first use and afterwards only swaps its playlist, then scrolls to
	 * the saved row and handles a pending autoplay.
	 */
	void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio283099));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// Uses the row saved by saveListPosition, or 0 when nothing was saved.
				int listIndex = settings.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
				Playlist serviceList = this.audioService.getPlaylist();
				boolean sameList = this.playlist.matches(serviceList);

				// && binds tighter than ||: autoplay runs when the service is stopped, or when it
				// is paused on a different list.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	private void saveListPosition() {
		if (this.layoutManager != null) {
			// The first fully visible row is stored, or row 0 when none is fully visible.
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (this.playlist != null) {
						// Also stores the playback state name and current index; commit writes
						// synchronously.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Moves the playlist cursor, reads the item from the adapter and, when the service exists,
	 * hands it the playlist and sends a play intent with the track index. recyclerView must
	 * already be set.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)((PlaylistAdapter)adapter).getItem(position);
		}

		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setAutoPlay(false); 
	
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
				intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
	
				startService(intent);
	
				// Clearing the cached title view lets updateSeekBar replace the title with the
				// service's now-playing text.
				this.trackTitleView = null;
	
				// If the service is not bound yet, the same intent is used to bind;
				// onServiceConnected then refreshes the seek bar.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one
			// icon with the active tint, and ALL_TRACKS the plain icon ending with the active tint
			// from the last setColorFilter call.
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.
					resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only retints and keeps the drawable already on the button.
			case SHUFFLE:
				button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Publishes the playlist to the manager's static slot before sending SAVE, so the service
	 * writes this object to the JSON file.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.action.SAVE",
			null, this, Audio283099_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283099_playlist.json");
		Audio283099_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * False when either the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist =  false;
		if (this.audioService != null) {
			if (this.playlist != null) {
				playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
			}
		}
		return playingThisPlaylist;
	}

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so posted dialog
	 * work runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect it stores the service, refreshes the seek bar and resumes blinking when paused,
	 * then reconciles playlists. If the service holds a non-empty matching list, the activity
	 * adopts that instance so both share one cursor; if the service has no list or an empty one,
	 * it receives this one; a different non-empty service list leaves both untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending autoplay waits for the service, then starts track 0.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	// Toggles the current time label to make it blink while paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flips the flag so the next tick applies the opposite visibility.
				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service and reposts itself every 1000 ms
	 * while the service is playing; the chain stops once playback stops or onStop has dropped the
	 * seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means none is known, so the label shows 0:00.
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

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Acts only once the time label has been found, and forces it visible so a stop never leaves
	 * it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			// Looks the seek bar up again when onStop has dropped it.
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Reads the persisted mode, OFF by default; valueOf throws if the stored name is not a
	 * RepeatMode constant. The playlist, service or OFF fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
			"com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's id, source, modes and class
	 * name, then asks it to expand from the resource arrays and save afterwards; the result
	 * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283099.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio283099_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio283099/playlist_768836_703316_283099";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio283099_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio283099_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio283099_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio283099_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio283099_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
			"Audio283099_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private void setTrackTitle(String title) {
		// Stored before the view lookup, so the text survives in saved state even when the title
		// view is absent.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * serviceBinding marks a bind request in flight; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Re-finds the seek bar on every call and enables it only while the service plays this
	 * playlist. With a prepared track it sets the maximum to the duration, shows position and
	 * duration (0:00 for -1), starts the progress updater when playing, and installs a listener
	 * that seeks only for user drags.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);

				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						// Only when the title view was dropped, after onStop or playTrackAt, is
						// the title refreshed from the service.
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);						
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								// The seek is skipped if the service has moved to another playlist
								// since the bar was enabled, but the label still follows the drag.
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio283099.this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Needs mounted external storage, a playlist and a valid position. Live streams are refused
	 * with a toast naming the type, and type 1 is refused when isNonTelephonyDevice is false;
	 * otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtoneOfType(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					boolean isLiveStream = item.type.isLive();
					if (isLiveStream) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else {
						if (!isNonTelephonyDevice() && ringtoneType == 1) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
							String folderName = this.playlist.folder;
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", folderName);
							intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the one shared toast gets the new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Stores the request, then on OK opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult handles; Cancel or dismissal drops the request.
	 */
	private void requestWriteSettings(final int itemType, int itemIndex) {
		this.pendingRequestCode = itemType;
		this.pendingItemIndex = itemIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
							startActivityForResult(intent, 50);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Below Android 6.0 the permission is granted at install, so this returns true; from 6.0 on
	 * Settings.System.canWrite decides.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isNonTelephonyDevice() {
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is returned or the phone type is anything other than
		// PHONE_TYPE_NONE.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Clears the lookup state and, on the main thread, closes the progress dialog, fills the info
	 * fields and shows dialog 2. Example: item title "Radio" and song title "Tune" give "Radio", a
	 * blank line, then "Tune", followed by online status, listener counts and bitrate.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					Audio283099.this.removeDialog(3);

					// Compared by reference with the shared empty instance, so only that exact
					// object or null gets the title-only text.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						Audio283099.this.trackInfoTitle = item.title;
						Audio283099.this.trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							Audio283099.this.trackInfoTitle = item.title + newline +
								newline + metadata.getSongTitle();
						} else {
							Audio283099.this.trackInfoTitle = item.title;
						}

						Audio283099.this.trackInfoShoutcast = "";
						Audio283099.this.trackInfoShoutcast +=
							metadata.online != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						Audio283099.this.trackInfoShoutcast += newline +
							getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners);
						Audio283099.this.trackInfoShoutcast += newline +
							getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						Audio283099.this.trackInfoShoutcast += newline +
							getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						Audio283099.this.trackInfoShoutcast += newline +
							getString(R.string.metadata_bitrate,
								metadata.bitrate);
					}

					// Artist, album and year are emptied so onPrepareDialog hides those sections.
					Audio283099.this.trackInfoArtist = "";
					Audio283099.this.trackInfoAlbum = "";
					Audio283099.this.trackInfoYear = "";
					Audio283099.this.trackInfoDescription = item.description;
					Audio283099.this.trackInfoScrollY = 0;
					Audio283099.this.showingTrackInfo = true;
					Audio283099.this.showDialog(2);

					Audio283099.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Readies the track info dialog for a finished lookup: the lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		this.trackInfoScrollY = 0;
	}

	/**
	 * Shows the spinner now if the refresh item exists; otherwise progressWhenReady defers it to
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView( this.refreshMenuItem, null);
		}
		// Cleared in both cases so a spinner requested earlier is not shown when the menu is built
		// later.
		this.progressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible; pause appears only while playing and the
		// service is playing this playlist.
		boolean showPausebutton = playing && isPlayingThisPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPausebutton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPausebutton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the mode on the local playlist, reshuffling it for SHUFFLE, then on the service's
	 * playlist, persists the mode and shows a toast when a name is given; menu callers pass null,
	 * so they get no toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playerMode, final String modeName) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = playerMode;
			if (playerMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null) {
			Playlist servicePlaylist =  this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = playerMode;
				if (playerMode == Playlist.ShuffleMode.SHUFFLE) {
					// The service's list is shuffled only when hasSameOrder reports a different
					// order from the local list, or when there is no local list.
					boolean newList = this.playlist != null ?
						!servicePlaylist.hasSameOrder(this.playlist) : true;
					if (newList) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(playerMode);

		final String sharedPreferencesName = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(sharedPreferencesName,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playerMode.name());
				editor.commit();
			}
		}

		if (modeName != null && modeName.length() > 0) {
			showToast(modeName);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists it under
	 * REPEAT_MODE and shows a toast when a name is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String modeName) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		final String sharedPreferencesName = "com.rennonex.asodfiaweradfzsdfs.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(sharedPreferencesName,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (modeName != null && modeName.length() > 0) {
			showToast(modeName);
		}
	}
}
