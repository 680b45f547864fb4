/*
 * Binds a Playlist to a RecyclerView, one row per track, each inflated from audio_list_item and
 * filled from the track's AudioItem. The current track's row gets a bold title and the activated
 * state, so its background can follow that state. A tap or a long-press context menu on a row goes
 * to one of the two listeners given at construction, with the row's adapter position; either
 * listener may be null. setPlaylist swaps or clears the data, and a null playlist shows no rows.
 */
package com.vallanor.bestnasheed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a playlist, with its title and description; the current track's title is
 * bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row, given its adapter position.
     */
    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * While this is null, getItemCount is 0, so no row is ever bound and onBindViewHolder can read
     * it without a check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist can differ both in size and in its current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item.title);
        // Holders are recycled from rows that may have been current, so NORMAL and the activated
        // state below are set on every bind, not only on the current row; a null family with a
        // style keeps the default typeface.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition includes pending changes, unlike the position the row was
                // bound at; while the row is being removed it is RecyclerView.NO_POSITION (-1),
                // and that value is passed on as it is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.populateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
