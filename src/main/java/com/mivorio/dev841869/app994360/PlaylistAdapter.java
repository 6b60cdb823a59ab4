/*
 * Binds the rows of one playlist to the RecyclerView and routes row events back to the screen. The
 * playlist field is the only shared state: getItemCount, getItem and onBindViewHolder all read it,
 * and setPlaylist replaces it and rebinds every row. Each TrackHolder wires its own click and
 * context-menu listeners once, when it is created, and looks up the row's adapter position only
 * when the event fires. On a long press, the screen's ContextMenuListener runs first and the
 * adapter's playback and cache items are appended after it.
 */
package com.mivorio.dev841869.app994360;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), with the current track in
 * bold. A tap on a row plays it through ItemClickListener. A long press opens the row's context
 * menu: the screen adds its items through ContextMenuListener, then the adapter adds the playback
 * and cache items (groups 11 to 19, item id = row index) that the screen's onContextItemSelected
 * handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before addCacheItems, so the screen's own items always come before the adapter's in
     * the menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount treat a null playlist as an empty one.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new list can differ in length and in which index is
        // current.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null without a playlist.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Returning 0 with no playlist means onBindViewHolder is never asked for a row, so its
        // direct playlist.isCurrentIndex call does not meet a null playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's layout params apply, but attachToRoot is false
        // because RecyclerView adds the view itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? null : item.title);
        // Only the current index is bold, and this is set only at bind time, so a row's weight
        // changes only when it is rebound (for example after setPlaylist).
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // An empty or null description removes the second line entirely, e.g. "" gives GONE, so
        // the title alone fills the row.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the playback items, and for a downloadable track the cache items.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        // The item id is the row index, so the handler can recover the row from getItemId; the
        // group id alone names the action.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
        AudioItem item = getItem(position);
        // A null or non-downloadable track gets only the four playback items.
        if (item != null && item.isDownloadable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_remove_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than at bind time, so it stays
                    // right after rows move without a rebind.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
            // Setting the listener makes the row long-clickable; a long press then shows the menu.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    int position = getAdapterPosition();
                    // NO_POSITION means the row no longer maps to data (for example while an
                    // update is pending), so no items are added for it.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                    addCacheItems(menu, position);
                }
            });
        }
    }
}
