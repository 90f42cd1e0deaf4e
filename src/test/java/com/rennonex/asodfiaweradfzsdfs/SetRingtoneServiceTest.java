/*
 * Starts SetRingtoneService with an intent that carries the track, the folder audio and the sound
 * type, and delivers it through AppHost. The tests then check the system setting, the stored copy
 * and the last broadcast. setSound returns the setting as a Uri, read fetches the copy's bytes
 * through the content resolver, and lastBroadcast reports the action of the last broadcast sent.
 * Each test compares these against files in the source tree.
 */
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

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Uri setSound(AudioItem item, int type, String setting) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The extras use the service's full key strings; with the folder audio, the track uri
        // daylight.mp3 is expected to match the bytes of src/main/assets/audio/daylight.mp3.
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE", type);
        new AppHost().deliver(intent);
        String sound = Settings.System.getString(app.getContentResolver(), setting);
        // An unset setting gives null, which the error test expects when nothing was set.
        return sound != null ? Uri.parse(sound) : null;
    }

    private byte[] read(Uri sound) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            return in.readAllBytes();
        }
    }

    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Fails with an index error if nothing was broadcast.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void copiesAnAssetRegistersItAndMakesItTheDefaultSound() throws Exception {
        Uri sound = setSound(new AudioItem("Daylight", "", "daylight.mp3", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION, Settings.System.NOTIFICATION_SOUND);

        // The copy must match the shipped asset byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio/daylight.mp3")), read(sound));
        // The copy's MediaStore row must carry the file name, lie under the notifications folder
        // and be flagged as a notification sound.
        try (Cursor entry = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("daylight.mp3", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
        assertEquals("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void copiesARemoteFile() throws Exception {
        // The remote stubs are served before the service is started so the remote file can be
        // fetched.
        AppHost.serveRemoteHost();
        Uri sound = setSound(new AudioItem("Track", "", "http://127.0.0.1:8717/cache/track.mp3", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_ALARM, Settings.System.ALARM_ALERT);

        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/remote/cache/track.mp3")), read(sound));
    }

    @Test
    public void aTrackThatCannotBeReadSetsNothingAndReportsAnError() {
        // none.mp3 is not among the assets, so nothing can be copied: the setting must stay unset
        // and ERROR must be the last broadcast.
        Uri sound = setSound(new AudioItem("None", "", "none.mp3", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE, Settings.System.RINGTONE);

        assertNull(sound);
        assertEquals("com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR", lastBroadcast());
    }
}
