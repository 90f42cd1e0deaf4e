/*
 * Sets up the Audio283040 playlist screen by passing its name, playlist path, manager class and
 * resource ids to AudioPlaylistScreen. It binds the base class's hooks to static calls on
 * Audio283040_PlaylistManager, which holds the current playlist and reports status, loading,
 * saving and expanding for this screen. The factory methods give the base class a new listener or
 * runnable bound to this screen and, where one is given, to a single item.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * The audio screen Audio283040: its own playlist, title and row layout, driven by its manager
 * {@link Audio283040_PlaylistManager}; the jobs are {@link AudioPlaylistScreen}'s.
 */
public class Audio283040 extends AudioPlaylistScreen {

    public Audio283040() {
        super("Audio283040", "Audio283040/playlist_768836_703316_283040", Audio283040_PlaylistManager.class,
                R.string.Audio283040_activity_title, R.array.Audio283040_track_files, R.array.Audio283040_track_titles,
                R.array.Audio283040_track_descriptions, R.array.Audio283040_track_types, R.layout.audio_list_row_audio283040);
    }

    @Override
    Playlist getManagedPlaylist() {
        return Audio283040_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagedPlaylist(Playlist playlist) {
        Audio283040_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio283040_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerLoading() {
        return Audio283040_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio283040_PlaylistManager.isSaving(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio283040_PlaylistManager.isExpanding(this);
    }

    @Override
    MetadataFetchTask.Listener newStreamMetadataListener(AudioItem item) {
        return new Audio283040MetadataListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audio283040TrackInfoListener(this, item);
    }

    @Override
    Runnable newAssetFailureCallback(AudioItem item) {
        // The returned runnable opens the track info dialog from the item alone, with artist,
        // album, year and shoutcast blank.
        return new Audio283040BasicTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newNoItemCallback() {
        // The returned runnable closes the waiting dialog and shows a toast, so it needs no item.
        return new Audio283040TrackInfoErrorRunnable(this);
    }
}
