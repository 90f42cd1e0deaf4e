/*
 * Concrete AudioPlaylistScreen for Audio283101. Its constructor passes the base class the screen
 * name, the asset playlist path and the manager class. It also passes the resource ids for the
 * title, track files, titles, descriptions, types and row layout. Playlist and status queries go
 * to static methods of Audio283101_PlaylistManager. The factory methods build this screen's own
 * listener and runnable classes, each bound to this activity.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * The audio screen Audio283101: its own playlist, title and row layout, driven by its manager
 * {@link Audio283101_PlaylistManager}; the jobs are {@link AudioPlaylistScreen}'s.
 */
public class Audio283101 extends AudioPlaylistScreen {

    public Audio283101() {
        super("Audio283101", "Audio283101/playlist_768836_703316_283101", Audio283101_PlaylistManager.class,
                R.string.Audio283101_activity_title, R.array.Audio283101_track_files, R.array.Audio283101_track_titles,
                R.array.Audio283101_track_descriptions, R.array.Audio283101_track_types, R.layout.audio_list_row_audio283101);
    }

    @Override
    Playlist getManagedPlaylist() {
        return Audio283101_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagedPlaylist(Playlist playlist) {
        Audio283101_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        return Audio283101_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isManagerLoading() {
        // isManagerLoading and isManagerSaving call the manager's isLoadingOrExpanding and
        // isSavingOrExpanding rather than plain loading and saving checks.
        return Audio283101_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio283101_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio283101_PlaylistManager.isExpanding(this);
    }

    @Override
    MetadataFetchTask.Listener newStreamMetadataListener(AudioItem item) {
        return new Audio283101MetadataListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audio283101TrackInfoListener(this, item);
    }

    @Override
    Runnable newAssetFailureCallback(AudioItem item) {
        // The asset-failure callback opens the info dialog from the item alone.
        return new Audio283101BasicTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newNoItemCallback() {
        return new Audio283101TrackInfoErrorRunnable(this);
    }
}
