package com.rennonex.asodfiaweradfzsdfs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, and tells its callback on the main thread whether it did.
 */
public class AudioFileDeleter extends AsyncTask<String, Void, Boolean> {

	/**
	 * Told whether the file was deleted.
	 */
	public interface DeleteCallback {

		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public AudioFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
