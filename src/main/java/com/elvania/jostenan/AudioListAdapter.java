package com.elvania.jostenan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track and marks the current one. A tap selects the row; a
 * long press opens its context menu, the activity's items followed by the cache and player items
 * (groups 11 to 19, item id = row position) that apply to the track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /** Told when a row is tapped. */
    public interface OnRowSelectedListener {
        void onRowSelected(int position);
    }

    /** Adds its items to a row's context menu. */
    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowSelectedListener rowSelectedListener;
    private final OnRowContextMenuListener rowContextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    AudioListAdapter(Context context, OnRowSelectedListener rowSelectedListener,
            OnRowContextMenuListener rowContextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.rowSelectedListener = rowSelectedListener;
        this.rowContextMenuListener = rowContextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or the same one with a new current track. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the current-track marker may have moved to any row.
        notifyDataSetChanged();
    }

    /** @return the track of a row, or null when there is none */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current marker and the pause and stop items depend on playlist.playerState, which
        // AudioService keeps in step through setState and setPlaylist.
        boolean current = playlist != null && playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // INVISIBLE rather than GONE keeps the marker's space, so the text of a row does not shift
        // when the current track changes.
        holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current);
    }

    /** Adds the cache and player items that apply to the track of a row. */
    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean cacheable = item.isCacheable() && !item.source.isLiveStream();
        // The playlist is not null here, because getItem returned an item.
        boolean current = playlist.isCurrent(position);
        if (cacheable) {
            // The item id is the row position, so a handler can find the track from the chosen
            // item. The group tells which command it was. These items come after the activity's
            // own.
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        // Pause appears only on the current row while it plays. Stop appears on the current row
        // while it plays or is paused.
        if (current && playlist.playerState == AudioService.State.Playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (current && (playlist.playerState == AudioService.State.Playing
                || playlist.playerState == AudioService.State.Paused)) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (cacheable) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    /** One row: the track's title and description and the current-track marker. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            current = itemView.findViewById(R.id.row_current);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener can be handed NO_POSITION (-1) while the row is being removed or
            // rebound.
            rowSelectedListener.onRowSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A row without an adapter position gets no menu at all, neither the activity's items
            // nor these.
            if (position < 0) {
                return;
            }
            rowContextMenuListener.onCreateRowContextMenu(menu, position);
            addRowItems(menu, position);
        }
    }
}
