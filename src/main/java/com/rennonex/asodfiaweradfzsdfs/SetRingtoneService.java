/*
 * onHandleIntent reads the track, its asset folder and the sound type from the intent, and opens
 * the source with open. It passes the stream to save, which picks the shared folder from the type
 * and then writes and registers the copy: through the media store from Android 10 on, or as a file
 * registered by its path before that. The copy is made the default only after the media store has
 * returned a URI, so a failed copy leaves the default unchanged. Any IOException or
 * SecurityException ends in one ACTION_ERROR broadcast. Neither broadcast carries extras.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: copies the track (an
 * asset in the playlist's folder, or a remote file) into the shared storage folder for that kind of
 * sound, registers the copy with the media store as a sound of that kind, and makes it the default
 * sound of that type. Broadcasts {@link #ACTION_RINGTONE_SET} when done, {@link #ACTION_ERROR} when
 * it could not.
 */
public class SetRingtoneService extends IntentService {

    /** The track, an {@link AudioItem}. */
    private static final String EXTRA_AUDIO_ITEM = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder: an asset track is opened as folder + "/" + uri. */
    private static final String EXTRA_AUDIO_FOLDER = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.AUDIO_FOLDER";
    /** The kind of sound, a {@link RingtoneManager} type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_RINGTONE_SET = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.rennonex.asodfiaweradfzsdfs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = open(item, folder)) {
            Uri sound = save(in, item, type);
            // setActualDefaultRingtoneUri can throw SecurityException when the app may not write
            // system settings. The copy then stays registered in the media store, and the error
            // broadcast is sent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            sendBroadcast(new Intent(ACTION_ERROR));
        }
    }

    /**
     * Saves the track under its file name in the shared folder of its kind of sound (Ringtones,
     * Notifications or Alarms), registered with the media store as a sound of that kind.
     *
     * @return the sound's media store URI
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm, unknown values included, goes to the
        // Ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // Takes the last path segment: "sounds/bell.mp3" gives "bell.mp3". With no '/',
        // lastIndexOf returns -1, so the whole URI is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // MimeTypeMap answers null for an unknown or missing extension, and then no MIME type
        // column is stored.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For the three known types exactly one flag is true. For any other type all three are
        // false, although the file goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is reached through the media store: the entry is made, then filled.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri sound = insert(values);
            // openOutputStream can return null; copy turns that into an IOException.
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                copy(in, out);
            }
            return sound;
        }
        // Before Android 10 the file is written into the shared folder, then registered by its path.
        File target = Environment.getExternalStoragePublicDirectory(directory);
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot make " + target);
        }
        // A file of the same name already in the folder is overwritten by FileOutputStream.
        File file = new File(target, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(values);
    }

    /**
     * Turns a null insert result into an IOException, so an entry the media store refuses takes
     * the same error path as a failed copy.
     */
    private Uri insert(ContentValues values) throws IOException {
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null) {
            throw new IOException("The media store did not take " + values);
        }
        return sound;
    }

    /**
     * Closes neither stream; the callers' try-with-resources own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("Cannot write the sound");
        }
        byte[] buffer = new byte[8192];
        int count;
        // read returns the count of bytes it filled, possibly fewer than 8192, and -1 at the end.
        // Only that count is written, so the last partial buffer adds no extra bytes.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /** Opens the track: an asset of the folder, or the remote file at its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String name = item.uri;
            // A null or empty folder means the asset sits at the root. Folder "pl" with uri
            // "a.mp3" opens "pl/a.mp3"; an empty folder opens "a.mp3".
            if (folder != null && folder.length() > 0) {
                name = folder + "/" + name;
            }
            return getAssets().open(name);
        }
        // A malformed URI makes new URL throw MalformedURLException, which is an IOException, so
        // it reaches the error broadcast.
        return new URL(item.uri).openStream();
    }
}
