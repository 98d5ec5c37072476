/*
 * Binds each entry of a Playlist to a row inflated from audio_list_item, filling in its title and
 * description and marking the current entry with a background color and an icon chosen from the
 * playlist's state field. The playlist reference may be null, and then no rows are shown;
 * setPlaylist swaps it and redraws every row. Each row's holder passes clicks and context-menu
 * creation to the two listeners given at construction, along with the row's adapter position.
 */
package com.torvalin.laguilir7offline;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current row is
 * highlighted and marked while it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the owner fill the context menu of a long-pressed row, given that row's position.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Resolved once from R.color.current_row in the constructor, so binding needs no Context.
     */
    private final int currentRowColor;
    /**
     * Null means an empty list: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.currentRowColor = ContextCompat.getColor(context, R.color.current_row);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in size and in which row is
        // current.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Playlist is not null here, because getItemCount returns 0 without one, so no row gets
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is GONE, so the row collapses instead of leaving a blank
        // line.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ?
                View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrent(position);
        // Other rows are reset to transparent explicitly because holders are recycled and may
        // still carry an earlier row's highlight.
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
        AudioService.State state = playlist.state;
        // Preparing shows the play icon too. For example, the current row while Paused gets the
        // pause icon, while a row that is not current gets no icon even when Playing.
        if (current && (state == AudioService.State.Playing || state == AudioService.State.Preparing)) {
            holder.status.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.status.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.State.Paused) {
            holder.status.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row's layout does not
            // shift when the icon appears.
            holder.status.setVisibility(View.INVISIBLE);
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            status = (ImageView) itemView.findViewById(R.id.status_icon);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens; during a pending update it can be
            // RecyclerView.NO_POSITION (-1), which is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
