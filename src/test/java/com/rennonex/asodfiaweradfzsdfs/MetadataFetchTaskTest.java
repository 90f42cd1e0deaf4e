/*
 * Runs MetadataFetchTask through TrackInfoTaskTest.run against the local server that
 * AppHost.serveRemoteHost sets up, and records what its Listener gets. Results go into delivered
 * and failures into errors, each failure as "code url". A status page yields filled-in
 * StreamMetadata. Other pages yield an error code together with StreamMetadata.empty(), and an
 * address nothing answers yields a different code and a null result.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A live stream's server metadata, fetched from the stand-in stream server as a screen fetches it. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

    private final List<String> errors = new ArrayList<>();
    private final List<StreamMetadata> delivered = new ArrayList<>();

    /**
     * Formats each error as "code url" so one string comparison checks both values.
     */
    private final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
        @Override
        public void onMetadata(StreamMetadata metadata) {
            delivered.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            errors.add(code + " " + url);
        }
    };

    @Test
    public void readsTheStatusPageOfTheStreamServer() throws Exception {
        AppHost.serveRemoteHost();

        // The ";stream.mp3" address is the one answered with the status page whose numbers are
        // asserted below.
        TrackInfoTaskTest.run(new MetadataFetchTask(listener), "http://127.0.0.1:8717/;stream.mp3");

        assertEquals(0, errors.size());
        StreamMetadata metadata = delivered.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("The Sample Players - Sun & Moon, Live", metadata.getSongTitle());
    }

    @Test
    public void reportsAPageThatIsNotTheStatusPageWithTheStreamUrl() throws Exception {
        AppHost.serveRemoteHost();

        // A page with a body of its own, and a page with no body at all.
        TrackInfoTaskTest.run(new MetadataFetchTask(listener), "http://127.0.0.1:8717/station/live");
        TrackInfoTaskTest.run(new MetadataFetchTask(listener), "http://127.0.0.1:8717/relay/live");

        // A page with a body reports -3 and a page with none reports -1, in the order the tasks
        // were run.
        assertEquals("-3 http://127.0.0.1:8717/station/live", errors.get(0));
        assertEquals("-1 http://127.0.0.1:8717/relay/live", errors.get(1));
        // assertSame shows both failures deliver the one shared empty() instance, not a fresh
        // object.
        assertSame(StreamMetadata.empty(), delivered.get(0));
        assertSame(StreamMetadata.empty(), delivered.get(1));
    }

    @Test
    public void reportsAnUnreachableServerApart() throws Exception {
        // Only one error, -2, is recorded for this address.
        TrackInfoTaskTest.run(new MetadataFetchTask(listener), "http://127.0.0.1:1/;stream.mp3");

        assertEquals("[-2 http://127.0.0.1:1/;stream.mp3]", errors.toString());
        // An unreachable server delivers null, unlike the empty() instance other failures deliver.
        assertEquals(null, delivered.get(0));
    }
}
