/*
 * Shows a two-track playlist, with index 1 current, through PlaylistAdapter in a RecyclerView
 * inside a visible plain Activity. The adapter's click callback records positions in tapped and
 * its context-menu callback records them in menus. The tests then compare row text, the activated
 * mark and those lists after simulated clicks.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<Integer> tapped = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();

    private RecyclerView showList() {
        // visible() attaches the window so the RecyclerView can lay out and create its rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // The arrays are parallel by index: files, titles, descriptions, types.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .expand(new String[]{"a.mp3", "b.mp3"}, new String[]{"First", "Second"},
                        new String[]{"One", "Two"}, new String[]{"asset", "asset"})
                .build();
        playlist.setCurrentIndex(1);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Rows use simple_list_item_2, so text1 shows the title and text2 the description.
        list.setAdapter(new PlaylistAdapter(activity, position -> tapped.add(position), (ContextMenu menu, int position) -> {
            menus.add(position);
            menu.add("Track info");
        }, playlist, android.R.layout.simple_list_item_2));
        activity.setContentView(list);
        // Runs the layout pass; without it getChildCount would be 0.
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void rowsShowTitleAndDescriptionAndMarkTheCurrentTrack() {
        RecyclerView list = showList();
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("First", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("One", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        assertFalse(first.isActivated());
        // Only the row at the playlist's current index is activated.
        assertTrue(list.getChildAt(1).isActivated());
    }

    @Test
    public void tapSelectsTheTrackAndLongPressOpensItsContextMenu() {
        RecyclerView list = showList();
        list.getChildAt(0).performClick();
        assertEquals(List.of(0), tapped);
        // performLongClick returns true only if the long press was handled, here by opening the
        // context menu whose callback gets position 1.
        assertTrue(list.getChildAt(1).performLongClick());
        assertEquals(List.of(1), menus);
    }
}
