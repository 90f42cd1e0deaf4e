/*
 * Opens the Audio283007 screen through AppHost with AudioService bound and every source lasting 90
 * seconds. It then renders each control and the share action into a bitmap and checks that a word
 * is visible by counting opaque/transparent edges along pixel rows. Playing and a tap on repeat
 * swap in the pause button and another repeat icon, which are checked the same way. NATIVE
 * graphics mode is what makes view.draw produce real pixels to count.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * The music controls and the share action show their word once the screen has tinted them (the
 * word is cut out of the icon's shape, so that it stays when the whole image takes one colour).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicControlsTest {

    @Test
    public void eachControlAndTheShareActionShowTheirWord() {
        AppHost.serveRemoteHost();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        // Asset files opened by descriptor become data sources keyed "asset@" plus their offset,
        // so the shadow player can tell assets apart.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        AppHost host = new AppHost();
        host.bindable(AudioService.class);
        Activity activity = host.open("Audio283007").get();
        // Lets the screen finish its posted setup, including the tinting, before anything is
        // drawn.
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat}) {
            assertShowsAWord(activity.findViewById(id));
        }
        ArrayList<View> share = new ArrayList<>();
        // The share action is found by its content description and must match exactly one view.
        activity.getWindow().getDecorView().findViewsWithText(share, activity.getString(R.string.menu_share), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, share.size());
        assertShowsAWord(share.get(0));

        // Playing shows the pause button; a tap on repeat shows the repeat-one-track icon.
        activity.findViewById(R.id.play).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        // The clicks send started intents; delivering them lets the service react so the pause
        // button and new repeat icon appear.
        host.deliverStarted();
        assertShowsAWord(activity.findViewById(R.id.pause));
        assertShowsAWord(activity.findViewById(R.id.indicator_repeat));
    }

    /**
     * A plain shape crosses a row of pixels at most twice (a ring four times); a word's letters
     * cross it many times more.
     */
    private static void assertShowsAWord(View view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        // The bitmap takes the view's laid-out size; createBitmap throws if the view has zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int most = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int crossings = 0;
            for (int x = 1; x < bitmap.getWidth(); x++) {
                // A crossing is a change between opaque (alpha above 127) and transparent between
                // neighbouring pixels; a row through a solid disc gives 2, through a ring 4.
                if ((Color.alpha(bitmap.getPixel(x, y)) > 127) != (Color.alpha(bitmap.getPixel(x - 1, y)) > 127)) {
                    crossings++;
                }
            }
            most = Math.max(most, crossings);
        }
        // At least 8 crossings in some row, e.g. a row cutting four separate letter strokes twice
        // each; no plain shape or ring gets there.
        assertTrue(view + " shows no word", most >= 8);
    }
}
