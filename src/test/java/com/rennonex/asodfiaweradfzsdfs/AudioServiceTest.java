/*
 * Drives AudioService the way the screens do: each command goes out as a started-service intent
 * through app.startService and is then handed over by host.deliverStarted. Every broadcast the
 * service sends is caught by the receiver registered in setUp and appended to the shared received
 * list. The helpers states, last and count read that list back, so the tests check the order of
 * broadcasts as well as the final state. ShadowMediaPlayer gives every source one second of media
 * that prepares with no delay. Idling the main looper for N milliseconds therefore moves the
 * position by N, and idling 1000 ms reaches a track's end.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback service as the screens drive it: started intents in, broadcasts out.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The second entry's URI and the key handed to ShadowMediaPlayer.addException; both must be
     * the same string for the failure test to hit track 1.
     */
    private static final String REMOTE = "http://127.0.0.1:8717/audio/daylight.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Filled in arrival order and never cleared within a test, so every assertion sees all
     * broadcasts since setUp.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screens' receiver filter.
        IntentFilter filter = new IntentFilter("com.rennonex.asodfiaweradfzsdfs.broadcast.STATE_CHANGED");
        // An action missing from this filter never reaches received, and last would then return
        // null for it.
        filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.POSITION_CHANGED");
        filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.TRACK_CHANGED");
        filter.addAction("com.rennonex.asodfiaweradfzsdfs.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps every intent whatever its action, so the relative order of different
                // broadcasts is preserved.
                received.add(intent);
            }
        }, filter);

        // Entry 1 is the only REMOTE_FILE, which is why the streaming and failure tests use index
        // 1; entries 0 and 2 are assets under the "audio" folder.
        playlist = new Playlist("Audio283007/playlist", "Test");
        playlist.folder = "audio";
        playlist.entries.add(new AudioItem("Sunrise", "", "sunrise.mp3", AudioItem.TrackType.ASSET));
        playlist.entries.add(new AudioItem("Daylight", "", REMOTE, AudioItem.TrackType.REMOTE_FILE));
        playlist.entries.add(new AudioItem("Nightfall", "", "nightfall.mp3", AudioItem.TrackType.ASSET));
        service = host.bindable(AudioService.class);
        service.setPlaylist(playlist);
        // Start index 0 with autoplay off means a bare START plays nothing until a test changes
        // them.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    @Test
    public void playsTheTrackOfThePlaylist() {
        // Jumps straight to the last track without passing through 0 and 1.
        play(2);

        // Exactly two states, and nothing is broadcast before Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Nightfall", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT"));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The 1000 comes from the MediaInfo provider in setUp.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        play(0);
        // Playback runs 300 ms before the pause; the second 300 ms passes while paused, and
        // play(0) on the same track resumes rather than restarting, so the position ends at 300,
        // not 600 or 0.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        send(service.getPauseAction());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        play(0);

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(300, service.getPosition());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        play(0);
        // From index 0 the next track is entry 1, the REMOTE_FILE, hence isStreaming.
        send(service.getNextAction());

        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Daylight", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isStreaming());

        send(service.getPreviousAction());

        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Sunrise", service.getNowPlayingText());
        // Three changes: the first play(0), next, then previous.
        assertEquals(3, count("TRACK_CHANGED"));
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        // OFF: on to the next track, and a stop after the last one.
        assertTrackEnd(Playlist.RepeatMode.OFF, 0, 1, "Playing");
        // OFF on the last track leaves index -1 and a Stopped state rather than wrapping.
        assertTrackEnd(Playlist.RepeatMode.OFF, 2, -1, "Stopped");
        // ONE_TRACK: the same track again; ALL_TRACKS: the first track after the last one.
        assertTrackEnd(Playlist.RepeatMode.ONE_TRACK, 2, 2, "Playing");
        assertTrackEnd(Playlist.RepeatMode.ALL_TRACKS, 2, 0, "Playing");
    }

    @Test
    public void stopsAndForgetsTheTrack() {
        play(1);
        send(service.getStopAction());

        // Only the last state is checked, because play(1) already broadcast earlier ones.
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.NOW_PLAYING_TEXT"));
        assertNull(service.getCurrentItem());
        // -1 once stopped, against the 1000 reported while a track is loaded.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void seeksAndTellsTheNewPosition() {
        play(0);
        service.seekTo(600);
        // Runs whatever the seek posted to the main looper before the broadcasts are read.
        ShadowLooper.idleMainLooper();

        assertEquals(600, last("POSITION_CHANGED").getIntExtra("com.rennonex.asodfiaweradfzsdfs.extra.SEEK_POSITION", -1));
        assertEquals(600, service.getPosition());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        // Makes setting REMOTE as the data source throw, so only track 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        play(1);

        // No Playing state is broadcast: the failure goes straight from Preparing to Stopped.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("Unable to play Daylight", last("ERROR").getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE"));
    }

    @Test
    public void startPlaysFromTheStartIndexOnlyWithAutoPlay() {
        // Autoplay is still off from setUp, so START leaves the service stopped.
        send("com.rennonex.asodfiaweradfzsdfs.audio.action.START");
        assertTrue(service.isStopped());

        service.startIndex = 1;
        service.setAutoPlay(true);
        // With autoplay on, START plays from startIndex, here 1.
        send("com.rennonex.asodfiaweradfzsdfs.audio.action.START");

        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /**
     * Plays a track, idles exactly its 1000 ms so completion fires, then checks where the playlist
     * went; the mode and track in each message tell which of the four cases failed.
     */
    private void assertTrackEnd(Playlist.RepeatMode mode, int track, int nextTrack, String state) {
        service.setRepeatMode(mode);
        play(track);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        assertEquals(mode + " after track " + track, nextTrack, playlist.getCurrentIndex());
        assertEquals(mode + " after track " + track, state, states().get(states().size() - 1));
        // Stopping leaves the service ready for the next case in the same test.
        send(service.getStopAction());
    }

    private void play(int track) {
        // An explicit intent carrying the service's own play action; TRACK_INDEX picks the
        // playlist entry.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TRACK_INDEX", track)
                .putExtra("com.rennonex.asodfiaweradfzsdfs.extra.PLAYER_TYPE", 0));
        // Every startService in these tests is followed by this call, which they rely on to hand
        // the queued intent to the service before any assertion.
        host.deliverStarted();
    }

    private void send(String action) {
        app.startService(new Intent(action, null, app, AudioService.class));
        host.deliverStarted();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            // Matched by suffix, so the list keeps the order in which states were broadcast.
            if (intent.getAction().endsWith(".STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest matching broadcast, or null if none; callers read extras straight off it,
     * so a missing broadcast surfaces as a NullPointerException.
     */
    private Intent last(String broadcast) {
        Intent last = null;
        for (Intent intent : received) {
            if (intent.getAction().equals("com.rennonex.asodfiaweradfzsdfs.broadcast." + broadcast)) {
                last = intent;
            }
        }
        return last;
    }

    private int count(String broadcast) {
        int count = 0;
        for (Intent intent : received) {
            if (intent.getAction().equals("com.rennonex.asodfiaweradfzsdfs.broadcast." + broadcast)) {
                count++;
            }
        }
        return count;
    }
}
