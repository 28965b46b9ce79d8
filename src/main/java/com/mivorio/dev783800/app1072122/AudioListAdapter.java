/*
 * Binds each row from the playlist and the optional CacheItemHolder; nothing here watches either,
 * so callers must swap them through the setters or notify the adapter when the current index or
 * player state changes. Taps and long presses go straight to the two listeners with the adapter
 * position, leaving all behavior to them.
 */
package com.mivorio.dev783800.app1072122;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track's row marked and, while it
 * plays, its playing sign shown; a track's saved position shows beside its title. A tap hands the
 * row's position to the item-click listener; a long press builds the row's context menu through
 * the context-menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told of a tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a row. */
    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** The tracks' cache records, which keep their saved positions; null until the cache binds. */
    private CacheItemHolder cacheItemHolder;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout,
                            CacheItemHolder cacheItemHolder) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.cacheItemHolder = cacheItemHolder;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list can differ, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setCacheItemHolder(CacheItemHolder cacheItemHolder) {
        this.cacheItemHolder = cacheItemHolder;
        // Saved positions may differ on every row, so all rows are rebound.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // The cache item's size field holds the saved position here; a value of 0, or no holder,
        // leaves the title bare.
        int saved = item != null && cacheItemHolder != null ? cacheItemHolder.getItem(item.url).size : 0;
        // With a saved value of 95 and the title "Intro", the text is "Intro " followed by
        // TimeFormatter.format(95).
        holder.title.setText(item == null ? "" : saved > 0 ? item.title + " " + TimeFormatter.format(saved) : item.title);
        // Marks the current row through the view's activated state, which the row's drawables can
        // react to.
        holder.itemView.setActivated(current);
        // The sign shows only on the current row while the playlist's playerState is Playing;
        // INVISIBLE rather than GONE keeps its space, so titles do not shift.
        holder.playing.setVisibility(current && playlist.playerState == AudioService.PlaybackState.Playing
                ? View.VISIBLE : View.INVISIBLE);
    }

    /** The views of one row; a tap and a long press report the row's current position. */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            playing = row.findViewById(R.id.playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, not bind time, so a row moved since binding
            // still reports where it is now.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same rule as onClick: the menu is built for the row's current position.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
