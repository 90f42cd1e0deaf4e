/*
 * Drives AudioCacheService through started intents with AppHost, so each start, download included,
 * runs to completion before the assertions. Each test checks both the service's state queries and
 * the order of its outcome broadcasts. Tracks come from the local host that serves stubs/remote,
 * so a downloaded file can be compared byte for byte with its source.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.rennonex.asodfiaweradfzsdfs.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StallingHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Served from stubs/remote/cache, so TRACK is the file stubs/remote/cache/track.mp3.
     */
    private static final String REMOTE = "http://127.0.0.1:8717/cache/";
    private static final String TRACK = REMOTE + "track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * The host's single instance, so its state carries across the starts within one test.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() {
        AppHost.serveRemoteHost();
        // Downloads need mounted, writable storage; the read-only test overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AudioFileDeleter's work runs at once; its result reaches the main looper as it would
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = host.service(AudioCacheService.class);
    }

    /** Starts the cache service with the action and delivers it and all that it starts. */
    private void start(String action, String extra, String value) {
        // The action is the prefix plus the given name, such as "START" or "DOWNLOAD"; an extra's
        // key takes the extra prefix.
        Intent intent = new Intent("com.rennonex.asodfiaweradfzsdfs.AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra." + extra, value);
        }
        app.startService(intent);
        host.deliverStarted();
    }

    /** The outcomes that the cache service has broadcast so far. */
    private List<String> broadcasts() {
        List<String> outcomes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Status-change broadcasts are dropped. An action ending in ".broadcast.DOWNLOADED" is
            // kept as "DOWNLOADED".
            if (intent.getAction().startsWith("com.rennonex.asodfiaweradfzsdfs.AudioCache.broadcast.")
                    && !intent.getAction().endsWith("STATUS_CHANGE")) {
                outcomes.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return outcomes;
    }

    @Test
    public void startedServiceDownloadsATrackIntoTheCacheOnce() throws Exception {
        start("START", null, null);
        start("DOWNLOAD", "FROM_URI", TRACK);
        assertEquals(CacheState.DOWNLOADED, cache.getItemStatus(TRACK));
        assertTrue(cache.isCached(TRACK));
        assertArrayEquals(Files.readAllBytes(new File("stubs/remote/cache/track.mp3").toPath()),
                Files.readAllBytes(new File(cache.getItemPath(TRACK)).toPath()));

        // A second download of a cached track is not fetched again: the state becomes READY and
        // ALREADY_IN_CACHE is broadcast.
        start("DOWNLOAD", "FROM_URI", TRACK);
        assertEquals(CacheState.READY, cache.getItemStatus(TRACK));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts());
    }

    @Test
    public void savesItsIndexAndLoadsItBack() {
        start("DOWNLOAD", "FROM_URI", TRACK);
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        // Clears the downloaded mark in memory only, so the loaded index must restore it.
        cache.setItemDownloaded(TRACK, false);

        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheState.DOWNLOADED, cache.getItemStatus(TRACK));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED"), broadcasts());
    }

    @Test
    public void deletesACachedFileOnly() {
        start("DOWNLOAD", "FROM_URI", TRACK);
        String path = cache.getItemPath(TRACK);
        start("DELETE", "FROM_URI", TRACK);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK));
        assertEquals(CacheState.READY, cache.getItemStatus(TRACK));
        // Index 2 follows DOWNLOADING and DOWNLOADED from the first start.
        assertEquals("DELETED", broadcasts().get(2));

        // A second delete of the same track finds nothing and returns false.
        assertFalse(cache.deleteItem(TRACK));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // The host holds the request open until release, so the download stays in progress.
        StallingHost remote = new StallingHost("stalled.mp3", new byte[64]);
        FileDownloader downloader = host.service(FileDownloader.class);
        cache.download(remote.url(), false, false);
        // The intent that download started goes straight to the downloader, not through
        // deliverStarted, so the test decides when the cancel intent follows.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        remote.awaitRequest();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheState.DOWNLOADING, cache.getItemStatus(remote.url()));

        cache.cancelDownload(remote.url());
        // cancelDownload started a second intent for the downloader, and it is delivered while the
        // first request is still held.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        remote.release();
        // Draining the worker looper lets the released download finish its cancelled path before
        // the checks run.
        shadowOf(AppHost.workerLooper(downloader)).idle();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheState.CANCELLED, cache.getItemStatus(remote.url()));
        assertFalse(new File(cache.getItemPath(remote.url())).exists());
    }

    @Test
    public void marksMissingAndUnacceptableFilesAsErrors() {
        // A missing file and an HTML page both end as ERROR, with no cached file left behind.
        for (String uri : new String[] {REMOTE + "missing.mp3", REMOTE + "page.html"}) {
            start("DOWNLOAD", "FROM_URI", uri);
            assertEquals(CacheState.ERROR, cache.getItemStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts());
    }

    @Test
    public void downloadsNothingWithoutWritableStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        start("DOWNLOAD", "FROM_URI", TRACK);
        // Without writable storage no entry is made and nothing is broadcast, not even
        // DOWNLOADING.
        assertFalse(cache.containsItem(TRACK));
        assertEquals(List.of(), broadcasts());
    }
}
