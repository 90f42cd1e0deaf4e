/*
 * Drives a screen that lists a playlist of audio tracks above a bar of playback controls, while
 * playback itself runs in a bound AudioService that this activity steers with start-service
 * intents and follows through broadcasts. The playlist is either built at once from four resource
 * arrays or, when it can be expanded, loaded, expanded and saved by Audio283077_PlaylistManager.
 * The Playlist object is handed over through that manager's static current-playlist slot, and
 * results come back as broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes are kept in
 * a named preferences file and copied into both the local playlist and the service's playlist
 * whenever they change or a new list arrives. Row context menus lead to track-info dialogs, cache
 * downloads and setting a track as a system sound, the last gated by write-settings and storage
 * permission requests. Receivers and the service binding are set up in onStart and torn down in
 * onStop.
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
 * The activity listens to clicks on its own control buttons and also serves as the adapter's
 * row-click and row-context-menu listener, so all three paths end in the methods below.
 */
public class Audio283077 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent on each call.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this,"material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource rather than from code, so
		// editing that array changes which parents are considered.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Sent as the FILENAME extra with every load, save and expand request, so all three manager
	 * actions work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio283077_playlist.json";
	/**
	 * Passed to the cache service's switchCache as soon as that service connects, so cache lookups
	 * such as isCachedFile refer to this activity's cache.
	 */
	private static final String CACHE_FILENAME = "Audio283077_cache.dat";
	
	/**
	 * Mirrors the text last given to setTrackTitle, even when the title view is missing; it is
	 * saved under "StatusText" and compared with the no-track string when playback stops or the
	 * now-playing text changes.
	 */
	private String statusText;
	/**
	 * Holds the last real swatch colour; it is written only when onToolbarSwatchReady receives a
	 * value other than -1.
	 */
	private int toolbarSwatchColor;
	
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * Decides three lifecycle paths: onCreate loads from the manager instead of building from
	 * resources, onStop saves the playlist, and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first moment both the playlist and the service are available starts track 0;
	 * onCreate sets it to false, and both readers reset it to false after acting.
	 */
	private boolean needsInitialRefresh;
	
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and also null when the refresh action
	 * is removed; the animation helpers check it before use.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh
	 * item.
	 */
	private boolean needRefreshAction;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means no display name has been chosen yet; onCreate replaces it with
	 * DisplayNames.getDefaultId, and the share paths use it for the fallback text.
	 */
	int listenerId = -1;
	
	/**
	 * Null until audioServiceConnection connects, and set back to null in onDestroy; nearly every
	 * control path checks it before sending intents.
	 */
	private AudioService audioService;
	
	/**
	 * True while the track-info dialog should be shown; set by showTrackInfo, cleared by the
	 * dialog's OK and cancel handlers, and saved so onCreate can force a fresh playlist load.
	 */
	boolean showingTrackInfo; 
	/**
	 * The dialog's vertical scroll offset, read from the live scroll view in onSaveInstanceState
	 * and reapplied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is parcelled into the saved state so a recreated
	 * activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info lookup; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live item's URI by isDifferentFromLastHtml; volatile, so a value written
	 * on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Together with pendingRequestTrack, remembers which sound-setting action and which row are
	 * waiting on a permission dialog or the settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	/**
	 * These request codes also serve as the requestCode for requestPermissions, so
	 * onRequestPermissionsResult switches on the same values; they differ from the sound types
	 * given to setAsSound, where alarm is 4 rather than 3.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	/**
	 * Used only for the system write-settings screen, which returns through onActivityResult
	 * rather than onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set true when the framework asks for a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean configChanging;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private Toast toast = null;
	
    /**
     * Replaced by applyToolbarColors; activeTint colours the buttons and time texts, and
     * inactiveTint marks shuffle and repeat when they are off.
     */
    private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect;
	 * serviceBindRequested stops onStart and playTrack from binding a second time while a bind is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * These flags gate which context-menu entries are added and which selections are acted on;
	 * onCreateItemContextMenu and onContextItemSelected both check them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When true, the share item is forced into the action bar with its icon; when false, it is
	 * removed from the menu.
	 */
	private boolean showShareAction = true;

    private CacheSession cacheTask;
	/**
	 * Set by cacheServiceConnection; while null, downloads and deletes fall back to start-service
	 * intents sent to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it if
	 * null, and onStop unregisters it and nulls it, so a second onStart registers afresh.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	
	
	/**
	 * A swatchColor of -1 leaves the controls' background alone; the text colour is passed on
	 * either way, and -1 there makes applyToolbarColors derive tints from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(toolbarTextColor);
	}
	

	/**
	 * Returns "audio_event": the lower-cased "Audio" followed by the suffix.
	 */
	private static String getEventName()
	{
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}
	
	/**
	 * Reads the mode from the same preferences file that updateShuffleIndicatorAndMode writes,
	 * defaulting to SEQUENTIAL when the key is absent; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Reached only when getSharedPreferences gives null; the fallback order is the local
		// playlist, then the service, then SEQUENTIAL.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}
	
	
	/**
	 * Mirror of getShuffleMode for the "REPEAT_MODE" key, with OFF as the default and the same
	 * playlist-then-service fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	
	/**
	 * statusText is updated before the view lookup, so the saved-state copy stays right even when
	 * the layout has no title view; the view reference is cached and cleared by playTrack and
	 * onStop to force a fresh lookup.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	
	/**
	 * The lookup is cached after the first success; the blink helper relies on this same field to
	 * toggle visibility.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	
	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	
	/**
	 * False for a null URI or one equal to lastBadHtml, true otherwise; for example, with
	 * lastBadHtml null any non-null URI gives true, so a live-stream metadata fetch is started.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
        return html != null && !html.equals(lastBadHtml);
	}

	
	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * path that service gives for it; CacheSyncTask uses this to clear stale downloaded flags.
	 */
	private boolean isCachedFile(String url)
	{
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getItemPath(url)).exists();
	}

	
	/**
	 * Null or empty messages are dropped; otherwise one Toast instance is created on first use and
	 * reused, with only its text replaced on later calls.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	
	/**
	 * With -1 the active tint comes from the toolbar theme's text colour, and if the theme
	 * attribute resolves to 0 the previous activeTint is kept; the inactive tint starts equal to
	 * it and is replaced by the theme's secondary colour when a theme exists.
	 */
	private void applyToolbarColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				activeTint = ThemeUtils.getTextColor(toolbarThemeContext);
			}
		}
		else
		{
			activeTint = toolbarTextColor; 
		}
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			inactiveTint = ThemeUtils.getSecondaryColor(toolbarThemeContext,activeTint);
		}
		
        // Play, pause, prev and next plus both time labels use activeTint; shuffle and repeat
        // start with inactiveTint and are recoloured by their indicator methods when a mode is on.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
        }
        
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeTint);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeTint);
		}
        
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
        }
        
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
        }
        
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeTint);
		}
	}

	
	/**
	 * Applies the mode everywhere it is read: service, local playlist, indicator and preferences;
	 * commit writes synchronously, so a following getRepeatMode already sees the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	
	/**
	 * SEQUENTIAL and any other value reset the plain shuffle drawable with the inactive tint;
	 * SHUFFLE only switches to the active tint and keeps whatever drawable is set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	/**
	 * The local playlist is reshuffled first; when it is the same object as the service's
	 * playlist, as after onServiceConnected adopts the service's list, this shuffle has already
	 * reordered the service's copy too.
	 */
	private void updateShuffleIndicatorAndMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// Only reshuffle the service's playlist when it does not already follow this one
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		// Runs after both playlists change so the icon matches the stored mode; the preference
		// write below is what later getShuffleMode calls return.
		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	
	/**
	 * ONE_TRACK switches to the repeat-one drawable; both ONE_TRACK and ALL_TRACKS end with the
	 * active tint, while OFF and any other value use the plain repeat drawable with the inactive
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	
	/**
	 * The flag is combined with isPlayingCurrentPlaylist, so a service busy with another playlist
	 * still shows the play button; exactly one of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
			
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * The adapter is created on the first call and only handed the new playlist afterwards, so the
	 * RecyclerView keeps its adapter across reloads.
	 */
	void refreshPlaylistView()
	{
		if (recyclerView != null)
		{

			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio283077);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}


			// getPreferences is the activity's own file, separate from the named file holding
			// shuffle and repeat; "listIndex" is written by saveListPosition.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int listPosition = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listPosition);
				}
			}

			// Starts track 0 when the service is stopped, or when it is paused on a playlist that
			// does not match this one; a paused service already on this playlist is left alone.
			if (needsInitialRefresh && playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistIsTheSame = playlist.matches(servicePlaylist); 

				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistIsTheSame))
				{
					playTrack(0);
				}
				needsInitialRefresh = false;
			}
		}
	}
	

	/**
	 * The intent carries only resource ids and a file name, so the Playlist shell with id, modes
	 * and class name is placed in the manager's static slot before startService; the manager
	 * answers with PLAYLIST_EXPANDED or an ERROR status.
	 */
	private void expandPlaylist()
	{
		Intent mIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio283077_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio283077/playlist_768836_703316_283077";
		
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist expanderPlaylist = expander.build();
		
		Audio283077_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
		
		mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283077_track_files);
		mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283077_track_titles);
		mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283077_track_descriptions);
		mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283077_track_types);
		
        mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(mIntent);

		// The animation started here is stopped by the PLAYLIST_EXPANDED broadcast or an
		// ERROR_EXPANDING status, and also by onStop.
		startRefreshAnimation();
	}
	
	
	/**
	 * The playlist goes through the static slot before the intent is sent, so the service sees the
	 * current list when it handles SAVE.
	 */
	private void savePlaylist()
	{
		Intent mIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.action.SAVE", null,
				this, Audio283077_PlaylistManager.class);
		mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio283077_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(mIntent);
	}
	

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
	 * receiver call expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds)
	{
        Intent mIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.action.LOAD", null,
                this, Audio283077_PlaylistManager.class);
        mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(mIntent);
	}
	
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, and the playlist's
	 * playback state and current index in the same commit; nothing is written while the layout
	 * manager is null.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition() ;
			if( currentPosition == RecyclerView.NO_POSITION )
			{
				currentPosition = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentPosition);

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
	 * False when either the service or the local playlist is null; otherwise it is
	 * Playlist.matches against the service's list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean result = false;

		if (audioService != null && playlist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			result = playlist.matches(audioPlaylist);
		}

		return result;
	}
	
	
	/**
	 * With no menu item yet, only the request is remembered; onCreateOptionsMenu calls this again
	 * once it has the item, which then clears the flag.
	 */
	private void startRefreshAnimation()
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
	 * Also clears any remembered request, so a later menu creation will not restart the animation.
	 */
	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	
	
	/**
	 * Before API level 23 (M) no runtime write-settings grant exists, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	
	/**
	 * The choice is stored first because the answer arrives later in onActivityResult; the
	 * positive button opens the system write-settings screen for this package, and the negative
	 * button, other buttons and cancel all clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackNumber)
	{
		pendingRequestType = requestType;
		pendingRequestTrack = trackNumber;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.rennonex.asodfiaweradfzsdfs"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		};

        int messageId = R.string.write_settings_permission_request;
        String message = getString(messageId);
        showConfirmDialog(message, clickListener, cancelListener);
	}
	
	
	/**
	 * Type 1 is ringtone, 2 notification and 4 alarm, as getSoundTypeName maps them. Setting a
	 * sound needs mounted external storage, a playlist and a valid row; live streams are refused,
	 * and a ringtone is refused on devices without a phone radio.
	 */
	private void setAsSound(int trackNumber, int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackNumber))
				{
					item = playlist.getItem(trackNumber);
				}

				if (item != null)
				{
					if (item.type.isLive())
					{
						String typeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasCellularPhone() && (type == 1))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The work itself is done by SetRingtoneService, which receives the
							// item, the playlist folder and the sound type; its result broadcasts
							// reach SetRingtoneReceiver.
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * A missing telephony service counts as having a phone, so only a reported PHONE_TYPE_NONE
	 * hides ringtone options.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null 
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	
	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException; the request code for alarm is
	 * 3, so callers must translate before calling.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName = null;
		
		switch (type)
		{
            case 1:
                typeName = getString(R.string.ringtone);
                break;

            case 2:
                typeName = getString(R.string.notification_sound);
                break;

            case 4:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	
	/**
	 * The pending pair is stored before the permission check because both the rationale dialog and
	 * the system request answer asynchronously.
	 */
	private void setSoundWithPermission(int requestType, int trackNumber)
	{
		pendingRequestType = requestType;
		pendingRequestTrack = trackNumber;
		int storagePermission = ContextCompat.checkSelfPermission(this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	if (storagePermission != PackageManager.PERMISSION_GRANTED)
    	{
    		// Check for Rationale Option
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    	            Manifest.permission.WRITE_EXTERNAL_STORAGE))
    	    {
    	    	// Explain permission
    	        String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is used as the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio283077.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;

			                case DialogInterface.BUTTON_NEGATIVE:
			                default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
			            }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
    	    }
    	    else
    	    {
    	        // The request code is the action type, which onRequestPermissionsResult maps back
    	        // to sound types 1, 2 and 4.
    	        ActivityCompat.requestPermissions(this,
    	                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
    	                requestType);
    	    }
    	}
    	else
    	{
    		// Already allowed
			switch (requestType)
			{
	            case SET_RINGTONE_REQUEST:
					setAsSound(trackNumber, 1);
					break;

				case SET_NOTIFICATION_REQUEST:
					setAsSound(trackNumber, 2);
					break;

				case SET_ALARM_REQUEST:
					setAsSound(trackNumber, 4);
					break;

				default:
					break;
			}
    		// Cleared only after the direct path, because nothing is left waiting on a callback
    		// here.
    		pendingRequestType = -1;
    		pendingRequestTrack = -1;
    	}
	}
	
	
	/**
	 * The same click listener handles both buttons and tells them apart by the which argument; the
	 * cancel listener covers back-press and outside touches.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	
	/**
	 * The index is set before the play intent so the service's playlist points at the chosen row;
	 * startIndex 0 and autoplay off make the explicit TRACK_INDEX intent the only thing that
	 * starts playback.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		// The item is read from the adapter at the same position, so nothing happens when the
		// adapter has no item there or the service is not yet bound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, 
                    this, audioService.getClass());
            playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached title view makes the next updateSeekBar refill the title from
            // the service's now-playing text.
            trackTitleView = null;
            // Binding through the same play intent lets onServiceConnected finish the setup; when
            // already bound, the seek bar is refreshed immediately instead.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
		}
	}
	
	
	/**
	 * Runs the UI work on the main-thread handler because listeners may call from a background
	 * task; the task and pending item are cleared at once so a cancel or recreation will not
	 * restart the fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
        trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_FETCH_PROGRESS);
                    
                    // Missing or empty metadata leaves only the item title and an empty stream
                    // section, which onPrepareDialog then hides.
                    if (metadata == null
                    		|| metadata == StreamMetadata.empty())
                    {
                    	trackInfoTitle = item.title;
                    	trackInfoShoutcast = "";
                    }
                    else
                    {
                    	String newLine = System.getProperty("line.separator");
                    	if (metadata.getSongTitle().length() > 0)
                    	{
                    		// A song title is put under the item title after a blank line: item
                    		// "Morning Radio" with song "Track A" becomes "Morning Radio", two
                    		// line separators, then "Track A".
                    		trackInfoTitle = item.title + newLine +
                    				newLine + metadata.getSongTitle();
                    	}
                    	else
                    	{
                    		trackInfoTitle = item.title;
                    	}
                    	// Builds one line each for online status, current and unique listeners,
                    	// peak listeners, max listeners and bitrate, joined by the platform line
                    	// separator.
                    	StringBuilder buffer = new StringBuilder();
                    	// An online value of 0 means offline, and any other value means online.
                    	buffer.append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline));
                    	buffer.append(newLine);
                    	buffer.append(getString(R.string.metadata_current_listeners,
                    				Integer.valueOf(metadata.currentListeners),
                    				Integer.valueOf(metadata.uniqueListeners)));
                    	buffer.append(newLine);
                    	buffer.append(getString(R.string.metadata_peak_listeners,
                    				Integer.valueOf(metadata.peakListeners)));
                    	buffer.append(newLine);
                    	buffer.append(getString(R.string.metadata_max_listeners,
                    				Integer.valueOf(metadata.maxListeners)));
                    	buffer.append(newLine);
                    	buffer.append(getString(R.string.metadata_bitrate,
                    				Integer.valueOf(metadata.bitrate)));
                    	trackInfoShoutcast = buffer.toString();
                    }
                	// Streams carry no artist, album or year, so those sections are blanked and
                	// onPrepareDialog hides them.
                	trackInfoArtist = "";
                	trackInfoAlbum = "";
                	trackInfoYear = "";
                	trackInfoDescription = item.description;
                	// A new dialog always opens at the top, unlike a recreated one, which reuses
                	// the saved offset.
                	trackInfoScrollY = 0;
                	
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isDifferentFromLastHtml(item.uri);
                }
            });
		}
	}

	
	/**
	 * Readies the track-info dialog for a finished lookup, as showTrackInfo does: the task and
	 * pending item are cleared, so a later recreation does not restart the fetch, and the dialog
	 * opens scrolled to the top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	
	/**
	 * The seek bar is looked up again on each call because onStop nulls the field; it is enabled
	 * only while the service plays this activity's playlist.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// The seek bar's range is the track duration, so progress and seekTo use the
					// same units as getPosition.
					seekBar.setMax(audioService.getDuration());
					
                    // The title is refilled only when its view reference was cleared, which
                    // playTrack and onStop do.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					
					// A position of -1 shows 0 and "0:00"; likewise a duration of -1 shows "0:00"
					// as the total.
					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
				
					// Starts the one-second progressUpdater chain only while playing; the runnable
					// reschedules itself and stops once playback stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
				    seekBar.setProgress(0);
				}
				
				// A new listener is set on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, 
							int progress, boolean fromUser)
					{
						// Only user drags seek, so the progress values set by this code and by
						// broadcasts never cause a seek; the time text follows the drag even when
						// another playlist is playing.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar)
				    {
				    }

				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar)
				    {
				    }
				});
				
				// The buttons follow the service's own playing flag, which updatePlayPauseButtons
				// again limits to this playlist.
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
	 * Binding is requested from onStart or playTrack; the service hands itself back through
	 * ServiceBinder's reference, and the connection then aligns playlists and indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			// A service already paused makes the current-time label blink, just as the Paused
			// broadcast does.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist matching this one, the
				// activity adopts the service's object so both share one current index and order.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist)) 
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, receives the local playlist
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending initial refresh starts track 0 once both sides are ready, then is
				// cleared so it runs once.
				if (needsInitialRefresh)
				{
					playTrack(0);
					needsInitialRefresh = false;
				}
			}
			
			// Indicators are redrawn from preferences because the service may have been holding
			// different modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	
	
	/**
	 * On connect the cache service switches to this activity's cache file; on disconnect the
	 * session field is cleared along with the bound flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			
			audioCacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
		
			cacheTask = null;
		}
	};

	
	/**
	 * Each run flips the current-time label between visible and invisible, so on a paused track
	 * the time blinks at the controller's pace.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
        	if (currentTimeView != null)
        	{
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
    });	
	/**
	 * The value shown on the next run; it flips only while the time view exists.
	 */
	private boolean blinkVisible = false;
	
	
	/**
	 * Repeats every 1000 ms while the service is playing; the chain ends when playback stops or
	 * the seek bar field is nulled, as onStop does.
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
    				int currentPos = audioService.getPosition();
    				if (currentPos != -1)
    				{
    					seekBar.setProgress(currentPos);
    					setCurrentTimeText(TimeFormatter.format(currentPos));
    				}
    				else
    				{
    					seekBar.setProgress(currentPos);
    					setCurrentTimeText("0:00");
    				}
        
    				if (audioService.isPlaying())
    				{
    					seekBar.postDelayed(progressUpdater, 1000);
    				}
    			}
    		}
    	}
	};

	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables update
	 * views on the UI thread.
	 */
	private final Handler handler = new Handler();	
	
	
	/**
	 * Callers assign the new playlist to the playlist field first, so the isEqualTo test below
	 * compares the service's list with the new one. When the two differ and do not even match, the
	 * method returns early and leaves the service on its own list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						// Returning skips setPlaylist, so a service playing some other playlist is
						// not switched over.
						return;
					}

					// The service's index can be trusted only while the new playlist's item at
					// that index is the item being played. Example: the service is at index 2, but
					// new item 2 differs from getCurrentItem(). The current item is then searched
					// in the new list, first as an item and then by URL. If both searches give -1,
					// the new playlist keeps whatever index it already had.
					int playingIndex = servicePlaylist.getCurrentIndex();
					if (playingIndex == -1 
							|| !newPlaylist.isValidIndex(playingIndex)
							|| !newPlaylist.getItem(playingIndex).matches(
									audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							playingIndex = newPlaylist.indexOf(currentItem);
							if (playingIndex == -1)
							{
								playingIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							playingIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playingIndex))
					{
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}

				// The playback state is copied whenever the service had a playlist, so the saved
				// playerState reflects what the service is doing.
				newPlaylist.playbackState = audioService.getState();
			}

			// Only the list is replaced; startIndex 0 is set so no jump to another track is
			// implied.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	
    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so a list
     * played from elsewhere does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE");
                    intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing resets the bar and time to zero and shows the pause button at
                        // once, before audio actually starts.
                        case Preparing:
                        	if (audioService != null)
                        	{
		                        setTrackTitle(audioService.getNowPlayingText());
                        	}
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null
                            		&& currentTimeView != null)
                            {
	                            blinkHelper.stop();
	                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
        					if (seekBar == null)
        					{
        						seekBar = (SeekBar)findViewById(R.id.seekbar);
        					}
        					if (seekBar != null)
        					{
        						seekBar.setProgress(0);
        					}
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null
                            		&& currentTimeView != null)
                            {
	                            blinkHelper.stop();
	                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            // The title is blanked on stop unless it already shows the no-track
                            // text, which is kept.
                            if (statusText != null
                            		&& !statusText.equals(getString(R.string.no_track)))
                            {
                            	setTrackTitle("");
                            }
                            break;

                        // Playing goes through updateSeekBar, which sets the range and starts the
                        // one-second progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null
                            		&& currentTimeView != null)
                            {
	                            blinkHelper.stop();
	                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the blinking label; any later state stops it and forces
                        // the label visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            
                            if (blinkHelper != null)
                            {
                            	blinkHelper.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Update list to show current playing item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int currentPos = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; while the service is stopped,
                    // other text is blanked unless the title already shows no-track, matching the
                    // Stopped case.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                    	if (audioService.getState() == AudioService.PlaybackState.Stopped
                    			&& statusText != null
                    			&& !statusText.equals(getString(R.string.no_track)))
                        {
                        	text = "";
                        }
                    }               
                    setTrackTitle(text);
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR".equals(action))
                {
                    // A null error message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
	
	
	/**
	 * Reconciles the cache service's item records with the playlist and playback state on a
	 * background thread; the activity field must be set before execute because every step reads
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Audio283077 activity;
		
		@Override
		protected final Object doInBackground(Object... args)
		{
			boolean itemsChanged = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
            {
			    // storageReady reflects whether caching is enabled, and requeueItems whether
			    // automatic downloads are; both are read once per run.
			    boolean storageReady = CacheSettings.isCacheEnabled();
			    boolean requeueItems = CacheSettings.isAutoDownloadEnabled();
			    
                if (activity.audioService != null)
                {
		            // When the service plays another playlist, an empty item stands in for the
		            // current one, so no row counts as current.
		            boolean audioActive = activity.playlist.matches(activity.audioService.getPlaylist());
		            AudioItem currentAudioItem;
                    if (audioActive)
                    {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentAudioItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentAudioItem);
        
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone; for example, a deleted file with caching on gives
                                // isCachedFile false, so the flag drops.
                                if (cacheItem.downloaded
                                		&& !(storageReady && activity.isCachedFile(url)))
                                {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    itemsChanged = true;
                                }
        
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Items still queued are handed back to the download queue only
                                // when automatic downloads are on and the item is downloadable and
                                // not live.
                                if (requeueItems && itemStatus == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable()
                                    		&& !item.type.isLive())
                                    {
                                        activity.audioCacheService.download(item.uri,false,false);
                                    }
                                }
                                else if ((itemStatus == CacheItem.CacheState.PLAYING
                                    || itemStatus == CacheItem.CacheState.STREAMING)
                                    && (!audioActive || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
        
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; other states leave its status unchanged.
                            if (audioActive && isCurrentItem)
                            {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing)
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    
                                    itemsChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are reconciled, since no row can
                    // be current.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
        
                            if (activity.audioCacheService.containsItem(url)
                            		&& activity.audioCacheService.getItem(url).downloaded
                            		&& !(storageReady && activity.isCachedFile(url)))
                            {
                                activity.audioCacheService.setItemDownloaded(url, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
			
			// The Boolean tells onPostExecute whether any record changed and the list needs
			// redrawing.
			return Boolean.valueOf(itemsChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean itemsChanged = (Boolean)result;
			// A cancelled run never touches the views, which onStop relies on after cancelling.
			if (!isCancelled())
			{
				if (itemsChanged
						&& activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    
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
	 * Handles the playlist manager's replies: loaded and expanded lists replace the local
	 * playlist, a missing save triggers expansion, and expansion errors end the refresh animation.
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
            if ("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
		        // Decided before the playlist is replaced: false when there is no service or its
		        // list does not match the old local one, true when it matches or is null, so the
		        // service follows the new list only if it was following the old one.
		        boolean updatePlaylist = true;
		        
		        if (audioService == null
		                || (audioService.getPlaylist() != null
		                && !audioService.getPlaylist().matches(playlist)))
		        {
		            updatePlaylist = false;
		        }

                // Modes are taken from preferences and forced onto the loaded list, so the user's
                // current choice wins over whatever was stored with the file.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager leaves its result in the static slot; a null result leaves the
                // current playlist and views untouched.
                Playlist savedPlaylist = Audio283077_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
    
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
    
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // The loaded list, with its synced index and modes, is written back at once.
                    savePlaylist();
                    
                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null)
                    {
                    	if (isPlayingCurrentPlaylist())
                    	{
		                	if (audioService.getState() == AudioService.PlaybackState.Paused)
		                	{
		                		if (blinkHelper != null)
		                    	{
		                			blinkHelper.start();
		                    	}
		                	}
                    	}
                    }
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// Nothing usable was stored, so the playlist is rebuilt through expansion, whose
            	// reply arrives as PLAYLIST_EXPANDED.
            	expandPlaylist();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
		        // Same replacement rules as PLAYLIST_LOADED, but without the save and the blink
		        // check; the expand request asked the manager to save after expanding.
		        boolean updatePlaylist = true;
		        
		        if (audioService == null
		                || (audioService.getPlaylist() != null
		                && !audioService.getPlaylist().matches(playlist)))
		        {
		            updatePlaylist = false;
		        }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio283077_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
    
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
    
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
	        	// Runs even when the slot was empty, so the spinner never stays on after an
	        	// expansion reply.
	        	stopRefreshAnimation();
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
            	String statusString = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS");
		        if (statusString != null)
		        {
		        	// Only ERROR_EXPANDING has an effect here; other statuses are ignored.
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusString); 
		        	switch (status)
		        	{
		        		case ERROR_EXPANDING:
		        			stopRefreshAnimation();
		        			break;

		        		default:
		        			break;
		        	}
		        }
            }
        }
    }
	
	
	/**
	 * Checks the shuffle and repeat submenu entries to match the stored modes each time the menu
	 * is shown, because the control-bar buttons can change them too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleItem = item.getSubMenu();
			if (shuffleItem != null)
			{
		        MenuItem selectedItem;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					selectedItem = shuffleItem.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					selectedItem = shuffleItem.findItem(R.id.shuffle_mode_on);
				}
	
		        if (selectedItem != null)
		        {
		        	selectedItem.setChecked(true);
		        }
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatItem = item.getSubMenu();
			if (repeatItem != null)
			{
		    	MenuItem selectedItem;
				Playlist.RepeatMode mode = getRepeatMode();
		    	switch (mode)
				{
				case OFF:
					selectedItem = repeatItem.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					selectedItem = repeatItem.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					selectedItem = repeatItem.findItem(R.id.repeat_mode_all);
					break;
				default:
					selectedItem = repeatItem.findItem(R.id.repeat_mode_off);
					break;
				}

				if (selectedItem != null)
		        {
		            selectedItem.setChecked(true);
		        }
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}	

	
	/**
	 * The share item is forced into the action bar; the refresh item is kept only when the
	 * playlist is expandable, and a refresh animation requested before the menu existed is started
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		        if (shareAction != null)
		        {
		        	// Show the share icon
		        	shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		        	shareAction.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	/**
	 * Menu actions: refresh saves the scroll position and re-expands; repeat choices need a
	 * playlist; shuffle choices return false so the base class still sees them; stop sends the
	 * service's stop action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first, because the expanded list replaces the adapter's
			// data and refreshPlaylistView scrolls to the saved row.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.share:
			String shareString = "";
			// Share text is built in order of preference: the service's now-playing text plus the
			// remote URI, then the local current item's description, then a fallback naming the
			// default listener.
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
				{
					shareString = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (shareString.length() > 0)
					{
						shareString += " ";
					}
					shareString += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareString = describeItem(playlist.getCurrentItem());
			}
			
			if (shareString.length() == 0)
			{
				shareString = getString(R.string.listening_to, 
						DisplayNames.getName(this, listenerId));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(intent);
			handled = true;
			break;
			
		case R.id.shuffle_mode_off:
			updateShuffleIndicatorAndMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_on:
			updateShuffleIndicatorAndMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
			
		default:
			handled = false;
			break;
		}
		
		// The base class sees the item only when it was not handled here.
		return handled || super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Audio283077_activity_title);
		return title;
	}


	/**
	 * Builds the controls, the list and the playlist, restores dialog and refresh state from a
	 * saved bundle, and applies theme colours until a toolbar swatch arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio283077_activity_title);
		
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
        	musicControls.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated controls keep the id from their own layout; a null inflation
        	// result hides the stub.
        	musicControls.setInflatedId(ViewStub.NO_ID);
        	View inflated = musicControls.inflate();
        	if (inflated == null)
        	{
            	musicControls.setVisibility(View.GONE);
        	}
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev); 
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);	
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }
		
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle); 	
        if (shuffleButton != null)
        {
        	shuffleButton.setOnClickListener(this);
        }
		
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);	
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
		
        // The layout must contain the recycler view; it is used without a null check here and in
        // later adapter calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		if (listenerId == -1)
        {
            listenerId = DisplayNames.getDefaultId(this);
        }
		
		boolean useInitialPlaylist = false;

		// A visible info dialog or a pending fetch sets useInitialPlaylist, which later shortens
		// the playlist load's maximum age to 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			useInitialPlaylist = showingTrackInfo;
			if (pendingTrackInfoItem != null)
			{
				useInitialPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set to false here, so playback is never auto-started from creation.
		needsInitialRefresh = false;
		// A load already running in the manager is not started again; its reply still reaches the
		// receiver registered in onStart. Expandability is computed only on a fresh start because
		// a saved bundle already restored it.
		if (Audio283077_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio283077_track_types,
						R.array.Audio283077_track_files);
				needRefreshAction = playlistExpandable; 
			}
		
			if (Audio283077_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio283077_track_types,
					R.array.Audio283077_track_files);
	
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// 86,400,000 ms is 24 hours; when the info dialog is involved, 0 is passed
				// instead.
				long maxAgeMilliseconds = 86400000;
				if (showingTrackInfo
						|| useInitialPlaylist)
				{
					maxAgeMilliseconds = 0;
				}
					
				startPlaylistLoad(maxAgeMilliseconds);
			}
			else
			{
				// A non-expandable playlist is built directly from the four resource arrays, with
				// the stored modes, and shown at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.playlistId = "Audio283077/playlist_768836_703316_283077";
				expander = expander.fromResources(this,
						R.array.Audio283077_track_files,
						R.array.Audio283077_track_titles,
						R.array.Audio283077_track_descriptions,
						R.array.Audio283077_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				
				refreshPlaylistView();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this,adLayout);

		// The display rotation is recorded into displayRotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Theme-derived tints are applied until onToolbarSwatchReady supplies real colours.
		applyToolbarColors(-1);
	}
	

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	
    private int displayRotation = -1;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	
	/**
	 * Marks that the framework is recreating the activity for a configuration change; onPause
	 * clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	/**
	 * The keys written here must match those read in onCreate; the pending item is stored only
	 * when non-null, and the scroll offset only when the info view and its scroll view exist.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
	        if (trackInfoView != null)
	        {
	        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
	 * Binds to AudioService with a START intent unless a bind is already done or pending,
	 * registers the three receivers, and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound 
				&& !serviceBindRequested)
		{
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
			
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.rennonex.asodfiaweradfzsdfs.Audio283077.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

		updateSeekBar();
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	
	/**
	 * The list position and playback state are saved on every pause, so refreshPlaylistView can
	 * restore them after recreation.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
        saveListPosition();
        configChanging = false;
	}

	
	/**
	 * Saves an expandable playlist only when the manager is neither saving nor expanding, then
	 * cancels background sync, unbinds and unregisters everything that onStart set up.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Audio283077_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
		}

		if (serviceBound) 
		{
			unbindService(audioServiceConnection);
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
		
		// Clearing these views forces fresh lookups on return and makes the progress runnable stop
		// at its seek bar null check.
		trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}


	/**
	 * Cancels any running info lookup and drops the service reference; the blink is stopped so its
	 * runnable no longer toggles the destroyed view.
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

		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
	}


	@Override
	protected void onUserLeaveHint()
	{
		// Called when the user presses the Home key etc, but not when e.g. a
		// dialog is shown
	}


	@Override
	public void onBackPressed()
	{
	    super.onBackPressed(); 
	}
	
    
	/**
	 * Each entry's item id is the row position and its group id is the action;
	 * onContextItemSelected relies on this pairing. Invalid positions add nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null
				&& playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
	            menu.setHeaderTitle(item.title);
	        	menu.add(MENU_GROUP_TRACK_INFO,    position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
            	// Ringtone is offered only on devices with a phone radio, matching the check in
            	// setAsSound.
            	if (hasCellularPhone())
            	{
            		menu.add(MENU_GROUP_SET_RINGTONE,    position, 0, R.string.audio_context_menu_ringtone);
            	}
            }
            if (notificationAllowed)
            {
            	menu.add(MENU_GROUP_SET_NOTIFICATION,    position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
            	menu.add(MENU_GROUP_SET_ALARM,    position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
            	menu.add(MENU_GROUP_SHARE,    position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
	
	/**
	 * The item id carries the row position, so -1 marks an item not built here and goes to the
	 * base class.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	
        int position = item.getItemId();
        if (position == -1)
    	{
            handled = super.onContextItemSelected(item);
    	}
    	else
    	{
	        switch (item.getGroupId())
	        {
	            case MENU_GROUP_TRACK_INFO:
	                if (playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null)
	                    {
	                    	audioItem.type.isLive();
	                        // The fetch itself starts in onPrepareDialog for the progress dialog,
	                        // which reads the pending item.
	                        pendingTrackInfoItem = audioItem;
	                        showDialog(DIALOG_FETCH_PROGRESS);
	                    }
	                }
	                handled = true;
	                break;
	                
	            case MENU_GROUP_SET_RINGTONE:
	                if (ringtoneAllowed)
	                {
	                	// Write-settings access is checked first; storage permission follows
	                	// inside setSoundWithPermission, either now or after the settings screen
	                	// returns.
	                	if (canWriteSettings())
	                	{	
	                		setSoundWithPermission(SET_RINGTONE_REQUEST,position);
	                	}
	                	else
	                	{
	                		requestWriteSettingsPermission(SET_RINGTONE_REQUEST,position);
	                	}
	                }
	                handled = true;
	                break;
	                
	            case MENU_GROUP_SET_NOTIFICATION:
	                if (notificationAllowed)
	                {
	                	if (canWriteSettings())
	                	{	
	                		setSoundWithPermission(SET_NOTIFICATION_REQUEST,position);
	                	}
	                	else
	                	{
	                		requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST,position);
	                	}
	                }
	                handled = true;
	                break;
	                
	            case MENU_GROUP_SET_ALARM:
	                if (alarmAllowed)
	                {
	                	if (canWriteSettings())
	                	{	
	                		setSoundWithPermission(SET_ALARM_REQUEST,position);
	                	}
	                	else
	                	{
	                		requestWriteSettingsPermission(SET_ALARM_REQUEST,position);
	                	}
	                }
	                handled = true;
	                break;

	            case MENU_GROUP_SHARE:
	                if (shareAllowed)
	                {
	                	// A missing playlist or row shows an error toast and no share sheet.
	                	Intent intent = null;
	                	if (playlist != null)
	                	{
	                		AudioItem audioItem = playlist.getItem(position);
	                		if (audioItem != null)
	                		{
	                			String shareString = describeItem(audioItem);
	                			if (shareString.length() == 0)
	                			{
	                				shareString = getString(R.string.listening_to, 
	                						DisplayNames.getName(this, listenerId));
	                			}
	                			
	                			intent = new Intent(Intent.ACTION_SEND);
	                			intent.setType("text/plain");
	                			intent.putExtra(Intent.EXTRA_TEXT, shareString);
	                		}
	                		else
	                		{
	                			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                		}
	                	}
	                	else
	                	{
	                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                	}
	                	
	                	if (intent != null)
	                	{
		                    startActivity(intent);
	                	}
	                }
	                handled = true;
	                break;

	            case MENU_GROUP_DOWNLOAD_PLAY:
	                // With a bound cache service the download is queued directly; otherwise a
	                // DOWNLOAD intent with AUTOPLAY true asks the service to start. Only
	                // downloadable, non-live items are queued.
	                boolean cacheQueued = false;
    				if (playlist != null)
    				{
    		            AudioItem audioItem = playlist.getItem(position);
    		            if (audioItem != null)
    		            {
                            if (audioItem.isDownloadable()
                            	&& !audioItem.type.isLive())
                            {
	        					if (audioCacheService != null)
	    	    				{
	                                audioCacheService.download(audioItem.uri, false, true);
	                                cacheQueued = true;
	    	    				}
	        					else
	                            {
	        						Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null,
	    						            getApplicationContext(), AudioCacheService.class);
	                                downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
	                                downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", true);
		    	    	    		startService(downloadIntent);
	                                cacheQueued = true;
	                            }
                            }
    		            }
    				}
    	    		if (cacheQueued)
    	    		{
                		getEventName();
                		getActivityTitleForAnalytics();
    	    		}
	                handled = true;
	                break;
	                
	            // Same as download-and-play but with autoplay off in both paths.
	            case MENU_GROUP_DOWNLOAD_ONLY:
    				if (playlist != null)
    				{
    		            AudioItem audioItem = playlist.getItem(position);
    		            if (audioItem != null)
    		            {
                            if (audioItem.isDownloadable()
                            		&& !audioItem.type.isLive())
                            {
	        					if (audioCacheService != null)
	    	    				{
	                                audioCacheService.download(audioItem.uri, false, false);
	    	    				}
	        					else
	                            {
	        						Intent downloadIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DOWNLOAD", null,
		    						            getApplicationContext(), AudioCacheService.class);
			                            downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
			                            downloadIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false);
			                            startService(downloadIntent);
	                            }
                            }
    		            }
    				}
	                handled = true;
	                break;
	                
	            // Cancelling needs a bound cache service; without one nothing happens.
	            case MENU_GROUP_CACHE_CANCEL:
	            	if (playlist != null && audioCacheService != null)
	                {
		                AudioItem audioItem = playlist.getItem(position);
		                if (audioItem != null)
		                {
		                    audioCacheService.cancelDownload(audioItem.uri);
		                }
	                }
	                handled = true;
	                break;

	            case MENU_GROUP_PLAY_NOW:
	            	playTrack(position);
	        		getEventName();
	        		getActivityTitleForAnalytics();
	                handled = true;
	                break;

	            case MENU_GROUP_PLAY_ONLY:
	            	playTrack(position);
	        		getEventName();
	        		getActivityTitleForAnalytics();
	                handled = true;
	                break;

	            // Pauses only when the service plays this playlist and the row is its current
	            // item; other rows are ignored.
	            case MENU_GROUP_PAUSE_NOW:
					if (audioService != null
							&& playlist != null)
					{
						boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
						if (playingCurrentPlaylist
								&& playlist.isCurrentIndex(position))
						{
	            			audioService.startIndex = 0;
				        	audioService.setAutoPlay(false);
	                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
	                                this, audioService.getClass());
	    					startService(pauseIntent);
						}
					}

	    			handled = true;
	                break;

	            case MENU_GROUP_STOP_ONLY:
					if (audioService != null
							&& playlist != null)
					{
						boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
						if (playingCurrentPlaylist
								&& playlist.isCurrentIndex(position))
						{
	            			audioService.startIndex = 0;
				        	audioService.setAutoPlay(false);
	                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
	                                this, audioService.getClass());
	    					startService(stopIntent);
						}
					}

	    			handled = true;
	                break;

	            // The current row is rewound to 0 and its stored progress reset; any other row has
	            // only its progress reset, which needs the cache service. The list is redrawn only
	            // when something was marked.
	            case MENU_GROUP_MARK_PLAYED:
	            	boolean markedPlayed = false;
					if (audioService != null
							&& playlist != null)
					{
						boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
						if (playingCurrentPlaylist
								&& playlist.isCurrentIndex(position))
						{
	            			audioService.startIndex = 0;
				        	audioService.setAutoPlay(false);
		            		audioService.seekTo(0);
							
							if (audioCacheService != null)
							{
		                    	audioCacheService.setItemProgress(playlist.getUri(position),0);
							}
							markedPlayed = true;
						}
						else
						{
							if (audioCacheService != null)
							{
		                    	audioCacheService.setItemProgress(playlist.getUri(position),0);
		                    	markedPlayed = true;
							}
						}
					}
					
					if (markedPlayed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}

					handled = true;
	                break;

	            // Deletes through the bound cache service when present, otherwise with a DELETE
	            // intent carrying the item's URI.
	            case MENU_GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
	        					Intent deleteIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action.DELETE", null,
						            getApplicationContext(), AudioCacheService.class);
	        					deleteIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", audioItem.uri);
	        					startService(deleteIntent);
							}
						}
					}

					handled = true;
	                break;

	            default: 
	            	handled = super.onContextItemSelected(item);
	            	break;
	        }
    	}
        
        return handled;
    }
    

	/**
	 * Routes control-bar clicks: play, pause and stop go to the service; prev and next go to the
	 * service when it plays this playlist and otherwise just move the local index; shuffle and
	 * repeat change modes.
	 */
	@Override
	public void onClick(View target)
	{
		if (target != null)
		{
			int id = target.getId();

			if (id == R.id.play) 
			{
				if (audioService != null)
				{ 		
					// The local playlist and its current index go to the service before play, so
					// playback starts at the highlighted row.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				
		            Intent playIntent = new Intent(audioService.getPlayAction(), null,
	                        this, audioService.getClass());
					int startTrackNumber = 0;
					if (playlist != null)
					{
						startTrackNumber = playlist.getCurrentIndex();
					}
	                playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", startTrackNumber);
	                playIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0);
	                startService(playIntent);
	                
	        		getEventName();
	        		getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) 
			{
				if (audioService != null)
				{ 		
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) 
			{
				if (audioService != null)
				{ 		
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) 
			{
				// When the service plays another list, prev and next only move this playlist's
				// index and redraw, so the next play starts there.
				if (isPlayingCurrentPlaylist())
				{ 		
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null)
		                {
		                    adapter.notifyDataSetChanged();
		                } 
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) 
			{
				if (isPlayingCurrentPlaylist())
				{ 		
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null)
		                {
		                    adapter.notifyDataSetChanged();
		                } 
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) 
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					updateShuffleIndicatorAndMode(
							Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					updateShuffleIndicatorAndMode(
							Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) 
			{
				Playlist.RepeatMode mode = getRepeatMode();
				
				// Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF, with a toast for each.
				switch (mode)
				{
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
						
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}
	
	
	/**
	 * Negative positions are ignored; any other row click plays that row.
	 */
	@Override
    public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
    		getEventName();
    		getActivityTitleForAnalytics();
		}
    }
		
    
	/**
	 * Only for expandable playlists: an EXPANDED status re-expands, a SAVED status reloads with a
	 * 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio283077_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000);
			}
		}
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
	}

	
	/**
	 * After the settings screen, a granted write permission re-enters setSoundWithPermission for
	 * the pending row, which then checks storage permission; a refusal clears the pending pair.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
            	if (canWriteSettings())
            	{
            		if (pendingRequestType != -1 && pendingRequestTrack != -1)
            		{
                		setSoundWithPermission(pendingRequestType, pendingRequestTrack);
            		}
            	}
            	else
            	{
            		pendingRequestType = -1;
            		pendingRequestTrack = -1;
            	}
                break;

            default:
                break;
        } 

        super.onActivityResult(requestCode, resultCode, intent);
    }
	
	
	/**
	 * The request code selects the sound type, mapping alarm's code 3 to type 4, and the row comes
	 * from pendingRequestTrack; the pending pair is cleared afterwards whether or not permission
	 * was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestTrack, 1);
				}
				break;

			case SET_NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestTrack, 2);
				}
				break;

			case SET_ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRequestTrack, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}
	
	
	/**
	 * The track-info case fills the dialog from the trackInfo fields; the progress case starts the
	 * lookup that later opens the info dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void onPrepareDialog(int dialog, Dialog info)
    {
        super.onPrepareDialog(dialog, info);

        switch (dialog)
        {
        	case DIALOG_TRACK_INFO:
	            // Both the flag and the inflated view are needed; trackInfoView exists only after
	            // onCreateDialog built this dialog.
	            if (showingTrackInfo
		            	&& trackInfoView != null)
	            {
		            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		            if (titleText != null)
		            {
	    	    	    // An empty or null title shows the no-title string instead.
	    	    	    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	    	    	    {
			            	titleText.setText(trackInfoTitle);
	    	    	    }
	    	    	    else
	    	    	    {
	    	    	    	titleText.setText(getString(R.string.track_has_no_title));
	    	    	    }
		            }
		            
		            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    	    View artistLine = trackInfoView.findViewById(R.id.artist_line);
		    	    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    	    	// Each section hides its heading, divider and text together when its value is
	    	    	// empty, so an empty section leaves no gap; artist, album, year, stream and
	    	    	// description follow the same pattern.
	    	    	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	    	    	{
	    	    		if (artistHeading != null)
	    	    		{
		                   	artistHeading.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (artistLine != null)
	    	    		{
		                   	artistLine.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (artistText != null)
	    	    		{
		                   	artistText.setText(trackInfoArtist);
		                   	artistText.setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (artistHeading != null)
	    	    		{
		                   	artistHeading.setVisibility(View.GONE);
	    	    		}
	    	    		if (artistLine != null)
	    	    		{
		                   	artistLine.setVisibility(View.GONE);
	    	    		}
	    	    		if (artistText != null)
	    	    		{
	    	    			artistText.setVisibility(View.GONE);
	    	    		}
	    	    	}
		            
		            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    	    View albumLine = trackInfoView.findViewById(R.id.album_line);
		    	    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	    	    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	    	    	{
	    	    		if (albumHeading != null)
	    	    		{
		                   	albumHeading.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (albumLine != null)
	    	    		{
		                   	albumLine.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (albumText != null)
	    	    		{
	    		           	albumText.setText(trackInfoAlbum);
	    		           	albumText.setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (albumHeading != null)
	    	    		{
		                   	albumHeading.setVisibility(View.GONE);
	    	    		}
	    	    		if (albumLine != null)
	    	    		{
		                   	albumLine.setVisibility(View.GONE);
	    	    		}
	    	    		if (albumText != null)
	    	    		{
	    		           	albumText.setVisibility(View.GONE);
	    	    		}
	    	    	}

		            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    	    View yearLine = trackInfoView.findViewById(R.id.year_line);
		    	    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	    	    	if (trackInfoYear != null && trackInfoYear.length() > 0)
	    	    	{
	    	    		if (yearHeading != null)
	    	    		{
		                   	yearHeading.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (yearLine != null)
	    	    		{
		                   	yearLine.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (yearText != null)
	    	    		{
	    		           	yearText.setText(trackInfoYear);
	    		           	yearText.setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (yearHeading != null)
	    	    		{
		                   	yearHeading.setVisibility(View.GONE);
	    	    		}
	    	    		if (yearLine != null)
	    	    		{
		                   	yearLine.setVisibility(View.GONE);
	    	    		}
	    	    		if (yearText != null)
	    	    		{
	    		           	yearText.setVisibility(View.GONE);
	    	    		}
	    	    	}

		            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		    	    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    	    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	    	    	{
	    	    		if (shoutcastHeading != null)
	    	    		{
		                   	shoutcastHeading.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (shoutcastLine != null)
	    	    		{
		                   	shoutcastLine.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (shoutcastText != null)
	    	    		{
	    		           	shoutcastText.setText(trackInfoShoutcast);
	    		           	shoutcastText.setVisibility(View.VISIBLE);
	    	    		}
	    	    	}
	    	    	else
	    	    	{
	    	    		if (shoutcastHeading != null)
	    	    		{
		                   	shoutcastHeading.setVisibility(View.GONE);
	    	    		}
	    	    		if (shoutcastLine != null)
	    	    		{
		                   	shoutcastLine.setVisibility(View.GONE);
	    	    		}
	    	    		if (shoutcastText != null)
	    	    		{
	    		           	shoutcastText.setVisibility(View.GONE);
	    	    		}
	    	    	}
		            
		            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    	    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		    	    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	    	    	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	    	    	{
	    	    		if (descriptionHeading != null)
	    	    		{
		                   	descriptionHeading.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (descriptionLine != null)
	    	    		{
		                   	descriptionLine.setVisibility(View.VISIBLE);
	    	    		}
	    	    		if (descriptionText != null)
	    	    		{
	    		           	descriptionText.setText(trackInfoDescription);
	    		           	descriptionText.setVisibility(View.VISIBLE);
	    		        	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    		        	if (scrollView != null)
	    		        	{
	    		        	    // The scroll is posted because the new text has not been laid out
	    		        	    // yet, and scrolling before layout would not reach the saved
	    		        	    // offset.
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
	    	    	else
	    	    	{
	    	    		if (descriptionHeading != null)
	    	    		{
		                   	descriptionHeading.setVisibility(View.GONE);
	    	    		}
	    	    		if (descriptionLine != null)
	    	    		{
		                   	descriptionLine.setVisibility(View.GONE);
	    	    		}
	    	    		if (descriptionText != null)
	    	    		{
	    		           	descriptionText.setVisibility(View.GONE);
	    	    		}
	    	    	}
	            }
	            break;
	            
        	case DIALOG_FETCH_PROGRESS:
                if (pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams get a metadata fetch unless their URI equals lastBadHtml, in
                    // which case the dialog opens at once with empty metadata.
                    if (item.type.isLive())
                    {
	                    if (isDifferentFromLastHtml(item.uri))
                    	{
	                    	pendingTrackInfoItem = item;
				            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio283077MetadataListener(this, item));
				            trackInfoTask = metadataTask;
		                    metadataTask.execute(item.uri);
                    	}
	                    else
	                    {
	                    	showTrackInfo(item, StreamMetadata.empty());
	                    }
                    }
                    else
                    {
                    	pendingTrackInfoItem = item;
			            TrackInfoListener listener = new Audio283077TrackInfoListener(this, item);
			            // Assets are read through a file descriptor; a playlist folder is
			            // prefixed, so folder "audio" and URI "a.mp3" open "audio/a.mp3".
			            if (item.isAsset())
			            {
				            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
				            trackInfoTask = assetTask;
					        try
				            {
					        	String fromFile = item.uri;
					        	String assetFolder = playlist != null ? playlist.folder : null;
					        	if (assetFolder != null 
					        			&& !"".equals(assetFolder))
					        	{
					        		fromFile = assetFolder + "/" + fromFile;
					        	}
				            	assetTask.execute(getAssets().openFd(fromFile));
				            }
				            catch (IOException ioe)
				            {
				                ioe.printStackTrace();
				                trackInfoTask = null;
				                pendingTrackInfoItem = null;
	                            if (handler != null)
	                            {
	                                handler.post(new Audio283077BasicTrackInfoRunnable(this, item));
	                            }
				            }
			            }
			            else
			            {
				            // Other non-live items are looked up by their URI with RemoteInfoTask.
				            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
				            trackInfoTask = infoTask;
		                    infoTask.execute(item.uri);
			            }
                    }
                }
                else
                {
                    // Without a pending item, as after a recreation that lost it, an error
                    // runnable is posted instead of a lookup.
                    if (handler != null)
                    {
                        handler.post(new Audio283077TrackInfoErrorRunnable(this));
                    }
                }
        		break;

        	default:
        		break;
        }
    }
	
    
	/**
	 * Builds the two dialogs once; the framework calls onPrepareDialog before each showing, which
	 * is where content and fetches are handled.
	 */
	@Override
    protected Dialog onCreateDialog(int dialog)
    {
        switch (dialog)
        {
	        case DIALOG_FETCH_PROGRESS:
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	                @Override
	                public void onCancel(DialogInterface dialog)
	                {
	                    // Cancelling the spinner cancels the lookup and removes the dialog so a
	                    // later fetch builds a fresh one; with no task, nothing is done.
	                    if (trackInfoTask != null)
	                    {
	                        trackInfoTask.cancel(true);
	                        trackInfoTask = null;	  
	                        pendingTrackInfoItem = null;
	                        removeDialog(DIALOG_FETCH_PROGRESS);
	                    }
	                }
	            });
	            return progressDialog;
	
	        case DIALOG_TRACK_INFO:
	            LayoutInflater inflater = LayoutInflater.from(this);
	            // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
	            // its scroll position.
	            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            
	        	return(new AlertDialog.Builder(this)
	                    	.setCancelable(true)
	                    	.setView(trackInfoView)
	                    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                    	{
	                    		@Override
	                    		public void onClick(DialogInterface dialog, int which)
	                    		{
	                    			// Both OK and cancel clear the flag, so a later recreation
	                    			// does not reopen the dialog.
	                    			showingTrackInfo = false;
	                    		}
	                    	})
	                    	.setOnCancelListener(new DialogInterface.OnCancelListener()
	                    	{
	                    		@Override
	                    		public void onCancel(DialogInterface dialog)
	                    		{
	                    			showingTrackInfo = false;
	                    		}
	                    	})
	                    	.create());
	            
	        default:
	            return super.onCreateDialog(dialog);
	    }
	}

	
	/**
	 * Formats as the title, then artist, album and year in parentheses, then the URI for remote
	 * items, all inside the listening-to string. For example, title "Song", artist "Band" and year
	 * "1999" with no album give "Song (Band, 1999)".
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				description = title;
				if (hasArtist 
						|| hasAlbum
						|| hasYear)
				{
					description += " (";
					
					if (hasArtist)
					{
						description += artist;
					    if (hasAlbum)
					    {
					    	description += ", " + album;
					    }
					    if (hasYear)
					    {
					    	description += ", " + year;
					    }
					}
					else if (hasAlbum)
					{
						description += album;
					    if (hasYear)
					    {
					    	description += ", " + year;
					    }
					}
					else // has year
					{
						description += year;
					}
					
					description += ")";
				}
				
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				// Items without a title fall back to their URI, or to an empty description when
				// that is empty too.
				description = "";
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					description = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}

	
    /**
     * Group ids are the action codes that onContextItemSelected switches on; the item id in the
     * same menu entry carries the row position.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAY_ONLY = 15;
    private static final int MENU_GROUP_PAUSE_NOW = 16;
    private static final int MENU_GROUP_STOP_ONLY = 17;
    private static final int MENU_GROUP_MARK_PLAYED = 18;
    private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_FETCH_PROGRESS = 3;

}
