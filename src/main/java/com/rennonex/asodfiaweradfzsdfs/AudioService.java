package com.rennonex.asodfiaweradfzsdfs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service: plays a {@link Playlist}'s items and tells the screens what happens.
 */
public class AudioService extends Service {

    /** The states of playback, as the STATE_CHANGED broadcast names them. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
