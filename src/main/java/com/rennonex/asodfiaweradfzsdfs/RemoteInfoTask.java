/*
 * doInBackground reads the tags off the main thread through TrackInfo.read. onPostExecute then
 * passes that result, which may be null, to the listener given at construction.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from the URL it is executed with (execute(url)), and hands
 * them, or null when the file cannot be reached or read, to its listener.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only urls[0] is read. A call with no URL throws ArrayIndexOutOfBoundsException inside
        // the try, so it yields null just like an unreadable file.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network URL needs the form with request headers; none are added.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The file cannot be reached or read: there is no track info.
            return null;
        } finally {
            try {
                // Runs on every path, including after a failed setDataSource. A failure to release
                // is only printed, so the returned result stands.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
