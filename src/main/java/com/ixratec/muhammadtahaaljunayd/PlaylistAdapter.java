/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the current playlist, and
 * onCreateViewHolder inflates one holder per row from the layout id. onBindViewHolder fills the
 * holder's optional text views from the track, DateParser and the cache-state listener, then marks
 * the current track. The playlist and listener fields are shared by every row, and each setter
 * redraws the whole list after swapping them. RowHolder turns clicks and context-menu creation
 * into listener calls that carry the live adapter position.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist screen, one per track of its Playlist, in the screen's row layout. A row
 * shows the track's title_text, date_text (a feed episode's date) and description_text and, given
 * the cache's states, the state of the track's download in status_text (each view optional in the
 * layout); it is activated while
 * it is the playlist's current track, and selected too while that track plays.
 * A tap and a long press go to the screen's listeners with the row's position, -1 for a row that
 * is no longer in the list.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Implemented by the screen. Podcast15158.onItemClick returns at once for a negative position,
     * so a tap on a row being removed opens nothing.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Podcast15158 checks isValidIndex before adding anything, so a position of -1 leaves the menu
     * empty.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row. The layout may leave out any of the four text views, and RowHolder
     * then holds null for that view.
     */
    private final int rowLayoutId;
    /**
     * May be null, in which case getItemCount is 0 and no rows are shown.
     */
    private Playlist playlist;
    /**
     * Null makes onBindViewHolder treat every track as CacheState.NONE, which hides all status
     * views.
     */
    private CacheStateListener cacheStateListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        // Delegates with a null cache-state listener, so status views stay hidden until
        // setCacheStateListener supplies one.
        this(context, itemClickListener, contextMenuListener, playlist, null, rowLayoutId);
    }

    /** cacheStateListener (the AudioCacheService) gives the rows' download states; null for none. */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist,
            CacheStateListener cacheStateListener, int rowLayoutId) {
        this.context = context;
        this.cacheStateListener = cacheStateListener;
        // Taken once from the context and reused for every row the RecyclerView asks for.
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new lists are not compared item by item, so every row is rebound.
        notifyDataSetChanged();
    }

    public void setCacheStateListener(CacheStateListener cacheStateListener) {
        this.cacheStateListener = cacheStateListener;
        // Status labels depend on this listener, so every row is rebound. Passing null hides them
        // all.
        notifyDataSetChanged();
    }

    /** The track of a row; null without a playlist or for a position out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so that the root's layout parameters are applied.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder row, int position) {
        AudioItem item = getItem(position);
        // With no track at this position nothing is rebound, and the holder keeps the views it
        // showed before.
        if (item == null) {
            return;
        }
        if (row.title != null) {
            row.title.setText(item.title);
        }
        if (row.date != null) {
            // A missing or unreadable date gives null, which empties and hides the date view. A
            // parsed date is shown abbreviated, without the time.
            Date date = DateParser.parse(item.date);
            row.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
            row.date.setVisibility(date != null ? View.VISIBLE : View.GONE);
        }
        if (row.description != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            row.description.setText(hasDescription ? item.description : "");
            row.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        if (row.status != null) {
            CacheItem.CacheState state = cacheStateListener != null
                    ? cacheStateListener.getStatus(item.uri) : CacheItem.CacheState.NONE;
            boolean hasState = state != null && state != CacheItem.CacheState.NONE;
            row.status.setText(hasState ? state.getLabel(context) : "");
            row.status.setVisibility(hasState ? View.VISIBLE : View.GONE);
        }
        boolean current = playlist.isCurrentIndex(position);
        row.itemView.setActivated(current);
        // Selected needs both the current track and the Playing state. A current track that is
        // paused or preparing is only activated.
        row.itemView.setSelected(current && playlist.playbackState == AudioService.PlaybackState.Playing);
    }

    /**
     * Inner class rather than static, so that it can reach the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            // findViewById returns null for an id missing from the row layout, and
            // onBindViewHolder checks each field for that.
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at click time rather than bind time, so rows moved by
            // later changes still report their current position.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
