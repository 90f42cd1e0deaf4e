package com.rennonex.asodfiaweradfzsdfs;

import android.graphics.Bitmap;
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
 * titles it lists and writes a screenshot to -Dshot (default target/home.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ListView list = home.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i));
        }
        screenshot(home.getWindow().getDecorView(), System.getProperty("shot", "target/home.png"));
    }

    static void screenshot(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
