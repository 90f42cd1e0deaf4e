/*
 * Concrete playlist screen that plugs its own playlist resources and manager into
 * AudioPlaylistScreen. Playlist storage and the load, save and expand state go through static
 * methods of Audio283022_PlaylistManager, and the status checks pass this screen. The factory
 * methods give the shared screen per-item callbacks for metadata, tags, a failed asset and a
 * missing item, each bound to this screen.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * The audio screen Audio283022: its own playlist, title and row layout, driven by its manager
 * {@link Audio283022_PlaylistManager}; the jobs are {@link AudioPlaylistScreen}'s.
 */
public class Audio283022 extends AudioPlaylistScreen {

    public Audio283022() {
        // Passes the screen name, a playlist path, the manager class, the title string, the four
        // track arrays and the row layout up to AudioPlaylistScreen.
        super("Audio283022", "Audio283022/playlist_768836_703316_283022", Audio283022_PlaylistManager.class,
                R.string.Audio283022_activity_title, R.array.Audio283022_track_files, R.array.Audio283022_track_titles,
                R.array.Audio283022_track_descriptions, R.array.Audio283022_track_types, R.layout.audio_list_row_audio283022);
    }

    @Override
    Playlist getManagedPlaylist() {
        return Audio283022_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagedPlaylist(Playlist playlist) {
        Audio283022_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio283022_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerLoading() {
        return Audio283022_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio283022_PlaylistManager.isSaving(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio283022_PlaylistManager.isExpanding(this);
    }

    @Override
    MetadataFetchTask.Listener newStreamMetadataListener(AudioItem item) {
        return new Audio283022MetadataListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audio283022TrackInfoListener(this, item);
    }

    @Override
    Runnable newAssetFailureCallback(AudioItem item) {
        return new Audio283022BasicTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newNoItemCallback() {
        return new Audio283022TrackInfoErrorRunnable(this);
    }
}
