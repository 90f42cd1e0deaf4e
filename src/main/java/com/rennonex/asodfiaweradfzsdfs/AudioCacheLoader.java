package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads an audio cache's index from the app's private file of the given name, in the background,
 * and broadcasts it: LOADED with the index, CANCELLED if the service was stopped meanwhile, or
 * ERROR if the file could not be read. A file that does not exist yet holds an empty index.
 */
public class AudioCacheLoader extends IntentService {

	/** Set when the service is stopped, which cancels the load that is running. */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

		Intent bIntent = new Intent();
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME", fileName);

		try {
			AudioCacheMap cacheMap = load(fileName);

			if (cancelled) {
				bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.CANCELLED");
			} else {
				bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.LOADED");
				bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUDIO_CACHE", cacheMap);
			}
		} catch (IOException | RuntimeException e) {
			// Unreadable, or not an index
			bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheLoader.broadcast.ERROR");
		}

		sendBroadcast(bIntent);
	}

	private AudioCacheMap load(String fileName) throws IOException {
		final File file = getFileStreamPath(fileName);

		if (!file.exists()) {
			return new AudioCacheMap();
		}

		final byte[] data = new byte[(int) file.length()];
		final DataInputStream in = new DataInputStream(new FileInputStream(file));

		try {
			in.readFully(data);
		} finally {
			in.close();
		}

		final Parcel parcel = Parcel.obtain();

		try {
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);

			return AudioCacheMap.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
