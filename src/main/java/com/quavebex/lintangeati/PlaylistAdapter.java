/*
 * Backs a RecyclerView with the tracks of one Playlist, showing each track's title and description
 * in the platform's two-line activated list row. A row is marked activated when the playlist
 * reports its index as current. Taps and long-press context menus on a row go to the two listeners
 * given at construction, along with the row's adapter position. setPlaylist swaps the data and
 * rebinds every row. With no playlist the list is empty and getItem returns null.
 */
package com.quavebex.lintangeati;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, title and description, with the current track selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, not when the row was bound, so it
            // reflects any moves made since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any number of tracks may differ between the old and new playlist, so every row is
        // invalidated rather than a specific range.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached when getItemCount is above zero, which needs a non-null playlist, so no
        // null check is needed here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, not only when true, because a recycled row keeps the activated state
        // of the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
