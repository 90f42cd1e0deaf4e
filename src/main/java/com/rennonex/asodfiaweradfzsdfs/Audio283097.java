/*
 * Concrete AudioPlaylistScreen for Audio283097. The constructor gives the base class the screen
 * name, the asset playlist path and the manager class. It also passes the resource ids for the
 * title, track files, titles, descriptions, types and row layout. Every playlist and status query
 * goes to static methods of Audio283097_PlaylistManager. The four factory methods create this
 * screen's own listener and runnable classes, each bound to this activity.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * The audio screen Audio283097: its own playlist, title and row layout, driven by its manager
 * {@link Audio283097_PlaylistManager}; the jobs are {@link AudioPlaylistScreen}'s.
 */
public class Audio283097 extends AudioPlaylistScreen {

    public Audio283097() {
        super("Audio283097", "Audio283097/playlist_768836_703316_283097", Audio283097_PlaylistManager.class,
                R.string.Audio283097_activity_title, R.array.Audio283097_track_files, R.array.Audio283097_track_titles,
                R.array.Audio283097_track_descriptions, R.array.Audio283097_track_types, R.layout.audio_list_row_audio283097);
    }

    @Override
    Playlist getManagedPlaylist() {
        return Audio283097_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagedPlaylist(Playlist playlist) {
        Audio283097_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // The manager's status and state checks take this activity as their argument.
        return Audio283097_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerLoading() {
        return Audio283097_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio283097_PlaylistManager.isSaving(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio283097_PlaylistManager.isExpanding(this);
    }

    @Override
    MetadataFetchTask.Listener newStreamMetadataListener(AudioItem item) {
        return new Audio283097MetadataListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audio283097TrackInfoListener(this, item);
    }

    @Override
    Runnable newAssetFailureCallback(AudioItem item) {
        // The asset-failure callback shows only the item's title and description, through
        // Audio283097BasicTrackInfoRunnable.
        return new Audio283097BasicTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newNoItemCallback() {
        // The no-item callback shows only an error toast.
        return new Audio283097TrackInfoErrorRunnable(this);
    }
}
