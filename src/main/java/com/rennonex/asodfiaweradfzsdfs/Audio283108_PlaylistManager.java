/*
 * Runs playlist jobs on the IntentService worker thread in response to LOAD, EXPAND, SAVE and
 * CANCEL intents. Results go into a static current playlist that other code reads or replaces
 * through getCurrentPlaylist and setCurrentPlaylist. Every state change passes through setStatus,
 * which also stores the status name in private SharedPreferences. This lets the static getStatus,
 * isLoading, isSaving and isExpanding answer from any ContextWrapper without a service instance.
 * Outcomes are announced by broadcasts in CATEGORY_DEFAULT carrying filename, status or playlist
 * id extras. CANCEL is acted on in onStartCommand on the main thread, so work already running on
 * the worker thread sees the flags it sets.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio283108_PlaylistManager extends IntentService
{
    /**
     * Loader of the current load or save, replaced on each one. It is volatile because
     * onHandleIntent writes it on the worker thread while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last status set on this instance and mirrored into SharedPreferences by setStatus.
     * broadcastError reports it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing clears it, so any LOAD or EXPAND this same
     * instance handles afterwards also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances. It is written by a successful LOAD or EXPAND and
     * by setCurrentPlaylist, and it is read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio283108_PlaylistManager()
    {
        super("Audio283108_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load completes and passes the age check; the status is
     * then FRESH. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the
     * loader reports cancelled or failed, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
            try
            {
                // The time is taken before loading, so age is measured from when the load began.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(Audio283108_PlaylistManager.this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long age = currentTime - playlistLoader.timestamp;

                    // A maxAgeMillisecs of zero or less turns the check off. With a one-day limit
                    // of 86400000, a file stamped 25 hours earlier gives an age of 90000000, which
                    // counts as stale. A timestamp in the future gives a negative age and is also
                    // stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(Audio283108_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file. It returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts both here and in isSaving, so both methods report true during an expansion.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio283108_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. A null playlist or a null or empty
     * filename ends in ERROR_SAVING and an error broadcast, with no save attempted.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(Audio283108_PlaylistManager.this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcast = new Intent();
                    bcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",filename);
                    sendBroadcast(bcast);
                    // Returning here skips the error status and broadcast below. Every other path
                    // reaches them, including an IOException thrown by save.
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        SharedPreferences prefs =
                getSharedPreferences("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager",Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS",status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers set the status first. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcast = new Intent();
        bcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS",status.name());

        if (filename != null)
            bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",filename);

        if (playlistId != null)
            bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",playlistId);

        sendBroadcast(bcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so an in-progress save is not marked
        // cancelled. A running or pending load is marked cancelled through its state field, and
        // the expander through cancel().
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread even while onHandleIntent is busy, which is what lets it
        // flag the work currently running.
        if (intent != null && "com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }

        // The CANCEL intent is still passed to super and queued, so it reaches onHandleIntent
        // later.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the maximum age defaults to 86400000 ms, which is 24
                // hours.
                long maxAgecheckMillisecs = intent.getLongExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename,maxAgecheckMillisecs);

                    // Cancellation is checked after loading, whatever the result. It also looks at
                    // an expander left over from an earlier EXPAND.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",filename);
                            sendBroadcast(bcast);
                        }
                    }
                    else
                    {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent bcast = new Intent();
                        bcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.STATUS",status.name());
                        bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME",filename);
                        sendBroadcast(bcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Work from a local snapshot, so a setCurrentPlaylist during expansion does not
                // change the source.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null)
                {
                    final String playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0, which is never a valid resource id.
                    // getStringArray throws Resources.NotFoundException for it, so all four extras
                    // must be supplied.
                    int filesId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descriptionsId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int trackTypesId = intent.getIntExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                    // The empty-string test does not catch a null filename. With no FILENAME extra
                    // and SAVE_AFTER_EXPANDING true, save is true, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    Playlist newPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,oldPlaylist.title);

                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                Playlist playlist = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
                                newPlaylist = playlist;
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel arriving during expansion gives
                    // CANCELLED_EXPANDING with the old playlist's id.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldPlaylist.id);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            bcast.putExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.PLAYLIST_ID",newPlaylist.id);
                            sendBroadcast(bcast);
                        }

                        // The save runs after the EXPANDED broadcast. It moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (save)
                            savePlaylist(newPlaylist,filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries only the status extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.action.SAVE".equals(action))
            {
                // If no playlist is current, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist,filename);
            }
            else if ("com.rennonex.asodfiaweradfzsdfs.Audio283108.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
