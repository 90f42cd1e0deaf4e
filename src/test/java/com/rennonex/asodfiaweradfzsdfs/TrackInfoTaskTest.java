/*
 * Runs the asset and remote track-info tasks under Robolectric and checks the TrackInfo each hands
 * its listener. Robolectric's retriever reads no media, so each test first registers tags, or an
 * exception, for the exact source the task will set. Every task reports into the shared delivered
 * list through delivered::add. The run helper waits for the background work, then drains the main
 * looper, where the listener is called, so the asserts see its report.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The tag lookups of the track-info dialog, run as a screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list; it
     * keeps every value a listener is handed, null included.
     */
    private final List<TrackInfo> delivered = new ArrayList<>();

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("audio/sunrise.mp3");
        // Robolectric's retriever reads no file: it is given the file's tags for this source.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sample Players");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Sketches");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");

        // The asset descriptor is the task's only parameter, and the task must set the same file,
        // offset and length as the source registered above.
        run(new AssetTrackInfoTask(delivered::add), descriptor);

        assertEquals(1, delivered.size());
        assertEquals("The Sample Players", delivered.get(0).artist);
        assertEquals("Morning Sketches", delivered.get(0).album);
        assertEquals("2017", delivered.get(0).year);
    }

    @Test
    public void readsTheTagsOfARemoteFileOrNoneWhenItCannotBeRead() throws Exception {
        // Serves the local address that both URLs name before the tasks look them up.
        AppHost.serveRemoteHost();
        String url = "http://127.0.0.1:8717/audio/nightfall.mp3";
        // Here tags are keyed by the URL string itself, not by a descriptor as in the asset test.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Sample Players");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Late Hours");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String missing = "http://127.0.0.1:8717/audio/missing.mp3";
        // The shadow throws this when the task sets the missing URL as its source; the task is
        // expected to turn that failure into a null report, not to throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException("no such file"));

        run(new RemoteInfoTask(delivered::add), url);
        // run waits for each task before the next starts, so index 0 is always the found file and
        // index 1 the missing one.
        run(new RemoteInfoTask(delivered::add), missing);

        assertEquals(2, delivered.size());
        assertEquals("The Sample Players", delivered.get(0).artist);
        assertEquals("Late Hours", delivered.get(0).album);
        assertEquals("2020", delivered.get(0).year);
        assertEquals(null, delivered.get(1));
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("audio/daylight.mp3");
        AssetTrackInfoTask task = new AssetTrackInfoTask(delivered::add);
        task.execute(descriptor);
        task.get();
        // The lookup has finished but not yet reported when the screen cancels it.
        task.cancel(true);
        // Running what the finished task posted to the main thread; since it was cancelled first,
        // its listener must not be called and the list stays empty.
        ShadowLooper.idleMainLooper();

        assertTrue(delivered.isEmpty());
    }

    /** Runs the task as the screens do, and waits until its listener has been called. */
    @SafeVarargs
    static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        // get rethrows a failure in the background work as an ExecutionException, so a task that
        // throws fails the test here.
        task.get();
        // Without this the listener would not have run yet and the asserts would see an empty
        // list.
        ShadowLooper.idleMainLooper();
    }
}
