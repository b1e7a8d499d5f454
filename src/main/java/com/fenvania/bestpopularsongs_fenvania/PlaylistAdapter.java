/*
 * Binds each index of the held Playlist to a row inflated from the given layout, and turns row
 * taps and long presses into calls on the screen's two listeners with the row's adapter position.
 * The playlist field is the one source for the row count, the items and the current mark, and
 * replacing it through setPlaylist redraws every row. Each bind also reads the shared audio cache
 * map, so the state line shows a cache state while one is in progress and otherwise the current
 * row's playback state. The context menu first lets the screen add its entries, then appends
 * playback and cache entries by group id.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist in a RecyclerView: title, description and, for the current row
 * and cached tracks, the playback or cache state. A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row at once, since the new list may differ in size and order and no
        // per-item change is worked out.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null for a missing playlist or an index outside it, so a stale position, as in
        // the context menu, can be checked instead of failing.
        return (playlist != null) && playlist.hasIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's params apply.
        return new RowHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        // Only the current track's title is bold, and other rows are set back to normal, which
        // matters because holders are recycled.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description hides the line, so the row keeps no blank gap.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        String state = stateText(item, current);
        holder.state.setText(state);
        holder.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The row's cache or playback state, as the cache service keeps it; "" for none. */
    private String stateText(AudioItem item, boolean current) {
        // Looked up on every bind; a null cache or an unknown url counts as NONE.
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILE);
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if ((cache != null) && cache.containsItem(item.url)) {
            state = cache.getState(item.url);
        }
        // NONE and READY have no progress to show, so these fall back to playback: a current row
        // shows its playback state's enum name unless stopped, and any other row gets "" and its
        // state view hides. Every other cache state shows its own name, even on the current row.
        if ((state == CacheItem.CacheState.NONE) || (state == CacheItem.CacheState.READY)) {
            return current && (playlist.playbackState != AudioService.PlaybackState.Stopped)
                    ? playlist.playbackState.name() : "";
        }
        return state.name();
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            state = row.findViewById(R.id.state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION if the row is no longer bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen adds its own entries before the shared ones below.
            menuListener.onCreateContextMenu(menu, position);
            // The playback and cache entries, groups 11 to 19 of the screens' onContextItemSelected.
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            // Download entries are offered only for downloadable items that are not live; each
            // entry's item id is the row position, so the selected item tells which row was
            // pressed.
            if (item.isDownloadable() && !item.source.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only on the row the playlist marks current.
            if (playlist.isCurrent(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (item.isDownloadable() && !item.source.isLive()) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
        }
    }
}
