/*
 * Shows a fixed list of audio tracks with transport controls, a seek bar, shuffle and repeat
 * indicators and a context menu for each track. Playback runs in a bound AudioService, and cache
 * state comes from a bound AudioCacheService. Commands go to the service as intents, and state
 * comes back through broadcasts and a once-a-second progress poll. The track list is either built
 * at once from resource arrays or loaded, expanded and saved by Audio283031_PlaylistManager, whose
 * replies arrive through a receiver registered in onStart and removed in onStop. Shuffle and
 * repeat modes persist in a shared preferences file, and the list scroll position persists in the
 * activity's own preferences.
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
import android.text.format.DateUtils;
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
 * Acts as its own listener for the control buttons and for the adapter's row clicks and row
 * context menus, which is why refreshList passes this to PlaylistAdapter three times.
 */
public class Audio283031 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;

	/**
	 * Stays -1 until onCreate fills it from DisplayNames.getDefaultId; its display name is the
	 * last-resort text when a share message would otherwise be empty.
	 */
	int sourceId = -1;
	private CacheSession helper;

	/**
	 * Holds 1 for ringtone, 2 for notification sound, 3 for alarm, or -1 for none; together with
	 * pendingItemIndex it survives the dialog, permission request and settings screen round trip
	 * so the action can resume afterwards.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Row index of the track waiting on a permission, or -1; cleared on every cancel, denial or
	 * completion.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Switches that decide which entries onCreateItemContextMenu adds; each is checked again when
	 * its entry is selected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * True when the playlist manager builds the list from the resource arrays; the list is then
	 * loaded or expanded asynchronously, checked again in onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Keeps the refresh item in the options menu; restored from saved state when the manager is
	 * still loading.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation request made before the menu existed; onCreateOptionsMenu
	 * honours it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();


	/**
	 * Overwritten by applyThemeColors in onCreate and again when the toolbar swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	private ImageButton playButton;
	private PlayerType playerMode = PlayerType.STREAM;
	private ImageButton pauseButton;
	/**
	 * Mirrors the last text passed to setTrackTitle; saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Cached view lookups filled lazily; trackTitleView is set back to null in playTrackAt and
	 * onStop so that updateSeekBar fetches the title again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	// Toggles the current time display on and off while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flips after applying the state, so the first run hides the time (blinkOn starts
				// false) and later runs alternate visible and invisible.
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;
	/**
	 * Created once by showToast and reused, so a new message replaces the text on the same Toast
	 * object.
	 */
	private Toast toast = null;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True only between onServiceConnected and onStop's unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that a bind is already requested, so onStart does not bind a second time; onStop
	 * clears it with serviceBound.
	 */
	private boolean serviceStarted = false;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * A no-argument Handler binds to the looper of the thread building the activity, so posts from
	 * lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheUpdateTask cacheUpdateTask;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in dialog 2; captured in onSaveInstanceState and restored
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Lookup running for dialog 3; cancelled when that dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose lookup is in progress; saved as a parcelable so onCreate can tell a lookup was
	 * interrupted by recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while dialog 2 should show content; the OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared with an item's URI by hasNewHtml; a live item whose URI equals it skips the network
	 * metadata fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * When true, the next service connection or refreshList starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean refreshPending;

	/**
	 * Receives the playback service once onStart or playTrackAt binds it and reconciles the
	 * service's list with this activity's list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object itself, so this cast only works
			// while the service runs in this process.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// Restores the blinking time display when the service was already paused before this
			// activity bound.
			if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
				blinker.start();

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// A service without tracks takes this list but is told not to start playing on
					// its own.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Update play position details in the adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}

			// The indicators show the persisted modes, not whatever the service list carries.
			updateShuffleIndicator(getSavedPlaylistMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service when something binds it and points it at this activity's own
	 * cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio283031_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Drops the cache helper together with the binding.
			helper = null;
		}
	};

	/**
	 * Polls the service once a second while it plays: updates the seek bar and time text, then
	 * posts itself again; once the service stops playing the chain ends until updateSeekBar posts
	 * it anew.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					// A position of -1 means the service has none yet, so the text falls back to
					// 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(secondsToTimeString((currentPosition)));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private static String secondsToTimeString(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Builds share text as title, then an optional parenthesised artist, album and year joined by
	 * commas, then the URI for remote tracks, all wrapped in the listening_to string. For example,
	 * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". An empty title
	 * falls back to the URI alone, with no details added.
	 */
	private String buildTrackDescription(AudioItem track) {
		String description = "";

		if (track != null) {
			description = track.title;

			if (description == null || description.length() <= 0) {
				if (track.uri != null && track.uri.length() > 0)
					description = track.uri;
				else
					description = "";
			} else {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					description += " (";

					if (hasArtist) {
						description += artist;

						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					} else if (hasAlbum) {
						description += album;

						if (hasYear)
							description += ", " + year;
					} else if (hasYear)
						description += year;

					description += ")";
				}

				if (track.isRemote()) {
					if (description.length() > 0)
						description = description + " ";
					description += track.uri;
				}
			}
		}

		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Records the request, then either asks for storage permission (after a rationale dialog when
	 * the platform asks for one) or, when already granted, acts at once. Request codes 1, 2 and 3
	 * map to ringtone, notification and alarm both here and in onRequestPermissionsResult, so the
	 * two switches must stay in step.
	 */
	private void requestStoragePermissionForSound(int requestCode, final int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK repeats the request with the stored code; Cancel, or any other
						// button, abandons it and clears the pending fields.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask again after explanation
								ActivityCompat.requestPermissions(Audio283031.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						buttonListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {

				case 1:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clears the pending request because the action has already run.
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON list when it is no older than maxAgeMillis;
	 * the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.action.LOAD",
				null, this, Audio283031_PlaylistManager.class);

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283031_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Final step of a track-info lookup: clears the lookup state, then on the UI thread dismisses
	 * progress dialog 3, fills the info fields and opens dialog 2, whose onPrepareDialog copies
	 * the fields into views.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// Compares by reference with StreamMetadata.empty(), so only that shared
					// instance counts as no metadata. With metadata, a title of "Radio" and a song
					// of "X" produce "Radio", a blank line, then "X".
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String eol = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A nonzero online value counts as online. The listener, peak, max and
						// bitrate lines follow, one per line.
						trackInfoShoutcast = (metadata.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ eol + getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ eol + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Cleared so that onPrepareDialog hides the artist, album and year sections;
					// only the title, the stream status and the description are filled here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Shuffle mode keeps the current drawable tinted in the primary colour; every other mode
	 * resets the drawable and tints it in the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, persists it and shows the
	 * message when one is given; the options menu passes null so no toast appears.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;

				// The service list is reshuffled only when its order differs from the local list,
				// so when both hold the same instance it is not shuffled a second time.
				if (mode == Playlist.ShuffleMode.SHUFFLE
						&& (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedPlaylistMode reads the new value right
				// away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat-all and repeat-one tint in the primary colour with their own icons; off, and any
	 * unknown mode, shows the plain icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			switch (mode) {
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon, persists the name with
	 * a synchronous commit and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and when the service
	 * holds this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isServicePlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and a file present at the path the
	 * service reports.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * True for any non-null URI except the one stored in lastBadHtml.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen with
	 * request code 50; onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Set appropriate system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app alone.
						intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				buttonListener, cancelListener);
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {

			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means derive the primary colour from the toolbar theme's text colour; without
	 * a toolbar theme the previous primary colour stays. The accent is the theme's secondary
	 * colour for that primary, or the primary itself. Transport buttons, title and times take the
	 * primary colour, and the two indicators take the accent.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(Audio283031.this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio283031.this, toolbarThemeId));
			}
		} else
			primaryColor = color;
		accentColor = primaryColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(Audio283031.this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio283031.this, toolbarThemeId),
					primaryColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(primaryColor);
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(primaryColor);
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(primaryColor);
	}

	/**
	 * Checks in order that external storage is mounted, that a list exists, that the index is
	 * valid, that the item is not live and that a ringtone target has telephony, showing a long
	 * toast for the first that fails. Otherwise SetRingtoneService does the work and reports
	 * through SetRingtoneReceiver.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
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

	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * Moves the local index, looks up the row through the adapter, hands this list to the service
	 * without autoplay and sends the play action with the index. Without an adapter or a service
	 * nothing is sent.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			i.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", trackIndex);
			startService(i);
			// Cleared so that the next updateSeekBar reads the now-playing text into the title
			// again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true; // so we don't rebind in onStart
				// Binding with the play intent also connects the service when it was not yet
				// bound; serviceStarted stops onStart from binding again.
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * Accepts only the three RingtoneManager types used by setItemAsSound; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Publishes a playlist shell with the saved modes through the manager's static setter before
	 * the service starts, then sends EXPAND with the four resource arrays and the JSON file name.
	 * The reply is PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING, and both end the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio283031_PlaylistManager.class);

		Playlist.PlaylistExpander playlistOptions = new Playlist.PlaylistExpander(this);

		playlistOptions.playlistId = "Audio283031/playlist_768836_703316_283031";
		playlistOptions.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistOptions.shuffleMode = getSavedPlaylistMode();
		playlistOptions.repeatMode = getSavedRepeatMode();
		playlistOptions.className = getClass().getName();
		Audio283031_PlaylistManager.setCurrentPlaylist(playlistOptions.build());
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio283031_track_files);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio283031_track_titles);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio283031_track_descriptions);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio283031_track_types);
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283031_playlist.json");
		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then scrolls to the row
	 * savePlaybackPosition stored.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio283031));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int startIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(startIndex);
			}

			// A pending refresh forces track 0 when the service is stopped, or paused on a
			// different list. For example, a service paused on another activity's list fails
			// matches, so forcePlay becomes true.
			if (refreshPending && playlist != null && audioService != null) {
				boolean forcePlay = audioService.isStopped();

				if (!forcePlay) {
					if (audioService.isPaused()) {
						Playlist servicePlaylist = audioService.getPlaylist();

						forcePlay = !playlist.matches(servicePlaylist);
					}
				}
				if (forcePlay)
					playTrackAt(0);
				refreshPending = false;
			}
		}
	}

	/**
	 * The stored name defaults to OFF. valueOf either returns a mode or throws on an unknown name,
	 * so the fallbacks below are reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same rules as getSavedRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) along with the playback
	 * state name and current index; refreshList reads listIndex back.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlayingThisPlaylist() {
		// True whenever the service holds a list that this one matches, whether or not anything is
		// playing. Callers that care about playing check isPlaying separately.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M the write-settings grant does not exist, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Looks the seek bar up afresh each time and enables it only when the service holds this list.
	 * When the service is prepared it sets max and progress from the service, fills empty time
	 * fields, posts progressUpdater while playing and installs a listener that seeks on user
	 * drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(secondsToTimeString(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTimeText(secondsToTimeString(duration));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// A drag seeks the service only while it still holds this list, but
							// the time text follows the thumb either way.
							if (isServicePlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(secondsToTimeString(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The manager reads the list from its static slot, so setCurrentPlaylist must run before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.action.SAVE",
				null, this, Audio283031_PlaylistManager.class);

		intent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", "Audio283031_playlist.json");
		Audio283031_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the newly loaded playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				// Skip the index search when the service already holds the current local list. If
				// the service holds a different list that the new one does not match, return without
				// touching the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();

					// Keep the service's index only when the new list's item at that index is the
					// item it is playing. Otherwise search the new list: first by item, then by
					// URI. For example, with the service playing "b.mp3" and its index at -1, a new
					// list holding "b.mp3" at row 4 gets current index 4. If no match is found the
					// index stays -1, fails isValidIndex, and the built list keeps its own index.
					if (trackIndex == -1
							|| !newPlaylist.isValidIndex(trackIndex)
							|| !newPlaylist.getItem(trackIndex).matches(audioService.getCurrentItem())) {
						// Look up the service's current track within the loaded playlist,
						// as it may include new or removed tracks.
						AudioItem trackItem = audioService.getCurrentItem();

						// Reset first, so a failed search leaves -1 and the isValidIndex check
						// skips setCurrentIndex.
						trackIndex = -1;
						if (trackItem != null) {
							// If track items compare unequal, try matching by URI
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(trackItem.uri);
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes the service's state so the rows show the right play state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no list, held the local list, or held a list that the
			// new one matches.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Plays the track that was clicked in the list
	@Override
	public final void onItemClick(int index) {
		// A negative index is ignored.
		if (index >= 0) {
			playTrackAt(index);

			final String eventKey = getEventKey();
			final String eventValue = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	// A context menu item was selected, so do something
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(1, index);
						} else
							requestWriteSettingsPermission(1, index);
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(2, index);
						} else
							requestWriteSettingsPermission(2, index);
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(3, index);
						} else
							requestWriteSettingsPermission(3, index);
					}
					break;

				case 4:
					if (shareEnabled) {
						Intent shareTrackIntent = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(index);

							if (track != null) {
								String description = buildTrackDescription(track);

								// Falls back to the listening_to text built from the display name
								// of sourceId.
								if (description.length() == 0)
									description = getString(R.string.listening_to,
											DisplayNames.getName(this, sourceId));
								shareTrackIntent = new Intent(Intent.ACTION_SEND);
								shareTrackIntent.setType("text/plain");
								shareTrackIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareTrackIntent != null)
							startActivity(shareTrackIntent);
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);

						if (currentItem != null) {
							pendingTrackInfoItem = currentItem;
							// Stores the item first, because onPrepareDialog for dialog 3 reads it
							// to start the lookup.
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);

						if (currentItem != null) {
							if (currentItem.isDownloadable() && !currentItem.type.isLive()) {
								// Uses the bound cache service directly; when it is not bound, the
								// same request goes out as a DOWNLOAD intent.
								if (cacheService != null)
									cacheService.download(currentItem.uri, false, true);
								else {
									Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", currentItem.uri);
									intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
									startService(intent);
								}

								final String eventKey = getEventKey();
								final String eventValue = getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);

						if (currentItem != null) {
							if (currentItem.isDownloadable() && !currentItem.type.isLive()) {
								// Same as the download above, but with autoplay off.
								if (cacheService != null)
									cacheService.download(currentItem.uri, false, false);
								else {
									Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", currentItem.uri);
									intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem currentItem = playlist.getItem(index);

						if (currentItem != null)
							cacheService.cancelDownload(currentItem.uri);
					}
					break;

				case 14:
					playTrackAt(index);

					final String eventKeyPlay = getEventKey();
					final String eventValuePlay = getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(index);

					final String eventKeyStream = getEventKey();
					final String eventValueStream = getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause and stop apply only when the service holds this list and the row is
					// its current track.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					if (audioService != null && playlist != null) {
						boolean didUpdate = false;

						// Rewinding the current track seeks to 0 and also resets its saved
						// progress; any other row only has its saved progress reset, which needs
						// the cache service.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							didUpdate = true;
							if (cacheService != null)
								cacheService.setItemProgress(playlist.getUri(index), 0);
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							didUpdate = true;
						}
						if (didUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);

						if (currentItem != null) {
							if (cacheService != null)
								cacheService.deleteItem(currentItem.uri);
							else {
								Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", currentItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					i.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					startService(i);

					final String eventKey = getEventKey();
					final String eventValue = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.prev) {
				if (isServicePlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isServicePlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio283031_activity_title);

		ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
		View inflated;

		if (stubView != null) {
			stubView.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own id in place, so R.id.music_controls still
			// finds it in onToolbarSwatchReady.
			stubView.setInflatedId(View.NO_ID);
			inflated = stubView.inflate();
			if (inflated == null)
				stubView.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1)
			sourceId = DisplayNames.getDefaultId(this);

		boolean startInfoTask = false;

		// Restores the track-info fields, title and menu flags; a restored pendingTrackInfoItem
		// means a lookup was interrupted.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				startInfoTask = true;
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
		// Loading is started only when the manager is idle; when it is already loading, its
		// broadcast will deliver the list.
		if (!Audio283031_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283031_track_types,
					R.array.Audio283031_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes an age of 0 when track info was showing or pending, and a day otherwise.
				loadPlaylistIfStale(showingTrackInfo || startInfoTask ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A list that needs no expansion is built at once from the resource arrays with
				// the saved modes and shown right away.
				Playlist.PlaylistExpander playlistOptions = new Playlist.PlaylistExpander(this);

				playlistOptions.playlistId = "Audio283031/playlist_768836_703316_283031";
				playlistOptions = playlistOptions.fromResources(this, R.array.Audio283031_track_files,
						R.array.Audio283031_track_titles, R.array.Audio283031_track_descriptions,
						R.array.Audio283031_track_types);
				playlistOptions.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistOptions.shuffleMode = getSavedPlaylistMode();
				playlistOptions.repeatMode = getSavedRepeatMode();
				playlistOptions.className = getClass().getName();
				playlist = playlistOptions.build();
				refreshList();
			}
		} else {
			// On a fresh start during a load the flags are recomputed; after recreation the
			// restored ones are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio283031_track_types,
						R.array.Audio283031_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio283031_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		Display display = wm != null ? wm.getDefaultDisplay() : null;

		if (display != null)
			lastRotation = display.getRotation();

		// Passing -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Restore the previous scroll position once laid out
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
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				if (item.type.isLive()) {
					// A live stream whose URI equals lastBadHtml skips the fetch and shows the
					// empty metadata at once.
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;

						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio283031MetadataListener(this, item));

						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					TrackInfoListener listener = new Audio283031TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);

						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the URI: folder "audio"
							// with "a.mp3" gives "audio/a.mp3", and a null or empty folder leaves
							// "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

							assetTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio283031BasicTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask uriTask = new RemoteInfoTask(listener);

						trackInfoTask = uriTask;
						uriTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				// No pending item means nothing to look up, so an error is shown.
				handler.post(new Audio283031TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);

			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
				int resId;

				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
					resId = R.id.shuffle_mode_off;
				else
					resId = R.id.shuffle_mode_on;

				MenuItem subItem = subMenu.findItem(resId);

				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int resId;

				switch (mode) {
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					default:
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subItem = subMenu.findItem(resId);

				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio283031_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Refresh the list in case new tracks are available
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Only refresh the list if it's more than a day old
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call superclass to restore the UI from the saved state
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent i = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, this, AudioService.class);

			i.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");

			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio283031_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingItemIndex != -1) {
						requestStoragePermissionForSound(permissionRequestCode, pendingItemIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int desiredColor, int defaultColor) {
		if (desiredColor != -1) {
			toolbarColor = desiredColor;
			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);

			if (mediaControls != null)
				mediaControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(defaultColor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283031_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.share: {
				String shareMessage = "";

				if (audioService != null && audioService.isPrepared()) {
					String playText = audioService.getNowPlayingText();

					if (playText != null && playText.length() > 0 && !playText.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, playText);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (shareMessage.length() > 0)
							shareMessage += " ";
						shareMessage += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = buildTrackDescription(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0)
					shareMessage = getString(R.string.listening_to,
							DisplayNames.getName(this, sourceId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
			}
			break;

			case R.id.goto_current_track: {

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.refresh: {
				// Saves the scroll position first, so the refreshed list reopens at the same row.
				savePlaybackPosition();
				expandPlaylist();

				final String eventKey = getEventKey();
				final String eventValue = getActivityTitleForAnalytics();
			}
			break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Reconciles the cache's records with the playlist and playback state off the UI thread. It
	 * reads every field through owner, which must be assigned before execute, and reports whether
	 * any record changed.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio283031 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheDidChange = false;

			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// Resume means the service holds this list; otherwise a placeholder item
					// stands in for the playing item.
					boolean resume = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem playingItem = resume
							? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;

						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String mediaUri = item.uri;
							boolean isPlayingItem = item.matches(playingItem);

							if (owner.cacheService.containsItem(mediaUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(mediaUri);

								// Drop downloads that are no longer kept or whose file is gone
								if (cacheItem.downloaded
										&& !(cacheEnabled && owner.cachedFileExists(mediaUri))) {
									owner.cacheService.setItemDownloaded(mediaUri, false);
									cacheDidChange = true;
								}

								CacheItem.CacheState stopState = CacheItem.CacheState.STOPPED;
								CacheItem.CacheState itemState = cacheItem.state;

								// Queued entries start downloading when auto-download is on,
								// unless the item is live or not downloadable.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive())
										owner.cacheService.download(item.uri, false, false);
								} else if ((itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
										&& (!resume || !isPlayingItem)) {
									owner.cacheService.setItemStatus(mediaUri, stopState);
									cacheDidChange = true;
								}
							}
							// The item the service is playing gets STREAMING, PLAYING or PAUSED to
							// match the service.
							if (resume && isPlayingItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
										cacheDidChange = true;
									} else {
										owner.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
										cacheDidChange = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
									cacheDidChange = true;
								}
							}
						}
					}
				} else {
					// Without the playback service, only the downloaded flags are checked against
					// the cache setting and the files on disk.
					int count = owner.playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;

						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String mediaUri = item.uri;

							if (owner.cacheService.containsItem(mediaUri)
									&& owner.cacheService.getItem(mediaUri).downloaded
									&& !(cacheEnabled && owner.cachedFileExists(mediaUri))) {
								owner.cacheService.setItemDownloaded(mediaUri, false);
								cacheDidChange = true;
							}
						}
					}
				}
			}
			return new Boolean(cacheDidChange);
		}

		@Override
		protected final void onPostExecute(Object updated) {
			boolean didUpdate = ((Boolean) updated).booleanValue();

			if (!isCancelled() && didUpdate && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Swaps the refresh item for a progress layout; before the menu exists it only sets
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Restores the plain refresh item and drops any request that was still waiting.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Receives the RINGTONE_SET and ERROR results of SetRingtoneService and takes no action on
	 * either.
	 */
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
	 * Applies the playlist manager's replies: a loaded or expanded list replaces the local one,
	 * and a load that found nothing triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: the service resumes on the new list when
				// it has no list or its list matches the old local one.
				boolean forceResume = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist newPlaylist = Audio283031_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The new list takes the persisted modes, not whatever was stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Saving the freshly loaded list refreshes the stored file.
					savePlaylist();
					if (forceResume) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isServicePlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
							blinker.start();
					}
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without the save; the refresh animation ends whether or
				// not a list arrived.
				boolean forceResume = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist newPlaylist = Audio283031_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (forceResume) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.Audio283031.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING ends the
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from service broadcasts, ignoring all of them while the service holds
	 * another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingThisPlaylist()) {
				// We don't care what other playlists are playing
				return;
			}
			if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
				int playerType = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
					// Preparing shows the title and the pause button, stops blinking and resets
					// the time to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused swaps the buttons and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					// Stopped resets the bar and the time and blanks the title, unless it already
					// reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				// Every state change redraws the rows so their play markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(secondsToTimeString(position));
				}
			} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text arriving while stopped is
				// blanked, unless the title already reads no_track.
				if (title != null && title.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& (statusText != null && !statusText.equals(getString(R.string.no_track))))
						title = "";
				} else
					title = getString(R.string.no_track);
				setTrackTitle(title);
			} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
