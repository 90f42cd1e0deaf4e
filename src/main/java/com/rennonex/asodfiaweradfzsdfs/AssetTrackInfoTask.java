/*
 * Background tag reader for asset tracks: doInBackground points a MediaMetadataRetriever at the
 * asset's byte range and builds a TrackInfo, or null on a runtime failure. onPostExecute then
 * passes that result to the listener captured at construction.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor it is executed with (execute(descriptor)),
 * closes the descriptor, and hands the tags, or null when the file cannot be read, to its listener.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. The task must be executed with at least one, or this
        // index throws.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the read to the asset's own slice of the
            // underlying file, which an AssetFileDescriptor describes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The retriever cannot read the file: there is no track info.
            return null;
        } finally {
            // Both releases sit in finally, so they run on success and failure alike. Each has its
            // own try, so a failed release of the retriever still lets the descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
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
