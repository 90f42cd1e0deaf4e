/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks, and bottom controls drive a
 * bound AudioService by sending it action intents, while the service's broadcasts update the seek
 * bar, title, play and pause buttons. The playlist comes in one of two ways. If the resource
 * arrays describe a fixed list, it is built from them at once. If the list is expandable, a
 * playlist manager service loads or expands it, passing the result through a static cached
 * playlist and announcing it by broadcast. Shuffle and repeat modes are kept in a shared
 * preferences file and copied into both the activity's playlist and the service's playlist.
 * Context menu actions set a track as ringtone, notification or alarm sound after permission
 * steps, share it, manage cache downloads, or open a progress dialog whose preparation starts a
 * track info lookup that later fills a track info dialog. onStart binds the service and registers
 * three receivers, and onStop unbinds and unregisters them.
 */
package com.rennonex.asodfiaweradfzsdfs;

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
 * The activity is its own button click listener and also the adapter's row click and context menu
 * listener. The adapter built in refreshPlaylistView gets this three times, so row taps and long
 * presses come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio283078 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sTrackInfoEnabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it about this activity with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Dialog ids and permission request codes are separate numbering spaces, so a dialog id and a
	 * request code can both be 2. REQUEST_WRITE_SETTINGS is the result code for the
	 * write-settings screen.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * onPrepareDialog for this id starts the track info lookup, so showing the dialog is what
	 * starts the fetch.
	 */
	static final int DIALOG_PROGRESS = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These codes are passed to requestPermissionForSetAs, used as the permission request codes,
	 * and match context menu groups 1 to 3. They map to RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int REQUEST_PERMISSION_WRITE_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_WRITE_ALARM_SOUND = 3;

	/**
	 * Keys for the instance state bundle. KeyGettingTrackInfo holds the pending track item as a
	 * parcelable, so a lookup that was running can be seen again after recreation.
	 */
	private static final String KeyGettingTrackInfo = "GettingTrackInfo";
	private static final String KeyShowingTrackInfo = "ShowingTrackInfo";
	private static final String KeyLastBad7 = "LastBad7Html";
	private static final String KeyStatusText = "StatusText";

	final String KeyTrackInfoTitle = "TrackInfoTitle";
	final String KeyTrackInfoAlbum = "TrackInfoAlbum";
	final String KeyTrackInfoArtist = "TrackInfoArtist";
	final String KeyTrackInfoShoutcast = "TrackInfoShoutcast";
	final String KeyTrackInfoYear = "TrackInfoYear";
	final String KeyTrackInfoDescription = "TrackInfoDescription";
	final String KeyTrackInfoScrollY = "TrackInfoScrollY";
	final String KeyNeedRefreshAction = "NeedRefreshAction";
	final String KeyPlaylistIsExpandable = "PlaylistIsExpandable";
	final String KeyStartProgressWhenActionReady = "StartProgressWhenActionReady";
	/**
	 * The two mode keys are stored in the shared preferences file named after the AudioActivity.
	 * The list index, track index and player state keys go into this activity's own getPreferences
	 * file.
	 */
	final String KeyPlaylistMode = "PLAYLIST_MODE";
	final String KeyRepeatMode = "REPEAT_MODE";
	final String KeyListIndex = "listIndex";
	final String KeyTrackIndex = "currentTrack";
	final String KeyPlayerState = "playerState";

	/**
	 * Set only by onToolbarSwatchReady, and painted behind the music controls.
	 */
	private int toolbarBackground;
	/**
	 * Holds the last text passed to setTitleText, even when no title view was found. It is saved
	 * across recreation and compared with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. While it is null, the cache actions in the context menu fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio283078.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it, and each new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending. It is saved as a parcelable so that onCreate
	 * can tell a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile makes a write from any thread visible to the UI thread. hasNewTrackInfoHtml
	 * compares a live item's uri against this value to decide whether to fetch metadata again.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * Resolved from the track type and file arrays. When true, onStop saves the playlist file and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist view refresh starts playback at track 0,
	 * and then the flag is cleared.
	 */
	private boolean refreshPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. Until then startRefreshAnimation only
	 * records progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is kept across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. Its OK and cancel listeners clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession pendingCacheLoad;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from DisplayNames.getDefaultId, and share texts
	 * use it when no track text is available.
	 */
	int fallbackTextId = -1;
	/**
	 * The request code and track index of a set-as-sound request that is waiting on a dialog, the
	 * Settings screen or a permission result. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast, so quick toggles replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both tints are overwritten by applyThemeColors, which onCreate calls with -1.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	private boolean serviceBound = false; // Flag indicating whether we have
	// called bind on the service.
	private boolean serviceStarted = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed, so its posted runnables run on that thread's
	 * looper, where the dialog calls belong.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Connection to the playback service. On connect it reconciles the service's playlist with the
	 * activity's playlist and then refreshes the controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder exposes the service through serviceReference, and get() returns the
			// service instance.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused makes the current time blink, as the Paused
			// broadcast would.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// Do something based on the state of the service.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// When the service holds the same playlist, the activity takes the service's
					// instance, so the current index and playback state follow the service, and
					// the adapter is switched to it.
					if (playlist.matches(p)) {
						// Service is playing the same playlist as me.
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// If the service has no playlist or an empty one, it is given this activity's
					// playlist without auto play.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that was waiting for the service starts the first track now, and only
				// once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are read from preferences, so they are correct even if no playlist
			// was reconciled.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. cacheBound and cacheService describe its state, and a
	 * disconnect also drops pendingCacheLoad.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
		                                     IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference
					.get();
			cacheBound = true;
			// The cache service works on a cache file named for this activity, so its item states
			// are kept apart from other screens.
			cacheService.switchCache("Audio283078_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheLoad = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// timeVisible flips after each run, so successive blinker ticks alternate the view
				// between visible and invisible.
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position, so the label falls back to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself only while playing, so the one-second loop ends
					// on pause or stop; updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio283078.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The menu item id carries the row index, and the group id chooses the action read back in
	 * onContextItemSelected: 6 for track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share. An invalid index adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int i)
	{
		if (playlist != null && playlist.isValidIndex(i))
		{
			AudioItem selectedItem = playlist.getItem(i);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, i, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only when the flag is on and the device reports a
			// phone radio.
			if (ringtoneMenuEnabled && isCellularCapable())
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions are ignored. Any other position goes through playTrack, which checks the
	 * index against the adapter.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			String action = getEventName();
			String description = getActivityTitleForAnalytics();
		}
	}

	/**
	 * The item id is the track index given in onCreateItemContextMenu, and -1 marks items that
	 * belong to someone else. The group id picks the action, and unknown groups fall back to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		boolean doSuper = true;
		int position = item.getItemId();
		if (position != -1) {
			// this is one of ours.
			doSuper = false;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: {
					if (ringtoneMenuEnabled) {
						// With write-settings access the flow goes straight to the storage
						// permission step. Otherwise the Settings screen is requested first, and
						// onActivityResult retries.
						if (canWriteSettings()) {
							requestPermissionForSetAs(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestPermissionForSetAs(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestPermissionForSetAs(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						String text = "";
						Intent shareIntent = null;
						AudioItem item2 = null;
						if (playlist != null) {
							item2 = playlist.getItem(position);
							if (item2 != null) {
								text = buildNowPlayingText(item2);
								// If the built text is empty, a generic listening line naming the
								// default display name is shared instead.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											DisplayNames.getName(this, fallbackTextId));
								}
								shareIntent = new Intent(
										Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT,
										text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Group 19 deletes the cached file: a direct call when the cache service is bound,
				// otherwise a DELETE intent carrying the uri.
				case 19: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item2.uri);
							} else {
								Intent intent = new Intent(
										"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
										item2.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						// Live streams and non-downloadable items are skipped. Group 11 downloads
						// with auto play; group 12 below does the same without it.
						if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(item2.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
										item2.uri);
								intent.putExtra(
										"com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
										true);
								startService(intent);
							}
							String action = getEventName();
							String description = getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(item2.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI",
										item2.uri);
								intent.putExtra(
										"com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; no intent fallback exists for it.
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(position);

					String action = getEventName();
					String description = getActivityTitleForAnalytics();

					break;
				}
				case 15: {
					playTrack(position);

					String action = getEventName();
					String description = getActivityTitleForAnalytics();

					break;
				}
				// Pause, stop and restart act only when the row is the service's current track of
				// this same playlist. Otherwise the service is left alone.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							currentPlaylist = true;
						}

						if (currentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							currentPlaylist = true;
						}

						if (currentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Restart seeks the service to 0 for the current track and resets the stored cache
				// progress to 0. For any other row only the stored progress is reset, and only if
				// the cache service is bound. Either change redraws the rows.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = false;
						boolean refresh = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							currentPlaylist = true;
						}

						if (currentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
								refresh = true;
							}
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Group 6 stores the item as pending and shows the progress dialog;
				// onPrepareDialog for that dialog starts the lookup.
				case 6: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							item2.type.isLive();
							pendingTrackItem = item2;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}
				default: {
					doSuper = true;
					break;
				}
			}
			// Any item with a track id counts as handled here, but for unknown groups doSuper
			// makes the superclass result replace it.
			handled = true;
		}

		if (doSuper) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283078_activity_title);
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

	/**
	 * Always evaluates to "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text from an item. For title "Song", no album, artist "Band" and year
	 * "1999" the text is "Song (Band, 1999)". A remote item gets a space and its uri appended.
	 * With no title, the uri alone is used. The result is always wrapped in the listening_to
	 * format string, including for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		final String separator = ", ";
		final char openBrace = '(';
		final char closeBrace = ')';
		String title = "";
		String album = "";
		String artist = "";
		String year = "";
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;

		if (item != null && (title = item.title) != null && title.length() > 0) {
			album = item.album;
			artist = item.artist;
			year = item.year;

			hasAlbum = album != null && album.length() > 0;
			hasArtist = artist != null && artist.length() > 0;
			hasYear = year != null && year.length() > 0;

			if (hasAlbum || hasArtist || hasYear) {
				// We have additional info that we can optionally add to the
				// title line.
				text = title + " " + openBrace;

				if (hasAlbum) {
					text += album;

					if (hasArtist) {
						text += separator + artist;
					}

					if (hasYear) {
						text += separator + year;
					}
				} else {
					if (hasArtist) {
						text += artist;

						if (hasYear) {
							text += separator + year;
						}
					} else {
						if (hasYear) {
							text += year;
						}
					}
				}

				text += closeBrace;
			} else {
				// There is no album, artist or year field content so just use
				// the title field content as is.
				text = title;
			}

			if (item.isRemote()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.uri;
			}
		} else if (item != null && (title = item.uri) != null
				&& title.length() > 0) {
			text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The request is stored first so that the rationale dialog and onRequestPermissionsResult can
	 * find it. If storage permission is already granted, the sound is set at once and the pending
	 * values are cleared. Otherwise the system request is made, after a rationale dialog when
	 * Android asks for one.
	 */
	private void requestPermissionForSetAs(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case Dialog.BUTTON_POSITIVE: {
								// The stored pendingRequestCode is read when the button is
								// pressed, so the system result arrives under the same code.
								ActivityCompat.requestPermissions(Audio283078.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_PERMISSION_WRITE_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_WRITE_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_WRITE_ALARM_SOUND:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis goes with the
	 * request, and the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.action.LOAD", null,
				this, Audio283078_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283078_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Live metadata is used only when it is not the shared empty instance, which is compared by
	 * reference. For item title "Radio" and song "Hit" the title becomes "Radio", two line
	 * separators, then "Hit". Artist, album and year are always blanked here, so the dialog hides
	 * those rows.
	 */
	private void setTrackInfoFields(AudioItem item, StreamMetadata info) {
		if (info != null && info != StreamMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			StringBuilder sb = new StringBuilder();

			sb.append(info.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline));
			sb.append(lineSep);
			sb.append(getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners));
			sb.append(lineSep);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(lineSep);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(lineSep);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));

			trackInfoShoutcast = sb.toString();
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
	 * The task and pending item are cleared at once. The dialog swap is posted to the handler, so
	 * it runs on that looper even if this is called from elsewhere.
	 */
	void onTrackInfoLoaded(final AudioItem item,
	                               final StreamMetadata info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					setTrackInfoFields(item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Readies the track info dialog for a finished lookup: the lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Set the icon to indicate the new shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Set the shuffle mode.
	 * 
	 * @param shuffleMode
	 *            - the mode to set.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
	                            String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// Only update the shuffle order if they are different
					// playlists:
					if (!p.hasSameOrder(playlist)) {
						p.shuffle();
					}
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KeyPlaylistMode, shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Set the icon to indicate the new repeat mode.
	 * 
	 * @param repeatMode
	 *            - the repeat mode to set the icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case OFF: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Set the repeat mode.
	 * 
	 * @param repeatMode
	 *            - the repeat mode to set.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KeyRepeatMode, repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The same listener gets both OK and Cancel and tells them apart by the button value;
	 * dismissing by back goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when the service is playing and holds this activity's playlist. The buttons
	 * are looked up lazily and stay cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * cache path for that uri.
	 */
	private boolean isCachedOnDisk(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * A null url gives false. For example, with lastTrackInfoHtml null and url "x" the result is
	 * true, and with both equal to "x" it is false.
	 */
	private boolean hasNewTrackInfoHtml(String url) {
		boolean hasNew = false;
		if (url != null) {
			hasNew = !url.equals(lastTrackInfoHtml);
		}
		return hasNew;
	}

	/**
	 * The stored request and track index survive the trip to the Settings screen.
	 * REQUEST_WRITE_SETTINGS is the result code, and onActivityResult retries the request if
	 * permission was granted there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Set a pending request ID and track index so that we can retry at such
		// time as
		// we come back from the Settings screen with permission granted.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_NEGATIVE: {
						// cancel.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case Dialog.BUTTON_POSITIVE: {
						// Prompt the user to adjust their settings.
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The Settings screen is opened for this package, so the user sees this
						// app's write-settings toggle.
						intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default: {
						// cancel.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the given playlist to the service, keeping the service's current
	// track when both describe the same playlist.
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service already holds an equal copy of the activity's old playlist, no
				// index is carried over. A service playlist that matches neither the old nor the
				// new playlist is left untouched by the early return.
				if (!current.isEqualTo(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					// The service's current index is used only while newPlaylist's item there is
					// the item the service reports as current. Otherwise the item is looked up in
					// newPlaylist by identity first and by uri second.
					int index = current.getCurrentIndex();
					// For example, with service index 3: if the new playlist's item 3 matches the
					// service's current item, 3 is kept; otherwise the item is searched by
					// identity and then by uri, and -1 leaves the new playlist's index unchanged.
					if (index == -1 || !newPlaylist.isValidIndex(index) || !newPlaylist.getItem(index).matches(
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the rows show the right state, before the
				// service is handed the new list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null text shows nothing. Otherwise the one cached Toast is retargeted and shown
	 * again.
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
	 * -1 means the active tint is read from the toolbar theme's text color. Any other value is
	 * used as given. The inactive tint is the theme's secondary color derived from the active
	 * tint, or the active tint itself when no toolbar theme is set.
	 */
	private void applyThemeColors(int toolbarBodyColor) {
		// Modify the colors of the activity custom controls according to the
		// specified background color.
		if (toolbarBodyColor == -1) {
			// read color from theme.
			int themeId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				activeTint = ThemeUtils
						.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeTint = toolbarBodyColor;
		}
		inactiveTint = activeTint;
		int themeId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeId), activeTint);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeTint);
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
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeTint);
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a phone radio for ringtones. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the sound type. Each failure shows its own toast.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The playlist's current index is set first, even if nothing plays. The service is told to
	 * play only when the adapter has an item there and the service is connected. Clearing
	 * titleView makes updateSeekBar reload the title. If the service is not bound yet, the play
	 * intent also binds it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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

	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The manager is given a base playlist with the saved modes through the static cache, plus the
	 * resource arrays that describe the tracks. It saves after expanding and answers with
	 * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the refresh animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio283078_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.playlistId = "Audio283078/playlist_768836_703316_283078";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = getClass().getName();
		Audio283078_PlaylistManager.setCachedPlaylist(pe.build());
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio283078_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio283078_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio283078_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio283078_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283078_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and then only given the new playlist. The scroll position saved
	 * by savePlaylistState is restored. A pending refresh starts track 0 when the service is
	 * stopped, or when it is paused on another playlist; a playing service is left alone.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio283078));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(KeyListIndex, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()) {
					// start playing first track of new playlist.
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!currentPlaylist) {
						// clear the paused state of the old playlist.
						playTrack(0);
					}
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * The saved name is parsed with valueOf, which throws for an unknown name. The playlist,
	 * service and OFF fallbacks are used only when preferences are unavailable, since a missing
	 * key already defaults to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String prefMode = preferences.getString(KeyRepeatMode,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(prefMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String prefMode = preferences.getString(KeyPlaylistMode,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(prefMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, with -1 treated as 0. With a playlist it also saves the
	 * playback state name and current index. Without a layout manager nothing is written.
	 */
	private void savePlaylistState() {
		LinearLayoutManager llm = layoutManager;
		if (llm == null) {
			return;
		}

		int position = llm.findFirstCompletelyVisibleItemPosition();

		// Save current position in list.
		if (position == -1) {
			position = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt(KeyListIndex, position);

				if (playlist != null) {
					editor.putString(KeyPlayerState, playlist.playbackState.name());

					position = playlist.getCurrentIndex();
					editor.putInt(KeyTrackIndex, position);
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when the service holds a playlist matching this one; it does not check whether
	 * audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M write-settings access needs no grant, so the result is always true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void resetBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If no TelephonyManager is returned, the device is treated as phone capable.
	 */
	@SuppressWarnings("deprecation")
	private boolean isCellularCapable() {
		boolean capable = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			capable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return capable;
	}

	/**
	 * Before the menu exists there is no item to animate, so the request is remembered and
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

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
	 * The seek bar is looked up again on every call because onStop drops it. It is enabled only
	 * while the service holds this playlist. Once prepared, its max is the duration in the
	 * service's units, the one-second updater starts if playing, and user drags seek the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static cache before the SAVE intent, since
	 * the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.action.SAVE", null,
				this, Audio283078_PlaylistManager.class);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",
				"Audio283078_playlist.json");
		Audio283078_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		// Returning from Settings retries the stored request only if access is now granted and a
		// request is still pending; otherwise the pending values are cleared.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Settings changed.
			if (canWriteSettings()) {
				// Permission granted. Complete outstanding request if pending.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionForSetAs(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				// Permission not granted, nothing to do here.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play gives the service this playlist and starts at its current index, or 0 without a
			// playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					if (playlist != null) {
						i.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", playlist.getCurrentIndex());
					} else {
						i.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", 0);
					}
					i.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					startService(i);

					String action = getEventName();
					String description = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it holds this playlist. Otherwise
				// they just move this playlist's cursor and redraw the rows, without starting
				// playback.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
				// again, and shows a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The toolbar title and inflated controls come first, then the list, then restored state,
		// then the playlist source. Theme colors are applied last, once all controls exist.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio283078_activity_title);

		// Initialize the bottom music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		// Initialize the content.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTextId == -1) {
			fallbackTextId = DisplayNames.getDefaultId(this);
		}

		// A saved pending item means a lookup was running when the activity was destroyed.
		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KeyShowingTrackInfo);
			lastTrackInfoHtml = savedInstanceState.getString(KeyLastBad7);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KeyGettingTrackInfo);
			gettingInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString(KeyTrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(KeyTrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(KeyTrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(KeyTrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(KeyTrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(KeyTrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(KeyTrackInfoScrollY, 0);

			statusText = savedInstanceState.getString(KeyStatusText);
			if (statusText != null) {
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(KeyStartProgressWhenActionReady);
			needRefreshAction = savedInstanceState.getBoolean(KeyNeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(KeyPlaylistIsExpandable);
		}

		refreshPending = false;

		// When no load is running, an expandable playlist is loaded with a max age of 86400000 ms
		// (24 hours), or 0 when the track info dialog is showing or a lookup was pending. A fixed
		// playlist is built from resources and shown at once.
		if (!Audio283078_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283078_track_types,
					R.array.Audio283078_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.playlistId = "Audio283078/playlist_768836_703316_283078";
				Playlist.PlaylistExpander loaded = pe.fromResources(this,
						R.array.Audio283078_track_files,
						R.array.Audio283078_track_titles,
						R.array.Audio283078_track_descriptions,
						R.array.Audio283078_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, so this only resolves the flags on a fresh start and
			// shows the refresh animation if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio283078_track_types,
						R.array.Audio283078_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio283078_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the preferred audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the small ad banner control.
		LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, parent);

		// Remember the current rotation of the display.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * The track info dialog inflates a new view each time it is created; onPrepareDialog fills it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg,
							                    int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_PROGRESS: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancelling stops a running task and removes the dialog, so the next
						// showDialog creates and prepares it anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;

		MenuInflater inflater = getMenuInflater();

		// Inflate the menu resources from XML.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem menuItem;
		// The share action is pinned to the bar with its icon, or removed.
		if (shareActionEnabled) {
			menuItem = menu.findItem(R.id.share);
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

		// A refresh request made before the menu existed is replayed now that refreshMenuItem is
		// set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(inflater, menu, false);

		return handled;
	}

	/**
	 * A running lookup is cancelled and the pending item cleared, so no result lands after
	 * destruction. The service reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent shareIntent = null;
		String text = "";

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves list state, then re-expands the playlist from its sources.
			case R.id.refresh: {
				// Sync the metadata UI with the state of the service.
				savePlaylistState();

				// Refresh the metadata for tracks.
				expandPlaylist();

				String action = getEventName();
				String description = getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String track = "";
				text = "";

				// With a prepared service, the share text is its now playing text, unless that is
				// empty or the no_track string, plus the uri for remote items. Otherwise it is
				// built from the playlist's current item. An empty result falls back to the
				// default display name.
				if (audioService != null && audioService.isPrepared()) {
					track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
							&& !track.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, track);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item2.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							DisplayNames.getName(this, fallbackTextId));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * List position and playlist state are saved on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		configChanging = false;
	}

	/**
	 * Each optional field shows or hides its heading, divider and text together. The description
	 * scroll is restored in a posted runnable, after layout.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv = null;

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Live items fetch stream metadata only when the uri differs from lastTrackInfoHtml;
			// otherwise the empty metadata is passed on directly. Asset items read tags from an
			// asset file descriptor, and any other item goes through a remote lookup.
			final AudioItem info = pendingTrackItem;
			if (info != null) {
				if (info.type.isLive()) {
					if (hasNewTrackInfoHtml(info.uri)) {
						pendingTrackItem = info;
						MetadataFetchTask.Listener callback = new Audio283078MetadataListener(this, info);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(info.uri);
					} else {
						onTrackInfoLoaded(info, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = info;
					TrackInfoListener callback = new Audio283078TrackInfoListener(this, info);
					if (info.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = info.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// Asset folder needs to be part of path if not
							// empty.
							if (assetFolder != null && !"".equals(assetFolder)) {
								// For example, folder "audio" and uri "a.mp3" open the asset
								// "audio/a.mp3".
								assetPath = assetFolder + "/" + assetPath;
							}
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							// Could not open the asset as an AssetFileDescriptor
							// so quit the task entirely.
							trackInfoTask = null;
							pendingTrackItem = null;
							// The fallback info is posted rather than shown inside this prepare call.
							if (handler != null) {
								handler.post(new Audio283078BasicTrackInfoRunnable(this, info));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(info.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the dialog is removed
				// again and the failure is reported.
				if (handler != null) {
					handler.post(new Audio283078TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;

		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}

	/**
	 * The track index comes from the field stored before the request. The pending values are
	 * cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// Permission result received from the OS.
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_WRITE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_WRITE_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the background an expandable playlist is refreshed: expanded again if the
	 * manager last expanded it, or reloaded with a 24 hour max age if it was last saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio283078_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read only while the info dialog is shown; otherwise the last
	 * stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(KeyGettingTrackInfo, pendingTrackItem);
		}

		outState.putString(KeyLastBad7, lastTrackInfoHtml);
		outState.putBoolean(KeyShowingTrackInfo, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView
					.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(KeyTrackInfoScrollY, trackInfoScrollY);
			}
		}

		outState.putString(KeyTrackInfoTitle, trackInfoTitle);
		outState.putString(KeyTrackInfoAlbum, trackInfoAlbum);
		outState.putString(KeyTrackInfoArtist, trackInfoArtist);
		outState.putString(KeyTrackInfoYear, trackInfoYear);
		outState.putString(KeyTrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(KeyTrackInfoDescription, trackInfoDescription);

		outState
				.putBoolean(KeyStartProgressWhenActionReady, progressWhenReady);
		outState.putBoolean(KeyNeedRefreshAction, needRefreshAction);
		outState.putBoolean(KeyPlaylistIsExpandable, playlistExpandable);
		outState.putString(KeyStatusText, statusText);
	}

	/**
	 * Binding with the START action happens once until onStop resets the flags. The receivers are
	 * created on each start because onStop unregisters them and sets them to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the service for the purpose of synchronizing playlist state.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * The playlist is saved unless a save is already running. Cached view references are dropped
	 * so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio283078_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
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

		stopRefreshAnimation();
	}

	/**
	 * -1 heading color leaves the controls background unchanged. The body color always goes to
	 * applyThemeColors, where -1 means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int textHeadingColor,
	                                    int textBodyColor) {
		if (textHeadingColor != -1) {
			toolbarBackground = textHeadingColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarBackground);
			}
		}

		applyThemeColors(textBodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results, takes the playlist from the manager's static cache
	 * and refreshes the UI and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Update the playlist with the newly loaded results.
				boolean usePlaylist = false;
				// usePlaylist is decided against the old playlist, before it is replaced, so a
				// service playing the old list moves to the new one.
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null) {
						usePlaylist = true;
					} else {
						if (p.matches(playlist)) {
							usePlaylist = true;
						}
					}
				}

				// Set playlist state from persisted state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist passed to the manager.
				Playlist p = Audio283078_PlaylistManager.getCachedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				} else {
					// A load broadcast without a cached playlist is ignored.
					return;
				}

				adoptPlaylist(playlist);

				// Update the UI.
				refreshPlaylistView();
				updateIndicators();

				// Save the up to date playlist.
				savePlaylistToFile();

				// Update the service if it is currently playing
				// the playlist that we had when we started.
				if (usePlaylist) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}

				updateSeekBar();

				if (audioService != null && isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Refresh the metadata for tracks.
				Audio283078.this.expandPlaylist();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Update the playlist with the newly expanded results.
				boolean usePlaylist = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null) {
						usePlaylist = true;
					} else {
						if (p.matches(playlist)) {
							usePlaylist = true;
						}
					}
				}

				// Set playlist state from persisted state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist passed to the manager.
				Playlist p = Audio283078_PlaylistManager.getCachedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);

					// Update the UI.
					refreshPlaylistView();
					updateIndicators();

					// Update the service if it is currently playing
					// the playlist that we had when we started.
					if (usePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Remove the refresh animation.
				stopRefreshAnimation();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// The playlist has been saved to disk.
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283078.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The playlist encountered an error.

				String s = intent
						.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING: {
							// failed to expand remote playlist.
							stopRefreshAnimation();
							break;
						}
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
	 * Service broadcasts are ignored unless the service holds this playlist, so another screen's
	 * playback does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra(
							"com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing: {
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							resetBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							// On stop the title is cleared unless it already shows the no_track
							// text.
							resetSeekBar();
							updatePlayPauseButtons(false);
							resetBlink();
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							resetBlink();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startBlink();
							break;
						}
						default:
							break;
					}

					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra(
								"com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. A stopped service blanks the title unless
					// no_track is already shown.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTitleText(text);
				} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
					String s = intent
							.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (s != null) {
						setTitleText(s);
					}
				}
			}
		}
	}

	// Brings the cache state of each playlist item in line with the files on
	// disk and the state of the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground and onPostExecute read the activity's
		 * fields through it.
		 */
		Audio283078 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsUpdate = false;

			int i = 0;

			// Runs only with a playlist and a bound cache service; otherwise the result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean allowDeleteWhenChartingCurrent = CacheSettings.isCacheEnabled();
				boolean allowGetWhenNotCached = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist
							.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty(), so isCurrent is not decided by the service's current
					// item.
					AudioItem cacheItem = isPlaying ? activity.audioService
							.getCurrentItem()
							: AudioItem.empty();
					final int count = activity.playlist.size();

					for (i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							boolean isCurrent = false;
							String uri = item.uri;

							isCurrent = item.matches(cacheItem);

							if (activity.cacheService.containsItem(uri)) {
								boolean cachedOnDisk = false;
								CacheItem ci = activity.cacheService.getItem(uri);
								// A downloaded flag is cleared when caching is disabled or the
								// file is missing from disk.
								if (ci.downloaded) {
									cachedOnDisk = allowDeleteWhenChartingCurrent
											&& activity.isCachedOnDisk(uri);
									if (!cachedOnDisk) {
										// It should not be marked as cached,
										// fix it.
										activity.cacheService
												.setItemDownloaded(uri, false);
										needsUpdate = true;
									}
								}
								CacheItem.CacheState cs = ci.state;
								// With auto download on, queued items that are downloadable and
								// not live start downloading without auto play.
								if (allowGetWhenNotCached
										&& cs == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(
												item.uri, false,
												false);
									}
								} else {
									// A PLAYING or STREAMING mark on any item other than the one
									// now playing is reset to STOPPED.
									if ((cs == CacheItem.CacheState.PLAYING
											|| cs == CacheItem.CacheState.STREAMING)
											&& !(isPlaying && isCurrent)) {
										activity.cacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}
							// The current item's state is copied from the service: STREAMING or
							// PLAYING while it plays, PAUSED when paused.
							if (isPlaying && isCurrent) {
								boolean playing = activity.audioService.isPlaying();
								if (playing) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
												.setItemStatus(uri,
														CacheItem.CacheState.STREAMING);
										needsUpdate = true;
									} else {
										activity.cacheService
												.setItemStatus(uri,
														CacheItem.CacheState.PLAYING);
										needsUpdate = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService
												.setItemStatus(uri,
														CacheItem.CacheState.PAUSED);
										needsUpdate = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked.
					final int count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem ci = activity.cacheService
										.getItem(uri);
								if (ci.downloaded) {
									boolean cachedOnDisk = allowDeleteWhenChartingCurrent
											&& activity.isCachedOnDisk(uri);
									if (!cachedOnDisk) {
										activity.cacheService
												.setItemDownloaded(uri, false);
										needsUpdate = true;
									}
								}
							}
						}
					}
				}
			}

			boolean updateRequested = needsUpdate;

			// True means at least one cache entry changed and the rows need redrawing.
			return new Boolean(updateRequested);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateRequested = (Boolean) result;
			// A cancelled task does not touch the UI.
			if (!this.isCancelled()) {
				if (updateRequested && activity.recyclerView != null) {
					// Refresh the UI.
					RecyclerView.Adapter<?> adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
