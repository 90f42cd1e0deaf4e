/*
 * The Audio283014 screen, built on AudioPlaylistScreen. The constructor passes fixed names and
 * resources: the title string, the track file, title, description and type arrays, and the row
 * layout. The overrides route playlist state and status queries to static calls on
 * Audio283014_PlaylistManager, with the activity as context where needed. The factory methods pair
 * each kind of track info result with its Audio283014 callback class.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * The audio screen Audio283014: its own playlist, title and row layout, driven by its manager
 * {@link Audio283014_PlaylistManager}; the jobs are {@link AudioPlaylistScreen}'s.
 */
public class Audio283014 extends AudioPlaylistScreen {

    public Audio283014() {
        // The second string is passed to the superclass exactly as written.
        super("Audio283014", "Audio283014/playlist_768836_703316_283014", Audio283014_PlaylistManager.class,
                R.string.Audio283014_activity_title, R.array.Audio283014_track_files, R.array.Audio283014_track_titles,
                R.array.Audio283014_track_descriptions, R.array.Audio283014_track_types, R.layout.audio_list_row_audio283014);
    }

    @Override
    Playlist getManagedPlaylist() {
        // The playlist is read and written through static calls on the manager class, so it is
        // held there rather than in this activity instance.
        return Audio283014_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagedPlaylist(Playlist playlist) {
        Audio283014_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    PlaylistStatus getManagerStatus() {
        // The status and the three busy checks take this activity as their context argument.
        return Audio283014_PlaylistManager.readStatus(this);
    }

    @Override
    boolean isManagerLoading() {
        return Audio283014_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio283014_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    boolean isManagerExpanding() {
        return Audio283014_PlaylistManager.isExpanding(this);
    }

    @Override
    MetadataFetchTask.Listener newStreamMetadataListener(AudioItem item) {
        // Each listener captures the item passed in, so a result is shown for the item it was
        // requested for.
        return new Audio283014MetadataListener(this, item);
    }

    @Override
    TrackInfoListener newTagsListener(AudioItem item) {
        return new Audio283014TrackInfoListener(this, item);
    }

    @Override
    Runnable newAssetFailureCallback(AudioItem item) {
        // This fallback shows only the item's title and description, with the tag fields blank.
        return new Audio283014BasicTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newNoItemCallback() {
        // This runnable shows a long toast and opens no track info dialog.
        return new Audio283014TrackInfoErrorRunnable(this);
    }
}
