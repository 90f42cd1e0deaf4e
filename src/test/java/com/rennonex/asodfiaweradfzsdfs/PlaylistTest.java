/*
 * Tests Playlist's navigation and identity rules on small asset-only lists built by the playlist
 * helper. It covers advance under each repeat mode and advance reason, previous with wrap-around,
 * shuffle order, and the three kinds of sameness. It also checks expandability of resource arrays,
 * podcast expansion and an AudioItem parcel round trip. playOrder records the current index before
 * each advance, giving the sequence of tracks as they would play.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.rennonex.asodfiaweradfzsdfs.Playlist.AdvanceReason;
import com.rennonex.asodfiaweradfzsdfs.Playlist.RepeatMode;
import com.rennonex.asodfiaweradfzsdfs.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A playlist of that id with asset tracks 0.mp3, 1.mp3, ... */
    private static Playlist playlist(String id, int size) {
        // The same array serves as files, titles and descriptions, so item i has uri "i.mp3".
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, "Tracks").expand(files, files, files, types).build();
    }

    /** The positions that advancing visits from the current track, until it wraps or stops. */
    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> order = new ArrayList<>();
        // size iterations visit every track once; with no repeat the list can include -1 once
        // playback stops.
        for (int i = 0; i < playlist.size(); i++) {
            order.add(playlist.getCurrentIndex());
            playlist.advance(AdvanceReason.AUTOMATIC);
        }
        return order;
    }

    @Test
    public void advancesByRepeatMode() {
        Playlist playlist = playlist("list", 3);
        // Advancing a freshly built playlist lands on the first track.
        playlist.advance(AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.advance(AdvanceReason.AUTOMATIC);
        // OFF: an automatic advance past the last track stops at -1.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(AdvanceReason.MANUAL);
        // A manual advance past the last track wraps to 0 even with OFF.
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.advance(AdvanceReason.AUTOMATIC);
        // ONE_TRACK holds only automatic advances; the manual advance below still moves on.
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.advance(AdvanceReason.AUTOMATIC);
        // ALL_TRACKS wraps an automatic advance from 2 to 0.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousGoesBackAndWrapsToTheLastTrack() {
        Playlist playlist = playlist("list", 3);
        playlist.setCurrentIndex(1);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        // From 0, previous wraps to the last index, 2.
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInARandomOrderFromTheCurrentOne() {
        Playlist playlist = playlist("list", 8);
        playlist.setCurrentIndex(5);
        // Without shuffle, starting at 5 of 8 plays 5, 6, 7 and then stops.
        assertEquals(List.of(5, 6, 7, -1), playOrder(playlist).subList(0, 4));

        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        Set<List<Integer>> orders = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            playlist.setCurrentIndex(5);
            // Shuffling after setting the index keeps that track first, as the next assertion
            // checks.
            playlist.shuffle();
            List<Integer> order = playOrder(playlist);
            assertEquals(5, (int) order.get(0));
            assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7), new HashSet<>(order));
            orders.add(order);
        }
        // Across five shuffles at least two orders must differ.
        assertTrue(orders.size() > 1);
        // Shuffle changes only the play order; getItem still uses the original positions.
        assertEquals("0.mp3", playlist.getItem(0).uri);
    }

    @Test
    public void tellsTheSameListTheSameOrderAndTheSameObjectApart() {
        Playlist playlist = playlist("list", 8);
        Playlist copy = playlist("list", 8);
        // Separately built lists with the same id and items match and share an order, but
        // isEqualTo holds only for the same object.
        assertTrue(playlist.matches(copy));
        assertTrue(playlist.hasSameOrder(copy));
        assertFalse(playlist.isEqualTo(copy));
        assertTrue(playlist.isEqualTo(playlist));

        copy.shuffleMode = ShuffleMode.SHUFFLE;
        // Reshuffles until the order really differs; matches stays true, so it ignores order,
        // while a different id or size breaks it.
        while (playlist.hasSameOrder(copy)) {
            copy.shuffle();
        }
        assertTrue(playlist.matches(copy));

        assertFalse(playlist.matches(playlist("other", 8)));
        assertFalse(playlist.matches(playlist("list", 7)));
    }

    @Test
    public void findsTheExpandableEntriesOfAScreensArrays() {
        // Only the types array in the first position makes the check pass; the titles array there
        // does not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.playlist_sample_track_types, R.array.playlist_sample_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.playlist_sample_track_titles, R.array.playlist_sample_track_files));
    }

    @Test
    public void aPodcastEntryWithoutAnAddressIsNotFetched() {
        AppHost.serveRemoteHost();
        // Two podcast entries: a feed address and a blank " " address; the blank one is not
        // fetched and stays a single item titled Blank at the end, while the feed adds several
        // items.
        Playlist playlist = new Playlist.PlaylistExpander("list", "Tracks").expand(
                new String[]{"http://127.0.0.1:8717/podcast/feed.xml", " "}, new String[]{"Feed", "Blank"},
                new String[]{"", ""}, new String[]{"podcast", "podcast"}).build();
        assertEquals("Blank", playlist.getItem(playlist.size() - 1).title);
        assertTrue(playlist.size() > 2);
    }

    @Test
    public void anAudioItemCrossesAParcel() {
        AudioItem item = new AudioItem("Station", "A live stream", "http://127.0.0.1:8717/station/stream", AudioItem.TrackType.LIVE_STREAM);
        item.artist = "Host";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(read.matches(item));
        // A field set after construction also survives the round trip, as does the live stream
        // type.
        assertEquals("Host", read.artist);
        assertTrue(read.type.isLive());
    }
}
