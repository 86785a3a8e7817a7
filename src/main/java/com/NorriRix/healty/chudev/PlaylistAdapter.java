/*
 * Binds a Playlist to RecyclerView rows inflated from a layout resource the caller chooses. The
 * adapter keeps no copy of the items. The row count and each row's content are read from the
 * current Playlist on every call, and setPlaylist swaps that playlist and redraws every row. Each
 * RowHolder registers itself as its row's click and context menu listener. It forwards the row's
 * adapter position to the listener the adapter was given, and a null listener makes that gesture
 * do nothing.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: title, description and a marker on the current track. A tap goes
 * to the ItemClickListener, a long press builds the row's context menu through the
 * ItemContextListener, so its selections reach the Activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * The position is taken when the tap happens, so it can be RecyclerView.NO_POSITION if the row
     * no longer has a current place in the adapter.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * May be null: getItemCount then returns 0, so onBindViewHolder is never called and can read
     * the playlist without a null check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Reports no finer change, so every visible row is rebound against the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise whatever the playlist holds at that position.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params are resolved, but attachToRoot is false
        // because RecyclerView adds the row itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A missing item gives null title and description, so a gap in the playlist shows as an
        // empty row rather than an exception.
        String description = item != null ? item.description : null;
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(description);
        // GONE frees the description's space when it is null or empty, letting the title take the
        // whole row.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the marker's space on every row, so titles line up whether or not a row
        // is the current one.
        holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Inner rather than static so it can reach the adapter's listeners; it looks up its three
     * views once, so binding does not search the row again.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than at bind time, so it stays right after
            // items move without a rebind.
            if( clickListener != null )
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if( contextListener != null )
                contextListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
