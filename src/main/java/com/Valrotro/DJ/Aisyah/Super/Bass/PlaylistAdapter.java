/*
 * The adapter reads rows straight from the Playlist it holds and never watches it, so a change to
 * the playlist's trackIndex or playbackState shows only after the screen rebinds the rows or calls
 * setPlaylist. A ViewHolder is built once per inflated row and reports the row's adapter position
 * to the two listeners.
 */
package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Valrotro.DJ.Aisyah.Super.Bass.AudioService.PlaybackState;

/**
 * Shows a playlist's tracks in the row layout the screen gives. The current track's title is bold
 * and its row shows the play state. A tap hands the row index to the ItemClickListener; a long press
 * opens the screen's context menu, built by the ContextMenuListener for that row index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; the item count is then 0, so onBindViewHolder never runs and never dereferences
     * it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** The track at the position, or null for a position the playlist does not hold. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, current track and play
        // state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // isCurrentIndex is false for -1, so with no current track no row is bold or shows an
        // icon.
        boolean current = playlist.isCurrentIndex(position);
        // A track without a title, such as an M3U entry with no #EXTINF line before it, shows its
        // URI instead.
        holder.title.setText(item.title == null || item.title.isEmpty() ? item.uri : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 stands for "no icon"; setImageResource(0) clears the image.
        int stateIcon = current ? stateIcon(playlist.playbackState) : 0;
        holder.state.setImageResource(stateIcon);
        // INVISIBLE rather than GONE keeps the icon's space in the row layout.
        holder.state.setVisibility(stateIcon != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private static int stateIcon(PlaybackState state) {
        switch (state) {
        case Playing:
            return R.drawable.ic_play_black_24dp;
        case Paused:
            return R.drawable.ic_pause_black_24dp;
        case Preparing:
            return R.drawable.audio_row_state_preparing;
        // Stopped, and any other state, gives 0, so the icon is hidden.
        default:
            return 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            state = (ImageView) row.findViewById(R.id.audio_row_state);
            // Setting a context menu listener also makes the row long-clickable, so a long press
            // opens the menu.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a layout update is
            // pending, and the listener gets that value as is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
