/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, binds
 * to AudioService for playback and to AudioCacheService for cached downloads, and mirrors playback
 * in the play and pause buttons, seek bar, time labels and title. The activity's playlist and the
 * service's playlist are reconciled when the service connects, when the playlist manager
 * broadcasts a load or an expansion, and before each play request, which calls setPlaylist ahead
 * of the play intent. Receivers registered in onStart and unregistered in onStop carry state,
 * position, text and error changes back to the views. Shuffle and repeat modes live in a named
 * SharedPreferences file and are reread wherever they are needed. Context menu entries drive track
 * info dialogs, ringtone setting through permission flows, sharing and per-item cache actions.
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

public class Audio283008 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * Set in playerConnection from the binder and cleared in onDestroy; binding is asynchronous,
	 * so the methods below test it for null before use.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Set only by cacheConnection; the cache menu actions check it and, where it is null, fall
	 * back to sending an intent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	
	/**
	 * True when the playlist comes from the playlist manager's load and expand services rather
	 * than being built straight from the resource arrays; saved and restored with the instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh menu item is kept; onCreate sets it equal to playlistExpandable
	 * on a fresh start.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, the next point where both the playlist and the service are ready plays track 0;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Remembers that a refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean progressPending;
	private boolean retainingInstance;
	
	// Main layout
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private Playlist playlist;
	
	private String statusText;
	
	/**
	 * -1 means the default display id has not been fetched yet; onCreate fills it, and the share
	 * paths use it for their fallback text.
	 */
	int defaultStatusCode = -1;
	
	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown toast instead
	 * of queueing a second one.
	 */
	private Toast toast = null;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Created with the activity, so it posts to the main thread; dialog work from lookup callbacks
	 * is posted through it.
	 */
	private final Handler mainHandler = new Handler();

	// Whether the current time is shown in the current blink phase.
	private boolean blinkOn = false;

	private CacheSession cacheListener;

	/**
	 * Each run applies the current phase and then flips it, so successive runs alternate the
	 * current time between hidden and shown; it is started when playback pauses and stopped with
	 * the label forced visible on Preparing, Playing and Stopped.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	
	/**
	 * Clears the finished lookup first, so the progress dialog's cancel listener finds no task,
	 * then posts the rest to the main thread because the caller may be a background callback. The
	 * posted code removes dialog 3, fills the trackInfo fields and opens dialog 2, whose
	 * onPrepareDialog copies those fields into its views.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		Audio283008.this.infoTask = null;
		Audio283008.this.pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Audio283008.this.removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
					String title;
					String shoutcastInfo;
					// Passing StreamMetadata.empty(), as onPrepareDialog does for known streams,
					// takes this branch: the title is the item title alone and the stream section
					// stays empty, so it is hidden.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						title = item.title;
						shoutcastInfo = "";
					}
					else {
						String nl = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, two line
						// separators and then the song, e.g. "Radio" with "Tune" gives "Radio", a
						// blank line and "Tune".
						if (metadata.getSongTitle().length() > 0) {
							title = item.title + nl + nl + metadata.getSongTitle();
						}
						else {
							title = item.title;
						}
						// Builds five lines joined by the system line separator: online or offline
						// status, then current and unique listeners, peak listeners, maximum
						// listeners and bitrate, each through a formatted string resource.
						shoutcastInfo = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ nl
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ nl
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, metadata.bitrate)
								;
					}
					Audio283008.this.trackInfoTitle = title;
					Audio283008.this.trackInfoAlbum = "";
					Audio283008.this.trackInfoArtist = "";
					Audio283008.this.trackInfoYear = "";
					Audio283008.this.trackInfoShoutcast = shoutcastInfo;
					Audio283008.this.trackInfoDescription = item.description;
					Audio283008.this.trackInfoScrollY = 0;
					Audio283008.this.showingTrackInfo = true;
					Audio283008.this.showDialog(TRACK_INFO_DIALOG_ID);
					hasNewInfoHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL and unknown modes reset the drawable and tint it inactive; SHUFFLE only changes
	 * the tint and keeps the drawable already set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * when the mode is SHUFFLE. The service list is shuffled only when its order differs from this
	 * one, so a list already in this order is left as it is. The mode name is then committed under
	 * PREF_PLAYLIST_MODE, where loadShuffleMode reads it, and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service's playlist only if its order differs from this one.
				if (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// The same named preferences file is used by setRepeatMode, loadRepeatMode and
		// loadShuffleMode, so the stored modes reach all of them.
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so a loadShuffleMode call right after this sees the
				// new value.
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * OFF and unknown modes get the plain repeat drawable tinted inactive; ONE_TRACK switches to
	 * the repeat-one drawable and ALL_TRACKS keeps the plain one, both tinted with activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils
						.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Tells the service first, through its setter, then sets the activity's playlist field,
	 * updates the icon and commits the mode name under PREF_REPEAT_MODE for loadRepeatMode; a null
	 * or empty toastMessage shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages are dropped; otherwise the shared toast is created once with empty
	 * text and then retargeted with setText.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * If the menu has not been created yet there is no item to animate, so progressPending is set
	 * and onCreateOptionsMenu replays the spin once the refresh item exists.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears progressPending even without a menu item, so a spin that finished before the menu
	 * existed is not replayed.
	 */
	void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}
	
	/**
	 * forcePlay is ANDed with isPlayingThisPlaylist, so even a true argument shows the play button
	 * while the service is busy with a different list. Exactly one of play and pause is visible
	 * after the call, when both views exist.
	 */
	private void updatePlayPauseButtons(boolean forcePlay) {
		boolean isPlaying = forcePlay && isPlayingThisPlaylist();
		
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
	}

	/**
	 * The seek bar is looked up again on each call because onStop nulls the field. It is enabled
	 * only while the service plays this list; then its maximum is the duration, its progress the
	 * position (0 when -1 is reported), and the progress updater is scheduled one second later
	 * while audio plays.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						// trackTitleView is nulled by playTrack and onStop, so this restores the
						// title from the service's now-playing text after those resets.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					
					seekBar.setProgress(0);
				}
				// fromUser filters out the setProgress calls made by the updater and the
				// receivers, so only a drag seeks the service; the time label follows the drag
				// even if the service no longer plays this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only with a bound service, a playlist, and playlist.matches on the service's playlist;
	 * the next, previous, seek and receiver paths use it to decide whether the service is driving
	 * this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return !(audioService == null || playlist == null)
				&& playlist
						.matches(audioService.getPlaylist());
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so it stops on pause or
	 * stop. It also ends when onStop or onDestroy nulls seekBar or audioService, which keeps a
	 * pending post from touching a torn-down screen.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			} 
			if (seekBar == null) {
				return;
			}

			int result = audioService.getPosition();
			if (result != -1) {
				seekBar.setProgress(result);
				setCurrentTime(TimeFormatter.format(result));
			} else {
				seekBar.setProgress(result);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Builds the share label: the title followed by album, artist and year in parentheses,
	 * comma-separated, skipping empty parts, plus a space and the uri for remote items. Example:
	 * title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a
	 * title the uri, or an empty string, is used; the result is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingLabel(AudioItem item) {
		String labelString;
		if (item != null) {
			if ((item.title != null)
					&& (item.title.length() > 0)) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				labelString = title;
				if (item.isRemote()) {
					if (labelString.length() > 0) {
						labelString += " ";
					}
					labelString += item.uri;
				}
			}
			else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					labelString = item.uri;
				}
				else {
					labelString = "";
				}
			}
		}
		else {
			labelString = "";
		}
		return getString(R.string.listening_to, labelString);
	}
		
	/**
	 * Like setCurrentTime and setTrackTitle, caches the view on first use and silently skips the
	 * update when the layout has no such view.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is saved in onSaveInstanceState and compared against the no_track string by
		// the Stopped and now-playing handlers, so it is kept even when no title view exists.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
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
	}

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and used as the music controls'
	 * background.
	 */
	private int toolbarColor;

	/**
	 * Both start at the same value; applyToolbarTheme recomputes them from the theme or toolbar
	 * text color, and the shuffle and repeat icon updaters read them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	private static String getEventName() {
		// Lowercases the type and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase()+"_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio283008_activity_title);
	}
	
	/**
	 * On connect it stores the service, refreshes the seek bar, starts the blinker for a paused
	 * service, reconciles playlists and honours a pending auto-play before redrawing the mode
	 * icons. Reconciliation hands this list to an empty service list, adopts the service's list
	 * when its content matches, and otherwise leaves both alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				
				if (blinker != null) {
					// Start the status display timer
					blinker.start();
				}
			}
			
	    	if (playlist != null) {
	    		if (audioService != null) {
	    			// Check how the service's playlist compares to the current one.
	    			Playlist servicePlaylist = audioService.getPlaylist();
	    			// A null service playlist is treated as empty, so this activity's list is
	    			// handed over.
	    			boolean playlistHasItems = (servicePlaylist != null ? (servicePlaylist.size() != 0) : false);
	    			if ( ! playlistHasItems) {
	    				// There was no playlist in the service. Copy this activity's list there.
		    			audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
		    			// Autoplay is turned off so handing over the list does not start playback
		    			// by itself.
		    			audioService.setAutoPlay(false);
	    			}
	    			else {
		    			// There was a prior playlist in the service. Use it only if it has the same content.
		    			if (playlist.matches(servicePlaylist)) {
		    				// Use the service's playlist, which may be playing.
		    				playlist = servicePlaylist;
		    				// Set to start; otherwise the autoplay could repeat when re-creating the activity. 
			    			audioService.startIndex = 0;
			    			audioService.setAutoPlay(false);
			    			// The adapter is pointed at the adopted list, so row states reflect
			    			// the object the service updates.
			    			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			    			if (adapter != null) {
			    				adapter.setPlaylist(servicePlaylist);
			    			}
		    			}
					}
    				// Check whether auto-playing is still wanted as well.
					if (refreshPending) {
		    			// refreshPending is consumed here only when a playlist already exists at
		    			// connection time; refreshTrackList consumes it in the other order.
		    			playTrack(0);
    					refreshPending = false;
	    			}
	    		}
	    	}

	    	// Icons are drawn from the stored preferences rather than the playlists, since either
	    	// list may have been replaced above.
	    	updateShuffleIcon(loadShuffleMode());
	    	updateRepeatIcon(loadRepeatMode());
		}
	};

	/**
	 * Holds the cache service once bound; on disconnect the session listener is dropped too.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheListener = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			
			// Points the cache service at this screen's own cache file before any cache query
			// runs.
			audioCacheService.switchCache(AUDIO_CACHE_FILENAME);
		}
	};
	
	/**
	 * Marks the position current in this list, looks the item up through the adapter, and needs
	 * both an item and a service to go further. It installs this list in the service and starts it
	 * with a play intent carrying the track index, so playback continues after unbinding. The
	 * title view is dropped so the next seek bar update refetches the title; if not yet bound, the
	 * same intent is used to bind, and the seek bar refreshes on connection.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item;
		// trackList is dereferenced without a null check, so this must run after onCreate has
		// found the RecyclerView.
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			// Ensure the service's playlist is the activity's one.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// Start playing at the indicated track.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio283008.this, audioService.getClass());
			playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
			
			startService(playIntent);

	    	// No title is known yet.
			trackTitleView = null;
			if ( ! serviceBound) {
				// The activity is not bound to the service yet.
				serviceBindRequested = true;
				bindService(playIntent, playerConnection,
						android.content.Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, so callers must pass one of those constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound); 
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}
	
	/**
	 * Managed dialog ids: 3 is the indeterminate progress dialog shown while a lookup runs, 2 the
	 * finished track info dialog.
	 */
	static final int PENDING_TRACK_INFO_DIALOG_ID = 3;
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * child views.
	 */
	private View trackInfoView;
	/**
	 * Saved scroll offset of the info dialog, restored by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These texts are filled by showTrackInfo or the lookup listeners, copied into dialog 2 by
	 * onPrepareDialog and saved in the bundle so the dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; a non-null value makes onPrepareDialog for dialog 3
	 * start a lookup, and it is saved so a recreated activity resumes it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile so a value written on another thread is seen by the main thread; restored from the
	 * bundle and compared against item uris by hasNewInfoHtml.
	 */
	volatile String lastInfoHtml;
	boolean showingTrackInfo;
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	
	/**
	 * True when uri is non-null and differs from lastInfoHtml; with lastInfoHtml null, any
	 * non-null uri gives true, so a live stream's metadata is fetched.
	 */
	private boolean hasNewInfoHtml(String uri) {
		return (uri != null) && ! uri.equals(lastInfoHtml);
	}

	/**
	 * Readies dialog 2 for a lookup's result: the finished lookup is dropped, so a cancel or a
	 * recreation starts no other, and the dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		infoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Below Android M writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
	 * which hides the ringtone entry and rejects ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Needs a bound cache service and a non-empty uri, then checks for the file at the cache
	 * service's path for that uri.
	 */
	private boolean doesItemFileExist(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}
	
	/**
	 * Reconciles cache entries with the playlist in the background: downloaded entries whose file
	 * is missing are reset, queued entries resume downloading, stale playing or streaming marks
	 * return to stopped, and the current item gets its live state. It returns whether anything
	 * changed, and onPostExecute redraws the list when so.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * doInBackground reads this activity's fields, so it has to be set before the task runs.
		 */
		Audio283008 activity;
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean rescanNeeded;
			// Synchronize the cached state with the Playlist, if both are available.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isAutoDeleting = CacheSettings.isCacheEnabled();
				boolean isAutoDownloading = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThese = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, the empty item stands in as the current one;
					// isPlayingThese is false then, so the current-item branch below is skipped.
					AudioItem currentItem = (isPlayingThese ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					rescanNeeded = false;
					// isCancelled is checked for each item, so the cancel in onStop ends the scan
					// early.
					for (int i = 0; (i < size) && ! isCancelled(); ++i) {
						// Get the current item state.
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							boolean isCurrentlyPlaying = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(from)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(from);
								if (cacheItem.downloaded) {
									// Check whether the file still exists.
									boolean fileExists = isAutoDeleting && activity.doesItemFileExist(from);
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(from, false);
										rescanNeeded = true;
									}
								}
								// Check whether the state is left from when playing.
								CacheItem.CacheState state = cacheItem.state;
								if (isAutoDownloading && state == CacheItem.CacheState.QUEUED) {
									// If it was queued, resume downloading it.
									if (item.isDownloadable() && ! item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									// If no longer playing these, change the icon back to stopped.
									if ( ! isPlayingThese || ! isCurrentlyPlaying) {
										activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
										rescanNeeded = true;
									}
								}
							}
							// Get the playing state of the current item.
							if (isPlayingThese && isCurrentlyPlaying) {
								if (activity.audioService.isPlaying()) {
									// Update the cached file state accordingly.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
										rescanNeeded = true;
									}
									else {
										activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
										rescanNeeded = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
									rescanNeeded = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player service only the downloaded-file check runs; playback
					// states are left untouched.
					int size = activity.playlist.size();
					rescanNeeded = false;
					for (int i = 0; (i < size) && ! isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String from = item.uri;
							if (activity.audioCacheService.containsItem(from)
									&& activity.audioCacheService.getItem(from).downloaded
									&& ! (isAutoDeleting && activity.doesItemFileExist(from))) {
								activity.audioCacheService.setItemDownloaded(from, false);
								rescanNeeded = true;
							}
						}
					}
				}
			}
			else {
				rescanNeeded = false;
			}
			return Boolean.valueOf(rescanNeeded);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean rescanNeeded = (Boolean)result;
			// A cancelled task makes no UI change even if it finished its scan.
			if ( ! isCancelled()) {
				if (rescanNeeded && activity.trackList != null) {
					// Cause the list to be built again anew.
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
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
	 * Reads the stored name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException on an
	 * unknown name. The playlist, service and OFF fallbacks apply only when the preferences object
	 * is null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString(PREF_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}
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
	 * Same scheme as loadRepeatMode with SEQUENTIAL as the default; onClick, menus and expanders
	 * all read the mode through here.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					settings.getString(PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	/**
	 * Static helper shared by all instances for the parent reachability check.
	 */
	private static AndromoActivity.ParentChecker activityHelper
			= new AndromoActivity.ParentChecker();
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper
				.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio283008_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			musicControls.setInflatedId(ViewStub.NO_ID);
			if (musicControls.inflate() == null) {
				// The view stub did not inflate. Hide it.
				musicControls.setVisibility(View.GONE);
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that content changes do not resize the list itself,
		// skipping a relayout.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		
		if (defaultStatusCode == -1) {
			defaultStatusCode = DisplayNames.getDefaultId(this);
		}

		boolean hasTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup or an open info dialog means track info must be restored after
			// recreation.
			hasTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These three flags restore the refresh menu state; onCreateOptionsMenu reads them.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			hasTrackInfo = false;
		}
		
		// Prepare to respond to loading the playlist.
		refreshPending = false;
		
		// While the manager is still loading or expanding, no new request is started; its
		// broadcast delivers the result to PlaylistManagerReceiver.
		if (Audio283008_PlaylistManager.isLoadingOrExpanding(this)) {
			// The saved playlist is loading. It will be checked when it does.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio283008_track_types, R.array.Audio283008_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Check whether the refreshing of the list of files is still running.
			if (Audio283008_PlaylistManager.isExpanding(this)) {
				// Start showing progress.
				startRefreshSpin();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283008_track_types, R.array.Audio283008_track_files);
			if (playlistExpandable) {
				// Use the expandable playlist. Load the last version, if available.
				refreshNeeded = true;
				// With track info to restore the saved file is accepted only at age 0, otherwise
				// it may be up to 86400000 ms old (24 × 60 × 60 × 1000, one day).
				long maxAgeMs = (showingTrackInfo || hasTrackInfo ? 0 : 86400000L);
				startPlaylistLoad(maxAgeMs);
			}
			else {
				// This list is not expandable.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = AUDIO_PLAYLIST_ID;
				expander = expander.fromResources(this, R.array.Audio283008_track_files, R.array.Audio283008_track_titles, R.array.Audio283008_track_descriptions, R.array.Audio283008_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}

		// Set the default volume controls to use the music volume setting.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, contentLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// White is the marker for an unknown color, so the theme's toolbar text color is used.
		applyToolbarTheme(Color.WHITE);

	}

	/**
	 * Derives activeColor from the toolbar theme (for white) or from the given color, and
	 * inactiveColor as that theme's secondary color of activeColor. Transport buttons, title and
	 * time labels take the active color; shuffle and repeat start inactive until their updaters
	 * tint them by mode.
	 */
	private void applyToolbarTheme(int toolbarColor) {

		if (toolbarColor == Color.WHITE) {
			// Color is not known, pick one from the theme.
			int themeResId = ThemeUtils.getAttrResourceId(this,  R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			this.activeColor = toolbarColor;
		}
		this.inactiveColor = activeColor;
    	int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
	    	this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}
		// Update the main buttons.
		ImageView ico = (ImageView)findViewById(R.id.play);
		if (ico != null) {
			ico.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ico = (ImageView)findViewById(R.id.pause);
		if (ico != null) {
			ico.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		ico = (ImageView)findViewById(R.id.prev);
		if (ico != null) {
			ico.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ico = (ImageView)findViewById(R.id.next);
		if (ico != null) {
			ico.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ico = (ImageView)findViewById(R.id.indicator_shuffle);
		if (ico != null) {
			ico.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ico = (ImageView)findViewById(R.id.indicator_repeat);
		if (ico != null) {
			ico.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

	}
	
	/**
	 * File names handed to the playlist manager and the cache service; AUDIO_PLAYLIST_ID tags the
	 * playlists this screen builds.
	 */
	private static final String PLAYLIST_FILENAME = "Audio283008_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "Audio283008_cache.dat";

	private static final String AUDIO_PLAYLIST_ID = "Audio283008/playlist_768836_703316_283008";
	private boolean serviceBound = false;
	/**
	 * Set when a bind is started, so onStart and playTrack do not bind twice while a connection is
	 * pending; onStop resets it after unbinding.
	 */
	private boolean serviceBindRequested = false;
	
	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMs; the outcome arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMs) {
		Intent loadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.action.LOAD", null, this, Audio283008_PlaylistManager.class);
		loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.action.SAVE", null, this, Audio283008_PlaylistManager.class);
		saveIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Hand over the playlist directly, to save the shuffled one.
		Audio283008_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}

	/**
	 * For id 2 it builds an AlertDialog around a fresh info view; OK and cancel both clear
	 * showingTrackInfo so a later recreation does not reopen it. For id 3 it builds an
	 * indeterminate progress dialog whose cancel stops the lookup and removes the dialog, so the
	 * next showDialog creates and prepares a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case PENDING_TRACK_INFO_DIALOG_ID: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
							}
						}

					});
			break;
		}
	
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Dialog 2 copies the trackInfo fields into its views, hiding each heading, divider and text
	 * whose value is null or empty. Dialog 3 starts the lookup for pendingTrackItem: live streams
	 * fetch metadata when hasNewInfoHtml allows, assets are read through a file descriptor, and
	 * other items go through a remote task by uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			// showingTrackInfo is false after OK or cancel, so a re-prepare of a dismissed dialog
			// leaves its views as they were.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textvw = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textvw != null) {
						textvw.setText(trackInfoArtist);
						textvw.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textvw != null) {
						textvw.setVisibility(View.GONE);
					}
				}
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textvw = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textvw != null) {
						textvw.setText(trackInfoAlbum);
						textvw.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textvw != null) {
						textvw.setVisibility(View.GONE);
					}
				}
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textvw = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textvw != null) {
						textvw.setText(trackInfoYear);
						textvw.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textvw != null) {
						textvw.setVisibility(View.GONE);
					}
				}
				// Shoutcast and description
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textvw = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textvw != null) {
						textvw.setText(trackInfoShoutcast);
						textvw.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textvw != null) {
						textvw.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textvw = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textvw != null) {
						textvw.setText(trackInfoDescription);
						textvw.setVisibility(View.VISIBLE);
						final ScrollView scrollview
								= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out, letting the saved offset apply to the full text.
							scrollview.post(new Runnable() {
								
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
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
					if (textvw != null) {
						textvw.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case PENDING_TRACK_INFO_DIALOG_ID: {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLive()) {
					// If hasNewInfoHtml is false the fetch is skipped and the dialog shows the
					// item with empty metadata.
					if (hasNewInfoHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask.Listener listener = new Audio283008MetadataListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
					else {
						// Show the known metadata.
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoListener listener = new Audio283008TrackInfoListener(this, item);
					
					if (item.isAsset()) {
						final AssetTrackInfoTask task = new AssetTrackInfoTask(
								listener);
						infoTask = task;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder when it is set, e.g.
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if ((playlist != null) && (playlist.folder != null) && ! "".equals(playlist.folder)) {
								path = playlist.folder + '/' + path;
							}
							task.execute(Audio283008.this.getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
										Toast.makeText(Audio283008.this, getString(R.string.unable_to_get_info_for, item.title),
												Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No valid item selected. Cancel.
				if (mainHandler != null) {
					// Without an item there is nothing to look up, so an error runnable is posted
					// instead.
					mainHandler.post(new Audio283008TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds with a START intent and player type 0 unless already bound or a bind is pending;
		// onServiceConnected finishes setup.
		if ( ! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null, Audio283008.this,
					AudioService.class);
			intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection,
					android.content.Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so registrations stay paired.
		if (audioServiceReceiver == null) {
			// Set up a broadcast intent filter to receive change messages from the service.
			IntentFilter audioIntentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Set up the receiver for messages from the service.
				registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		
		// Set up the receiver for messages from the Ringtone producing service.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				// Set up the receiver for messages from the service.
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		
		// Set up the receiver for messages from the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				// Set up the receiver for messages from the service.
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();

	}
	
	/**
	 * Play installs this list in the service and starts the current index; pause and stop send
	 * their actions. Next and previous go through the service when it plays this list, otherwise
	 * they move this list's current index and redraw. The shuffle button toggles between two modes
	 * and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each through the
	 * stored mode.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Ensure the service's playlist is the activity's one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio283008.this, audioService.getClass());
					// With no playlist the index defaults to 0.
					playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX",
							playlist != null
							? playlist.getCurrentIndex()
							: 0);
					playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
                }

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio283008.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, Audio283008.this, audioService.getClass());
					startService(playIntent);
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, Audio283008.this, audioService.getClass());
					startService(playIntent);
				}
				else {
					if (playlist != null) {
						// A manual advance only moves the highlighted track; nothing plays until
						// play is pressed.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getPreviousAction(),
						null, Audio283008.this, audioService.getClass());
					startService(playIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				switch (shuffleMode) {
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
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
				}
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and drops cached views so a pending progress
	 * update ends.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && ! Audio283008_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding only when bound avoids the IllegalArgumentException unbindService raises for a
		// connection that is not registered.
		if (serviceBound) {
			// Detach our existing connection.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			// Stop receiving messages from the service.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			// Stop receiving messages from the service.
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			// Stop receiving messages from the service.
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		stopRefreshSpin();
		
	}
	
	/**
	 * Cancels a running lookup, stops the blinker and drops the service reference so pending posts
	 * see null and return.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		if (blinker != null) {
			blinker.stop();
		}

		audioService = null;
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and playback state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate; the dialog scroll offset is captured only while the info
	 * dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Returning to an expandable list refreshes the ad, then re-expands if the manager's status is
	 * EXPANDED, or reloads a saved file up to a day old when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio283008_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * -1 means no swatch was found, so the background stays; the text color still goes to
	 * applyToolbarTheme, where white falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private MenuItem refreshMenuItem;
	
	/**
	 * Keeps or removes the share and refresh items per their flags, and keeps a handle on refresh
	 * so the spinner can be attached; a spin requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpin();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Mode items update the playlists and preferences; refresh saves the list position and expands
	 * the playlist; stop sends the service's stop action; share builds a text and opens a chooser.
	 * The shuffle items leave processed false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// There is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.refresh:
			savePlaybackPosition();
			// Try to load or refresh the list of files.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, Audio283008.this, audioService.getClass());
				startService(playIntent);
			}
			processed = true;
			break;
		// Prefers the service's now-playing text unless it is the no_track string, appending the
		// uri for remote items; otherwise labels this list's current item; an empty result falls
		// back to the default display name.
		case R.id.share: {
			String title = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0)
						&& ! trackTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				title = buildNowPlayingLabel(playlist.getCurrentItem());
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, DisplayNames.getName(this, defaultStatusCode));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			processed = true;
			break;
		}
		}
		return processed
				|| super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes, so the radio groups
	 * show the current state each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem playlistModeItem;
				Playlist.ShuffleMode mode = loadShuffleMode();
				switch (mode) {
				case SEQUENTIAL:
					playlistModeItem = subMenu.findItem(R.id.shuffle_mode_off);
					break;
				default:
					playlistModeItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (playlistModeItem != null) {
					playlistModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem repeatModeItem;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
				case OFF:
					repeatModeItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ALL_TRACKS:
					repeatModeItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				case ONE_TRACK:
					repeatModeItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				default:
					repeatModeItem = subMenu.findItem(R.id.repeat_mode_off);
				}
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returning from the system write-settings screen, the pending ringtone action continues only
	 * if permission now exists and both pending values are set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Check the permission, which may or may not be granted now.
			if (canWriteSettings()) {
				if ((pendingPermissionCode != -1) && (pendingRingtoneType != -1)) {
					// Continue with the pending operation.
					saveWithPermission(pendingPermissionCode, pendingRingtoneType);
				}
			}
			else {
				// The permission was not granted after all. Forget the pending operation.
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * pendingRingtoneType holds the playlist position stored by saveWithPermission; a granted
	 * result sets the type matching the request code. The pending values are cleared after any
	 * result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Ignores broadcasts unless the service is playing this list. State changes update the
	 * buttons, blinker, seek bar and title and then redraw the rows; position changes move the
	 * bar; text changes set the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentList = isPlayingThisPlaylist();
			if (isCurrentList) {
				// Check which kind of information has changed.
				if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
					intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state
							= AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							// Start the status display timer
							blinker.start();
						}
						break;
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// On stop the title is blanked unless it already shows the no_track text.
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					}
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track; a non-empty one is blanked while
					// the service is stopped and the title shows something else.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.no_track);
					}
					else {
						if ((audioService != null)
								&& (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTrackTitle(title);
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action)) {
					
				}
				else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
		
	}

	private CacheSyncTask cacheSyncTask;
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Entries are added only for valid positions; the info entry needs an item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed;
		// The item id carries the playlist position and the group id selects the action. Groups 1
		// to 4 and INFO_MENU_GROUP_ID are the ones added in onCreateItemContextMenu.
		int position = item.getItemId();
		// An item id of -1 carries no position, so those items go to the superclass.
		if (position != -1) {
			int menuId = item.getGroupId();
			switch (menuId) {
			case 1: {
				// Ringtone.
				if (ringtoneMenuEnabled) {
					// Setting a ringtone needs the write-settings permission first; without it the
					// system settings screen is requested, and onActivityResult continues with the
					// same code and position.
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_WRITE_RINGTONE, position);
					}
					else {
						requestWriteSettings(REQUEST_WRITE_RINGTONE, position);
					}
				}
				break;
			}
			case 2: {
				// Notification.
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_WRITE_NOTIFICATION, position);
					}
					else {
						requestWriteSettings(REQUEST_WRITE_NOTIFICATION, position);
					}
				}
				break;
			}
			case 3: {
				// Alarm.
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(REQUEST_WRITE_ALARM, position);
					}
					else {
						requestWriteSettings(REQUEST_WRITE_ALARM, position);
					}
				}
				break;
			}
			case 4: {
				// Share.
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					String title = "";
					AudioItem audioItem;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							title = buildNowPlayingLabel(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, DisplayNames.getName(this, defaultStatusCode));
							}
							// Create the message.
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, title);
						} 
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} 
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the selected track.
			case 14: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case PLAY_MENU_GROUP_ID: {
				// Audio item has been selected for playing.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case INFO_MENU_GROUP_ID: {
				// Audio track info is requested.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						// The item is stored before showDialog so onPrepareDialog for dialog 3 can
						// start its lookup.
						pendingTrackItem = audioItem;
						showDialog(PENDING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}
			case PAUSE_MENU_GROUP_ID: {
				// Pause has been pressed.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					// Pause and stop act only when the selected row is the current track of the
					// list the service is playing.
					if (playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null,
								Audio283008.this, audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			}
			case STOP_MENU_GROUP_ID: {
				// Stop has been pressed.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getStopAction(), null, Audio283008.this,
							audioService.getClass());
						startService(playIntent);
					}
				}
				break;
			}
			case PROGRESS_MENU_GROUP_ID: {
				// Reset progress has been pressed.
				if ((audioService != null) && (playlist != null)) {
					// For the current track of the playing list the service seeks to 0 and the
					// stored progress is cleared; for other rows only the cache service's progress
					// is reset, which needs a bound cache service.
					boolean changed;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case SAVE_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live and non-downloadable items cannot be cached, so the request is dropped
					// for them.
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						}
						else {
							// Without a bound cache service the request is sent as an intent; the
							// AUTOPLAY extra mirrors the third argument of the direct call above.
							Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case SAVE_COMPLETE_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case REMOVE_MENU_GROUP_ID: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case DELETE_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			processed = true;
		}
		else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
	/**
	 * Needs mounted external storage, a valid position and a non-live item; ringtones also need
	 * telephony. Otherwise a toast explains the failure; on success SetRingtoneService gets the
	 * item, folder and type, and SetRingtoneReceiver receives its broadcast.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(position) ? playlist
						.getItem(position) : null);
				if (item != null) {
					if (item.type.isLive()) {
						// Not a local file. Does not work.
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
								this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// Start a sound ringtone service, in the background.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else { 
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, scrolls to the
	 * saved row, and plays track 0 when auto-play is pending and the service is stopped or paused
	 * on another list; the pending flag is cleared either way.
	 */
	void refreshTrackList() {
		if (trackList != null) {

            if (trackList.getAdapter() == null) {
    			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283008));
    		}
    		else {
    			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
    		
    		// Restore the last position in the list.
    		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    		if (settings != null) {
    			int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
    			if (trackLayoutManager != null) {
    				trackLayoutManager.scrollToPosition(listIndex);
    			}
    		}
    	
    		if (refreshPending && playlist != null && audioService != null) {
    			// If auto-playing was requested, do so now.
    			boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
					playTrack(0);
    			}
    			refreshPending = false;
    		}
    		
		}
	}
	
	/**
	 * Hands the manager an expander-built playlist carrying this screen's id and current modes,
	 * then sends an EXPAND request with the resource array ids and the file to save to. The
	 * spinner started here stops on the EXPANDED broadcast or an ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283008_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = AUDIO_PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio283008_PlaylistManager.setCurrentPlaylist(expander.build());
		
		loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283008_track_files);
		loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283008_track_titles);
		loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283008_track_descriptions);
		loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283008_track_types);
		loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		
		startRefreshSpin();
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), so
	 * refreshTrackList can scroll back; the playback state name and current index go in the same
	 * commit.
	 */
	private void savePlaybackPosition() {
		// Save the current list position for the next invocation.
		if (trackLayoutManager != null) {
			int listIndex;
			int scrollIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex != -1) {
				listIndex = scrollIndex;
			}
			else {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Context menu group ids; they must stay distinct from each other and from the literal groups
	 * 1 to 4 and 14, because onContextItemSelected switches on them.
	 */
	private static final int INFO_MENU_GROUP_ID = 6;

	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_MENU_GROUP_ID = 17;
	private static final int PROGRESS_MENU_GROUP_ID = 18;
	private static final int SAVE_MENU_GROUP_ID = 11;
	private static final int DELETE_MENU_GROUP_ID = 19;
	private static final int SAVE_COMPLETE_MENU_GROUP_ID = 12;
	private static final int REMOVE_MENU_GROUP_ID = 13;

	private static final int PLAY_MENU_GROUP_ID = 15;

	/**
	 * Codes 1 to 3 serve both as permission request codes and to choose the ringtone type; 50
	 * identifies the write-settings activity result.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Each flag gates one context entry or the share toolbar action, both when the menu is built
	 * and when an item is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * -1 means no ringtone operation is pending; both are set together and cleared together.
	 */
	private int pendingPermissionCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Records the pending operation, then makes sure storage permission is held: with a rationale
	 * needed a choice dialog asks first, otherwise the system request is issued at once, and
	 * onRequestPermissionsResult finishes. With permission already held, the matching ringtone
	 * type is set directly and the pending values are cleared.
	 */
	private void saveWithPermission(int permissionCode, int position) {
		pendingPermissionCode = permissionCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check whether a rationale should be shown to the user in advance.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// Issue the actual permission request.
							ActivityCompat.requestPermissions(Audio283008.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingRingtoneType = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showChoiceDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio283008.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionCode);
			}
		} else {
			// The permission has already been granted.
			switch (permissionCode) {
			case REQUEST_WRITE_RINGTONE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_NOTIFICATION:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_ALARM:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Stores the pending operation and offers to open the system write-settings screen for this
	 * package; OK starts it for a result, while cancel or back clears the pending values.
	 */
	private void requestWriteSettings(int permissionCode, int position) {
		pendingPermissionCode = permissionCode;
		pendingRingtoneType = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE: {
					// The user wants to provide the permission.
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionCode = -1;
					pendingRingtoneType = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		};
		// Show a rationale to the user.
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Installs the newly loaded list in the service. If the service's list differs from the
	 * activity's and does not match the new one, nothing changes. Otherwise the playing item is
	 * located in the new list, its index made current and the service's playback state copied
	 * before setPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the new list to playlist first, so this compares the service's
				// list with the new one.
				if ( ! servicePlaylist.isEqualTo(playlist)) {
					if ( ! servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// See if the new list holds the current item.
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it is set and the new list's
					// item at that index is the item the service reports as current. Otherwise the
					// item is searched in the new list, first as an item and then by its uri.
					if ((playingIndex == -1) || ! newPlaylist.isValidIndex(playingIndex) || ! newPlaylist.getItem(playingIndex).matches(audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newPlaylist.indexOf(playingItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOf(playingItem.uri);
							}
						}
						else {
							playingIndex = -1;
						}
					}
					// If neither the index nor the searches find the item, playingIndex stays -1
					// and the new list keeps its own current index.
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The playback state does not change just because the playlist does.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces this one with the
	 * current modes and is synced into the service; a list that was not loaded triggers an
	 * expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCopyNeeded = true;
			if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					// Check which service playlist is showing now.
					Playlist servicePlaylist = audioService.getPlaylist();
					// Computed before playlist is replaced, so it tells whether the service was
					// holding the old list, or no list, and should receive the new one.
					isCopyNeeded = (servicePlaylist != null ? servicePlaylist.matches(playlist) : true);
				}
				else {
					// With no service there is nothing to copy into, which also keeps the
					// setPlaylist call below from running on null.
					isCopyNeeded = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist tempList = Audio283008_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					// Use the latest modes, which may have changed in the middle of the loading task.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update the UI.
					refreshTrackList();
					
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Saving right away stores the loaded list, including the modes just applied.
					savePlaylist();
					
					// Make sure the service has the loaded playlist too.
					if (isCopyNeeded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								// Start the status display timer
								blinker.start();
							}
						}
					}
				}

			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expanding the playlist, if it was not loaded.
				expandPlaylist();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					// Check which service playlist is showing now.
					Playlist servicePlaylist = audioService.getPlaylist();
					isCopyNeeded = (servicePlaylist != null ? servicePlaylist.matches(playlist) : true);
				}
				else {
					isCopyNeeded = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist tempList = Audio283008_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					// Use the latest modes, which may have changed in the middle of the loading task.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update the UI.
					refreshTrackList();
					
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Make sure the service has the loaded playlist too.
					if (isCopyNeeded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpin();
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.Audio283008.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING needs
					// handling since it ends a spinner started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button code; back or
	 * an outside tap goes to the cancel listener instead.
	 */
	private void showChoiceDialog(String text, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog
				= new AlertDialog.Builder(this)
						.setMessage(text)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create();
		dialog.show();
	}
	
}
