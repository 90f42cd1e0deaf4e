/*
 * Runs download requests one at a time on an IntentService worker, writing each URI's body to its
 * target path and reporting each stage as a broadcast that echoes the request's URI, path and
 * autoplay flag. A CANCEL request is marked in the shared set as soon as it arrives, so the
 * copying loop of a running or queued download of that URI stops at its next buffer. Failures and
 * cancels delete the target file before the final broadcast.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a URI to a path, one request after another in the background, sending the accept
 * header it is given and refusing a response of one of the unacceptable MIME types it is given.
 * It broadcasts DOWNLOADING when it starts on a file, then DOWNLOADED, CANCELLED (on its CANCEL
 * action for that URI) or ERROR with a message; a file that is not downloaded whole is removed.
 */
public class FileDownloader extends IntentService {

	/** The URIs whose downloads have been cancelled, running or still queued. */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancellation must reach the download that runs on the worker thread, so it is noted
		// here; the worker forgets it when it gets to the CANCEL intent itself, after the
		// downloads that were queued before it
		if (intent != null && "com.rennonex.asodfiaweradfzsdfs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUris.add(intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI"));
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fromUri = intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI");

		// Clearing the mark when the CANCEL request's own turn comes keeps it from stopping a
		// later request for the same URI, which would otherwise be cancelled at its first buffer.
		if ("com.rennonex.asodfiaweradfzsdfs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUris.remove(fromUri);
			return;
		}

		final File file = new File(intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH"));

		// DOWNLOADING goes out before any network work, so listeners hear of the start even when
		// the connection then fails.
		broadcast("DOWNLOADING", intent, null);

		try {
			if (download(fromUri, file, intent.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.ACCEPT_HEADER"),
					intent.getStringArrayListExtra("com.rennonex.asodfiaweradfzsdfs.extra.UNACCEPTABLE_MIME_TYPES"))) {
				broadcast("DOWNLOADED", intent, null);
			} else {
				// The partial file is removed so that no truncated copy is left at the target
				// path.
				file.delete();
				broadcast("CANCELLED", intent, null);
			}
		} catch (IOException e) {
			file.delete();
			broadcast("ERROR", intent, e.getMessage());
		}
	}

	/**
	 * Downloads the URI into the file; false if it was cancelled meanwhile.
	 */
	private boolean download(String fromUri, File file, String accept, List<String> unacceptableMimeTypes) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

		try {
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			// getResponseCode sends the request, so the Accept header has to be set before it.
			// Only 200 succeeds: a 404 with the message Not Found gives "Unable to download <uri>:
			// 404 Not Found", which listeners get as the ERROR message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Unable to download " + fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}

			final String type = connection.getContentType();

			// Only the media type before any parameters is compared, trimmed and lower-cased:
			// "Text/HTML; charset=UTF-8" becomes "text/html", so the list must hold lower-case
			// types to match.
			if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unable to download " + fromUri + ": it is " + type);
			}

			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);

			try {
				final byte[] buffer = new byte[8192];

				for (int count; (count = in.read(buffer)) >= 0; ) {
					// Checked after each read, so a cancel takes effect within one 8192-byte
					// buffer, though a read that blocks waits for data first.
					if (cancelledUris.contains(fromUri)) {
						return false;
					}

					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}

			return true;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Broadcasts the outcome for the request: its URI, path and autoplay flag, and the message of
	 * an error.
	 */
	private void broadcast(String outcome, Intent request, String message) {
		// The action is the prefix plus the outcome, e.g. ending in broadcast.DOWNLOADED, so a
		// receiver filters on one action per outcome.
		Intent bIntent = new Intent("com.rennonex.asodfiaweradfzsdfs.FileDownloader.broadcast." + outcome);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI", request.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.FROM_URI"));
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH", request.getStringExtra("com.rennonex.asodfiaweradfzsdfs.extra.TO_PATH"));
		bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", request.getBooleanExtra("com.rennonex.asodfiaweradfzsdfs.extra.AUTOPLAY", false));

		if (message != null) {
			bIntent.putExtra("com.rennonex.asodfiaweradfzsdfs.extra.ERROR_MESSAGE", message);
		}

		sendBroadcast(bIntent);
	}
}
