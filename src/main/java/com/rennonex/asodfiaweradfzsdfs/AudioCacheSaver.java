package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the audio cache's index that it is given to the app's private file of the given name, in
 * the background, and broadcasts SAVED, CANCELLED if the service was stopped before it wrote, or
 * ERROR if the file could not be written.
 */
public class AudioCacheSaver extends IntentService {

	/** Set when the service is stopped, which cancels the save that has not written yet. */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME");

		Intent bIntent = new Intent();
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FILENAME", fileName);

		try {
			if (cancelled) {
				bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.CANCELLED");
			} else {
				save((AudioCacheMap) intent.getParcelableExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUDIO_CACHE"), fileName);
				bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.SAVED");
			}
		} catch (IOException | RuntimeException e) {
			// No index, or the file could not be written
			bIntent.setAction("com.rennonex.asodfiaweradfzsdfs.AudioCacheSaver.broadcast.ERROR");
		}

		sendBroadcast(bIntent);
	}

	private void save(AudioCacheMap cacheMap, String fileName) throws IOException {
		final Parcel parcel = Parcel.obtain();

		try {
			cacheMap.writeToParcel(parcel, 0);

			final FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);

			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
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
