/*
 * Runs one MediaPlayer at a time for the playlist the screens hand over, and drives it from the
 * intents that reach onStartCommand. Each request goes to play, pause, stop or a playlist step,
 * and each new track goes through load, which throws away the old player, builds a new one and
 * prepares it asynchronously. onPrepared starts the track, and onCompletion asks the playlist for
 * the next one. Every change of state goes through setState, which mirrors it into the playlist
 * and broadcasts it. Until a playlist is set, PLAY, NEXT, PREVIOUS and START do nothing.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The playback service: plays a {@link Playlist}'s items and tells the screens what happens.
 * <p>
 * The screens bind to it with the START action and hand it their playlist ({@link #setPlaylist},
 * {@link #startIndex}, {@link #setAutoPlay}). They drive it with started intents whose actions it
 * names ({@link #getPlayAction()}, {@link #getPauseAction()}, {@link #getStopAction()},
 * {@link #getNextAction()}, {@link #getPreviousAction()}); PLAY takes the track's position in the
 * playlist in the TRACK_INDEX extra. It tells them what happens through broadcasts of category
 * DEFAULT: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 * <p>
 * An asset is opened from the app's assets, under the playlist's folder when it has one; a remote
 * file and a live stream are played from their URL. When a track ends, the playlist moves on by
 * its repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /** The states of playback, as the STATE_CHANGED broadcast names them. */
    public enum PlaybackState {
        /**
         * Preparing means a player exists and its asynchronous preparation is still running.
         * Paused can hold a track that is not yet prepared, when a pause arrives during
         * preparation.
         */
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The action strings are private, so callers use the getters, and intents must match them
     * exactly.
     */
    private static final String ACTION_START = "com.rennonex.asodfiaweradfzsdfs.audio.action.START";
    private static final String ACTION_PLAY = "com.rennonex.asodfiaweradfzsdfs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.rennonex.asodfiaweradfzsdfs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.rennonex.asodfiaweradfzsdfs.audio.action.STOP";
    private static final String ACTION_NEXT = "com.rennonex.asodfiaweradfzsdfs.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.rennonex.asodfiaweradfzsdfs.audio.action.PREVIOUS";

    /**
     * Used both ways: read from PLAY intents, and written on TRACK_CHANGED broadcasts with the
     * playlist's new current index.
     */
    private static final String EXTRA_TRACK_INDEX = "com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX";
    /**
     * Carries a PlayerType ordinal. It is read from any incoming intent and echoed on every
     * STATE_CHANGED broadcast.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.rennonex.asodfiaweradfzsdfs.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR";

    /**
     * The position of the track that the service plays when it starts by itself (see
     * {@link #setAutoPlay}), and when PLAY names no track while the playlist has no current one.
     * The screens reset it to 0 with every playlist they hand over.
     */
    public int startIndex;

    /**
     * Defaults to false, so START plays nothing until setAutoPlay(true) is called.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Only used while there is no playlist. setPlaylist does not copy this value into a new
     * playlist, so a list handed over keeps its own repeat mode until setRepeatMode is called
     * again.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Stays STREAM until an intent carries the PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Change this only through setState, so that the playlist's copy and the STATE_CHANGED
     * broadcast stay in step with it.
     */
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * Null while stopped. A new instance is made for every track by load, and released by
     * releasePlayer.
     */
    private MediaPlayer player;
    /** The track loaded into the player, or null when stopped. */
    private AudioItem currentItem;
    /** True once the player has prepared the current track, so that it has a position and a duration. */
    private boolean prepared;

    @Override
    public IBinder onBind(Intent intent) {
        // The binding intent may also carry the player type, which then shows on later state
        // broadcasts. Each bind gets a new binder wrapping this service.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatching, so that the state broadcasts this very request causes
            // already carry the new type.
            readPlayerType(intent);
            if (ACTION_START.equals(action)) {
                start();
            } else if (ACTION_PLAY.equals(action)) {
                // A missing extra gives -1, which play takes as the playlist's current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // The playlist chooses the new current index. playCurrentItem then reloads from
                // scratch even when it is the same track, or stops when the playlist has no
                // current track.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    playCurrentItem();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    playCurrentItem();
                }
            }
        }
        // The system does not restart the service with a null intent after killing it, so the null
        // check above only guards direct calls.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        currentItem = null;
        // stop() has usually broadcast Stopped already, so this check avoids a second, duplicate
        // broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    /** @return The action of the intent that plays a track (TRACK_INDEX) or resumes the paused one. */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /** @return The action of the intent that pauses playback. */
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    /** @return The action of the intent that stops playback. */
    public String getStopAction() {
        return ACTION_STOP;
    }

    /** @return The action of the intent that plays the playlist's next track. */
    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** @return The action of the intent that plays the playlist's previous track. */
    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** @return The playlist the service plays, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist to play from now on. A track that is loaded plays on until
     * the next request; the end of a track moves on in this playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @param autoPlay Whether the service plays its playlist from {@link #startIndex} by itself
     *                 when it is asked to start (the START action) while stopped.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Sets the repeat mode of the service and of its playlist, so that it applies to whatever
     * list the service plays.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** @return The repeat mode the service plays by: its playlist's, or the one last set without a playlist. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /** @return The shuffle mode the service plays by: its playlist's, or SEQUENTIAL without a playlist. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** @return The state of playback. */
    public PlaybackState getState() {
        return state;
    }

    /** @return <b><tt>true</tt></b> while a track plays. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** @return <b><tt>true</tt></b> while a track is paused. */
    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** @return <b><tt>true</tt></b> while no track is loaded. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** @return <b><tt>true</tt></b> if a track is prepared, so that it has a position and a duration. */
    public boolean isPrepared() {
        return prepared;
    }

    /** @return <b><tt>true</tt></b> if the loaded track is played over the network: a remote file or a live stream. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** @return The track the service has loaded (preparing, playing or paused), or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return The title of the loaded track, or an empty text when none is loaded. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /** @return The position in the prepared track in milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        // Before onPrepared the player has no valid position, so the prepared flag guards both
        // getters.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return The length of the prepared track in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Moves the prepared track to that position; POSITION_CHANGED follows when the player gets
     * there. Without a prepared track nothing happens.
     *
     * @param position Milliseconds from the start of the track.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when the state is Paused, so that a later PLAY can resume with player.start()
        // instead of preparing again.
        prepared = true;
        // A pause that came while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // AUTOMATIC, unlike the MANUAL used for NEXT, lets the playlist apply its repeat rules
            // to the end of a track. The next track goes straight to load because the playlist has
            // already made it current.
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
            if (playlist.getCurrentItem() != null) {
                load(playlist.getCurrentItem());
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would advance the playlist after fail() has stopped.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
        // Reports where the player actually landed, which may differ from the position that was
        // asked for.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        sendBroadcast(intent);
    }

    /** Plays the playlist from {@link #startIndex} when autoplay is on and nothing plays. */
    private void start() {
        if (autoPlay && state == PlaybackState.Stopped) {
            play(startIndex);
        }
    }

    /**
     * Plays the playlist's track at that position and makes it current. The loaded track resumes
     * when paused and plays on when playing.
     *
     * @param index Position in the playlist, or -1 for its current track (the one at
     *              {@link #startIndex} when none is current).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, with no TRACK_INDEX extra and a playlist that has no current track (-1)
            // while startIndex is 0, index becomes 0 and the first track plays.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // An index where the playlist returns no item drops the request before the current
            // index is touched.
            return;
        }
        playlist.setCurrentIndex(index);
        // The same track as the loaded one keeps its player, so PLAY on a playing track does
        // nothing. On a paused, prepared track it resumes. On a track paused during preparation it
        // returns to Preparing, so onPrepared will start it.
        if (currentItem != null && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            load(item);
        }
    }

    /** Plays the playlist's current track, or stops when it has none. */
    private void playCurrentItem() {
        // Callers have checked that the playlist is not null.
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            load(item);
        } else {
            stop();
        }
    }

    private void pause() {
        // Stopped and Paused are ignored. During Preparing the player has not started yet, so only
        // the state changes, and onPrepared then sees Paused and leaves the track still.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released and currentItem cleared before broadcasting, so the now-playing
        // text sent is empty. stopSelf ends only the started part of the service, and bound
        // screens keep it alive.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    /** Loads the track into a new player and plays it once it is prepared. */
    private void load(AudioItem item) {
        // Releasing first guarantees that at most one player exists and that prepared is false for
        // the new track.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running through playback with the screen off, and it
        // requires the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing is set before prepareAsync, so onPrepared finds it and starts playback unless
        // a pause arrives first.
        setState(PlaybackState.Preparing);
        // Relies on the caller having made this item the playlist's current one, because the index
        // sent is read from the playlist.
        sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                // empty folder opens "a.mp3" at the assets root.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer allows the caller to close the descriptor once setDataSource has
                // returned.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // A track that can't be opened or set as the data source stops playback and produces
            // the ERROR broadcast.
            fail();
        }
    }

    /** Stops after a track that can't be played, and tells the screens which one. */
    private void fail() {
        // The title is read before stop() clears currentItem. An empty or null title falls back to
        // the uri.
        String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        stop();
        // Sent last, so that the message stays on the screens after the stop.
        sendBroadcast(broadcastIntent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title)));
    }

    private void releasePlayer() {
        // Cleared first, so that position, duration and seek requests treat the track as
        // unprepared from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void readPlayerType(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // Turns the ordinal back into a PlayerType. The default 0 is never used, because
            // hasExtra was checked first.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        }
    }

    /** Sets the state of the service and of its playlist, and broadcasts it. */
    private void setState(PlaybackState state) {
        // Broadcasts on every call, even when the state does not change, for example Preparing
        // followed by Preparing when one track loads over another.
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        // Sent on every load and stop. After a stop the text is empty.
        sendBroadcast(broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // The DEFAULT category is added to every broadcast, so receivers whose filters list only
        // the action still match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
