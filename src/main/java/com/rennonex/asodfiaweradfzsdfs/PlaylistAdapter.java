/*
 * Binds a playlist's tracks to RecyclerView rows, inflating the given row layout for each holder
 * and filling its two text views from each AudioItem. setPlaylist swaps the playlist and refreshes
 * every row, and a null playlist shows no rows. Each holder is its own row's click and
 * context-menu listener. It passes the row's adapter position to the two callbacks the screen
 * supplies when it builds the adapter.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, one per track, made from the screen's row layout: the track's
 * title in the row's {@code @android:id/text1} and its description in {@code @android:id/text2}; the
 * current track's row is activated. A tap on a row selects its track, and a long press opens the
 * track's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told when a track's row is tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a track's row. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Not final so that setPlaylist can replace it. It may be null, which getItem and getItemCount
     * treat as an empty list.
     */
    private Playlist playlist;

    /**
     * @param rowLayoutId the layout of a row, holding {@code @android:id/text1} and
     *                    {@code @android:id/text2}
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** The track at the position (an {@link AudioItem}), or null if there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list's length and current track may both differ from
        // the old one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False for attachToRoot applies the parent's layout params but leaves attaching the row
        // to RecyclerView.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // No null check is needed here, because RecyclerView binds only positions below
        // getItemCount, which is zero when playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only binding sets the activated state, so the row for the current track is marked only
        // when it is rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** A track's row. */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Returns NO_POSITION while the row is being removed or the data has changed without a
            // layout pass, so such taps are dropped instead of reporting a stale index.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // When the position is NO_POSITION, the screen gets no call and adds nothing to
                // the menu.
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
