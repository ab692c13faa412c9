/*
 * Binds a Playlist to RecyclerView rows and passes taps and long presses back to the hosting
 * screen by adapter position. Each RowHolder inflates rowLayoutRes, looks up the optional title
 * and description views, and registers itself as the row's click and context-menu listener.
 * onBindViewHolder reads the playlist field at bind time, so setPlaylist swaps the data and
 * rebinds the rows. A context menu is built in two stages: the screen's listener adds its entries
 * first, then addRowActions appends the track's actions. Every entry carries the position as its
 * itemId, which is the argument getItem takes.
 */
package com.evnotro.nickyjamnewsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title (R.id.row_title) and description (R.id.row_description) of each
 * track, the current track in bold and activated. A tap reports onItemClick(position); a long
 * press opens the row's context menu, filled by the screen (onCreateItemContextMenu) and then
 * with the row actions below, each with itemId = position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    // Group ids of the row actions, as the screens' onContextItemSelected reads them.
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_QUEUE_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Receives the adapter position at the moment of the tap, which can differ from the position
     * the row was bound at.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the row actions are added, so entries added here come first in the menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItem then returns null and getItemCount returns 0, so the list shows as
     * empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, because no per-row difference between the old and new
        // playlist is computed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself, while parent
        // still supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current index is checked on each bind, so the bold and activated state only moves
        // when rows are rebound after the current track changes.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // The row layout may lack either view, so each one is null-checked.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description hides the view with GONE, so a title-only row leaves no
            // gap; for example, description "" collapses the line.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds the row actions the track allows: download and play, queue, cancel and delete for a
     * downloadable track; play for any track; pause, stop and playing from the start for the
     * current track (from the start not for a live stream).
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // playlist cannot be null here, because item came from it through getItem.
        boolean current = playlist.isCurrentIndex(position);
        // A null type counts as not live, so a current track without a type still gets the reset
        // action.
        boolean live = item.type != null && item.type.isLiveStream();
        // Every action has order 0, so the menu lists them as added: download actions, play,
        // current-track actions, then delete last.
        if (item.isDownloadable()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (current) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            if (!live) {
                menu.add(GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
        if (item.isDownloadable()) {
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * An inner class, so that it can reach the adapter's listeners and addRowActions.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION while the row is being removed or the data is
            // being reset, and such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
            // Runs after the screen's entries, so the row actions end the menu.
            addRowActions(menu, position);
        }
    }
}
