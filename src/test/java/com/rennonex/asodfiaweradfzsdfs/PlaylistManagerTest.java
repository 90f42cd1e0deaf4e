/*
 * Drives Audio283007_PlaylistManager by started intents whose actions are PREFIX + "action." + a
 * name, with parameters as extras under EXTRA. Results are read three ways: the manager's
 * broadcasts, collected and cleared by broadcasts(); the status from getStatus; and the static
 * current playlist, which setUp clears so no test sees another's list. Saved files go to FILE in
 * the app's files directory and are read back with PlaylistLoader. The last two tests call
 * onStartCommand directly so they can control when the worker runs and cancel in the middle of an
 * expansion.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StallingHost;

/**
 * A playlist manager's jobs, run through the service as the host runs it: Audio283007's manager
 * stands for all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts hang off PREFIX while extras use EXTRA; the two differ in their class
     * segment and cannot be swapped.
     */
    private static final String PREFIX = "com.rennonex.asodfiaweradfzsdfs.Audio283007.PlaylistManager.";
    private static final String EXTRA = "com.rennonex.asodfiaweradfzsdfs.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * 3,600,000 ms; the freshness test saves a file 2 * HOUR old.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.serveRemoteHost();
        // The current playlist is set through a static call and outlives a single test, so it is
        // reset here.
        Audio283007_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(), Audio283007_PlaylistManager.class);
    }

    private void run(Intent intent) {
        app.startService(intent);
        host.deliverStarted();
    }

    private Intent expandIntent() {
        // The four array resources are parallel by index; SAVE_AFTER_EXPANDING makes a
        // PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_sample_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_sample_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_sample_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_sample_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The manager's broadcasts so far, as "PLAYLIST_LOADED", or "ERROR STALE" with the status. */
    private List<String> broadcasts() {
        List<String> outcomes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PREFIX + "broadcast.")) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // E.g. action PREFIX + "broadcast.ERROR" with status "CANCELLED_EXPANDING" becomes
                // "ERROR CANCELLED_EXPANDING".
                outcomes.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status == null ? "" : " " + status));
            }
        }
        // Clearing means each call returns only the broadcasts sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return outcomes;
    }

    private Playlist sample(long lastModified) {
        Playlist playlist = new Playlist.PlaylistExpander("Sample/playlist", "Sample")
                .fromResources(app, R.array.playlist_sample_track_files, R.array.playlist_sample_track_titles,
                        R.array.playlist_sample_track_descriptions, R.array.playlist_sample_track_types)
                .build();
        // Set after build; this value is what the saved file records as its timestamp.
        playlist.lastModified = lastModified;
        return playlist;
    }

    private void saveSample(long lastModified) throws IOException {
        new Playlist.PlaylistLoader(sample(lastModified)).save(app, FILE);
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws IOException {
        // The seed has no items and only a category; expanding fills it from the arrays in
        // expandIntent and keeps the category.
        Playlist seed = new Playlist.PlaylistExpander("Sample/playlist", "Sample").build();
        seed.category = "Tests";
        Audio283007_PlaylistManager.setCurrentPlaylist(seed);

        run(expandIntent());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio283007_PlaylistManager.getStatus(app));
        Playlist expanded = Audio283007_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Tests", expanded.category);
        // Entry 3 of the files array names a feed; its item comes back as a REMOTE_FILE carrying
        // the episode's fields.
        AudioItem episode = expanded.getItem(3);
        assertEquals("Daylight", episode.title);
        assertEquals("http://127.0.0.1:8717/audio/daylight.mp3", episode.uri);
        assertEquals("Sample Podcast", episode.album);
        assertEquals("Day Host", episode.artist);
        assertEquals("2014", episode.year);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, episode.type);
        assertEquals("Sample Studio", expanded.getItem(4).artist);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // Reading FILE back proves the expansion was saved in the same item order.
        assertTrue(loader.getPlaylist(app).hasSameOrder(expanded));
    }

    @Test
    public void savesTheCurrentPlaylist() throws IOException {
        Playlist playlist = sample(System.currentTimeMillis());
        Audio283007_PlaylistManager.setCurrentPlaylist(playlist);

        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio283007_PlaylistManager.getStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertTrue(loader.getPlaylist(app).hasSameOrder(playlist));
        // The loader's timestamp is the lastModified the playlist had when saved.
        assertEquals(playlist.lastModified, loader.timestamp);
    }

    @Test
    public void loadsASavedPlaylist() throws IOException {
        saveSample(System.currentTimeMillis());

        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, Audio283007_PlaylistManager.getStatus(app));
        // sample(0) differs only in lastModified, which hasSameOrder does not compare.
        assertTrue(Audio283007_PlaylistManager.getCurrentPlaylist().hasSameOrder(sample(0)));
    }

    @Test
    public void tellsFreshStaleAndMissingFilesApart() throws IOException {
        saveSample(System.currentTimeMillis() - 2 * HOUR);

        // The file is two hours old: a one-hour limit gives STALE and nothing loaded, three hours
        // loads it, and 0L also loads it.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR));
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * HOUR));
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        // A missing file reports NOT_FOUND, and getStatus then reflects this last job.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND"),
                broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio283007_PlaylistManager.getStatus(app));
    }

    @Test
    public void anExpansionAskedForAfterACancelIsReportedCancelledOnce() {
        Audio283007_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Sample/playlist", "Sample").build());
        // host.service yields the instance without delivering anything, so the start ids and order
        // below are chosen by the test.
        Audio283007_PlaylistManager manager = host.service(Audio283007_PlaylistManager.class);

        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onStartCommand(expandIntent(), 0, 2);
        // Runs both queued jobs on the worker; the earlier CANCEL makes the expansion report one
        // CANCELLED_EXPANDING error and nothing else.
        shadowOf(AppHost.workerLooper(manager)).idle();
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio283007_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Serves the feed bytes but holds each request until release, keeping the expansion stuck
        // mid-fetch.
        StallingHost feed = new StallingHost("feed.xml", Files.readAllBytes(new File("stubs/remote/podcast/feed.xml").toPath()));
        Playlist seed = new Playlist.PlaylistExpander("Sample/playlist", "Sample").build();
        Audio283007_PlaylistManager.setCurrentPlaylist(seed);
        Audio283007_PlaylistManager manager = host.service(Audio283007_PlaylistManager.class);
        // The sample's podcast entry is fetched from the stalling host instead.
        Resources res = manager.getResources();
        // Every array passes through unchanged except the files array, whose entry 3 now points at
        // the stalling feed.
        Resources stalled = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = res.getStringArray(id);
                if (id == R.array.playlist_sample_track_files) {
                    array[3] = feed.url();
                }
                return array;
            }
        };
        // Replacing the manager's base context makes its getResources return the patched
        // resources; this must happen before the expansion starts.
        ReflectionHelpers.setField(manager, "mBase", new ContextWrapper(manager.getBaseContext()) {
            @Override
            public Resources getResources() {
                return stalled;
            }
        });

        manager.onStartCommand(expandIntent(), 0, 1);
        // Waits until the expansion has asked for the feed, so the cancel arrives during the
        // fetch; release only comes after the cancel is delivered.
        feed.awaitRequest();
        host.deliver(intent("CANCEL"));
        feed.release();
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio283007_PlaylistManager.getStatus(app));
        // A cancelled expansion leaves the current playlist untouched and writes no file.
        assertSame(seed, Audio283007_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }
}
