package com.rennonex.asodfiaweradfzsdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void setSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Bell", "A bell", uri, AudioItem.TrackType.REMOTE_FILE));
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", "playlist");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
        new AppHost().deliver(intent);
    }

    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void copiesTheTrackRegistersItAndMakesItTheDefaultSound() throws Exception {
        File track = File.createTempFile("bell", ".mp3");
        track.deleteOnExit();
        byte[] sound = {1, 2, 3, 4};
        Files.write(track.toPath(), sound);

        setSound(track.getAbsolutePath(), RingtoneManager.TYPE_NOTIFICATION);

        Uri defaultSound = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (InputStream copy = app.getContentResolver().openInputStream(defaultSound)) {
            assertArrayEquals(sound, copy.readAllBytes());
        }
        try (Cursor entry = app.getContentResolver().query(defaultSound, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(track.getName(), entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
        assertEquals("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void aTrackThatCannotBeReadSetsNothingAndReportsAnError() {
        setSound("/no/such/bell.mp3", RingtoneManager.TYPE_RINGTONE);

        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR", lastBroadcast());
    }
}
