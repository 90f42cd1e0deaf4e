/*
 * Drives the app inside Robolectric with native graphics, so real pixels are drawn. run either
 * builds the home activity itself or hands off to runScreen. Both paths end in screenshot, which
 * renders a window's decor view into a PNG. Which path runs depends only on whether the screen
 * property is set.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the app under Robolectric on its home screen, prints the
 * titles it lists and writes a screenshot to -Dshot (default target/home.png). With -Dscreen=name
 * (e.g. Audio283007) it opens that screen from the home screen, with the host's part done (the
 * playback service bound, the remote hosts served, the playlist expanded), prints its title and
 * its track rows and writes the screenshot (default target/name.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // An absent and an empty screen property both mean the home screen; any other value is
        // taken as a screen name, and the return skips the home path.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            runScreen(screen);
            return;
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // Idling the main looper lets posted work finish before the list is read, so the adapter
        // count matches what the screen shows.
        ShadowLooper.idleMainLooper();
        ListView list = home.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i));
        }
        screenshot(home.getWindow().getDecorView(), System.getProperty("shot", "target/home.png"));
    }

    private static void runScreen(String screen) throws Exception {
        // Serving the remote host and making the service bindable come before host.open, so both
        // are in place when the screen starts.
        AppHost.serveRemoteHost();
        AppHost host = new AppHost();
        host.bindable(AudioService.class);
        Activity activity = host.open(screen).get();
        ShadowLooper.idleMainLooper();
        System.out.println(activity.getTitle());
        // Expects the screen's tracks in a RecyclerView with id recycler, backed by a
        // PlaylistAdapter whose items are AudioItems; any other layout fails here with a cast or
        // null error.
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            AudioItem item = (AudioItem) rows.getItem(i);
            System.out.println("  " + item.title + " - " + item.description);
        }
        screenshot(activity.getWindow().getDecorView(), System.getProperty("shot", "target/" + screen + ".png"));
    }

    static void screenshot(View view, String path) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out gets a 1
        // by 1 bitmap instead of throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
