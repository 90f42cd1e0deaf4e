/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, keeping a single
 * process-wide current playlist and reporting each outcome by broadcast. onHandleIntent dispatches
 * on the action: LOAD reads a file through Playlist.PlaylistLoader and rejects it when too old,
 * EXPAND rebuilds the current playlist's tracks from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, and SAVE writes the current playlist. Progress
 * is recorded as a PlaylistStatus in a field and in private SharedPreferences, so the static
 * helpers can query it from any component. CANCEL is intercepted in onStartCommand, on the main
 * thread, so it can flag work that is already running.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283085_PlaylistManager extends IntentService
{
	public final static String ACTION_LOAD = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.action.CANCEL";

	public final static String BROADCAST_PLAYLIST_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager.broadcast.ERROR";

	public final static String EXTRA_FILENAME = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each service instance; set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist m_playlist = null;
	/**
	 * The volatile fields are written on the worker thread and read from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader m_PlaylistLoader; 
	private volatile Playlist.PlaylistExpander m_PlaylistExpander;
	private volatile boolean m_cancelled;
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return m_playlist;
	}

	/**
	 * Returns null on cancellation, loader failure, a stale file, a missing file or an I/O error,
	 * setting STALE, NOT_FOUND or ERROR_LOADING where it applies; a cancelled or failed load
	 * leaves the status unchanged. With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
	 * exceeds maxAge, so STALE is set and null returned.
	 */
	private Playlist loadPlaylist( final String fileName, final long maxAge ) {
		Playlist playlist = null;
		m_PlaylistLoader = new Playlist.PlaylistLoader();
		if ( m_PlaylistLoader != null ) {
			try {
				// Taken before load so the time spent reading is not counted in the playlist's
				// age.
				final long current = System.currentTimeMillis();
				m_PlaylistLoader.load( this, fileName );
				if ( ! (m_PlaylistLoader.isCancelled() || m_PlaylistLoader.isFailed()) ) {
					final long age = current - m_PlaylistLoader.timestamp;
					// A maxAge of zero or less turns the age check off; a negative age means the
					// stored timestamp lies in the future and is also treated as stale.
					if ( maxAge > 0L && ( age < 0L || age > maxAge ) ) {
						updateStatus( PlaylistStatus.STALE );
					} else {
						playlist = m_PlaylistLoader.getPlaylist( this );
						updateStatus( PlaylistStatus.FRESH );
					}
				}
			} catch ( final java.io.FileNotFoundException e ) {
				updateStatus( PlaylistStatus.NOT_FOUND );
			} catch ( final java.io.IOException e ) {
				e.printStackTrace();
				updateStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static void setCurrentPlaylist( final Playlist playlist ) {
		m_playlist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast; success returns early to skip that path.
	 */
	private void savePlaylist( final Playlist playlist, final String fileName ) {
		if ( playlist != null && fileName != null && ! "".equals( fileName ) ) {
			updateStatus( PlaylistStatus.SAVING );
			m_PlaylistLoader = new Playlist.PlaylistLoader( playlist );
			if ( m_PlaylistLoader == null ) {
				return;
			}
			try {
				m_PlaylistLoader.save( this, fileName );
				updateStatus( PlaylistStatus.SAVED );
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
				this.sendBroadcast( broadcastIntent );
				return;
			} catch ( final java.io.IOException e ) {
				e.printStackTrace();
			}
		}
		updateStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new status before
	 * the next step or broadcast.
	 */
	private void updateStatus( final PlaylistStatus status ) {
		m_status = status;
		final SharedPreferences prefs = getSharedPreferences( "com.rennonex.asodfiaweradfzsdfs.Audio283085.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString( "STATUS", status.name() );
				edit.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from m_status, so callers set the status first; filename and playlist
	 * ID extras are added only when non-null.
	 */
	private void broadcastError( final String fileName, final String playlistId ) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, m_status.name() );
		if ( fileName != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		this.sendBroadcast( broadcastIntent );
	}

	/**
	 * These helpers read the persisted status, so they need only a ContextWrapper and no running
	 * service instance.
	 */
	static boolean isExpanding( final ContextWrapper context ) {
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding( final ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

    static boolean isSavingOrExpanding( final ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * The name is given to the worker thread.
	 */
	public Audio283085_PlaylistManager() {
		super( "Audio283085_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save already under way can finish.
		if ( m_status != PlaylistStatus.SAVING && m_PlaylistLoader != null && ( m_PlaylistLoader.isPending() || m_PlaylistLoader.isRunning() ) ) {
				m_PlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( m_PlaylistExpander != null && ( m_PlaylistExpander.isPending() || m_PlaylistExpander.isRunning() ) ) {
			m_PlaylistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				updateStatus( PlaylistStatus.LOADING );
				final String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to 24 hours, 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ( 1000L * 60L * 60L * 24L ) );
				Playlist playlist = null;
				if ( fileName != null && ! "".equals( fileName ) ) {
					playlist = loadPlaylist( fileName, maxAge );
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back; the expander check covers
					// one cancelled during an earlier EXPAND.
					if ( m_cancelled || ( m_PlaylistLoader != null && m_PlaylistLoader.isCancelled() ) || ( m_PlaylistExpander != null && m_PlaylistExpander.isCancelled() ) ) {
						updateStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
					} else if ( playlist != null ) {
						if ( playlist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							m_playlist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
							this.sendBroadcast( broadcastIntent );
						}
					} else {
						// ( playlist == null )
						final Intent broadcastIntent = new Intent();
						// The status extra says why: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader failed without an exception.
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, m_status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
						this.sendBroadcast( broadcastIntent );
					}
				} else {
					// file name missing or empty
					updateStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				updateStatus( PlaylistStatus.EXPANDING );
				// Read once into a local so the whole expansion works on one playlist even if the
				// static changes.
				final Playlist currentPlaylist = m_playlist;
				if ( currentPlaylist != null ) {
					// Each ID must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException for an unknown ID.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String fileName = intent.getStringExtra( EXTRA_FILENAME );
					// An empty file name turns saving off; a null one passes this test and is
					// later rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = ( ! "".equals( fileName ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) ? true : false;
					Playlist playlist = null;
					if ( m_cancelled ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;
					} else if ( currentPlaylist != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							// The expander keeps the current playlist's id, title and metadata and
							// takes only its tracks from the resource arrays.
							m_PlaylistExpander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
							if ( m_PlaylistExpander != null ) {
								m_PlaylistExpander.description = currentPlaylist.description;
								m_PlaylistExpander.annotation = currentPlaylist.annotation;
								m_PlaylistExpander.author = currentPlaylist.author;
								m_PlaylistExpander.artwork = currentPlaylist.artwork;
								playlist = m_PlaylistExpander.expand(
										resources.getStringArray( filesResId ),
										resources.getStringArray( titlesResId ),
										resources.getStringArray( descriptionsResId ),
										resources.getStringArray( trackTypesResId )
								)
								.build();
							}
						}
					}
					// Tested after expand returns, so a cancel that arrives mid-expansion discards
					// the result.
					if ( ( m_PlaylistExpander != null && m_PlaylistExpander.isCancelled() ) ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
					} else if ( playlist != null ) { 
						updateStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							m_playlist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							this.sendBroadcast( broadcastIntent );
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist( playlist, fileName );
						}
					} else {
						updateStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, currentPlaylist.id );
					}
				} else {
					// playlist == null
					updateStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				// savePlaylist sets SAVING again when its inputs are valid.
				updateStatus( PlaylistStatus.SAVING );
				savePlaylist( m_playlist, intent.getStringExtra( EXTRA_FILENAME ) );
			} else if ( ACTION_CANCEL.equals(action) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {

		// onStartCommand runs on the main thread while onHandleIntent may be busy with an earlier
		// intent, so the cancel flags reach running work at once. The intent is still passed to
		// super, so it is queued and later reaches onHandleIntent, where CANCEL does nothing.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {

			m_cancelled = true;
			if ( m_PlaylistLoader != null ) {
				m_PlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( m_PlaylistExpander != null ) {
				m_PlaylistExpander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
