/*
 * Checks that HomeActivity lists one row per entry of R.array.home_screens, titled from that
 * entry's string resource, and that tapping each row starts the activity of the same name.
 */
package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsEachScreenByTitleAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] screens = home.getResources().getStringArray(R.array.home_screens);
        ListView list = home.getListView();
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each array entry serves twice: as the prefix of a "<entry>_activity_title" string
            // giving the row text, and as the simple class name of the screen in this package.
            int title = home.getResources().getIdentifier(screens[i] + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity consumes the intent, so each loop pass sees only the activity
            // its own tap started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("com.rennonex.asodfiaweradfzsdfs." + screens[i], started.getComponent().getClassName());
        }
    }
}
