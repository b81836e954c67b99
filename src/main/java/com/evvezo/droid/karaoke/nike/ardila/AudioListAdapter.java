/*
 * Shows a playlist's tracks as RecyclerView rows and hands row taps and long presses to the screen
 * through the two callback interfaces, each with the track's adapter position. Each bind reads the
 * item from the playlist it holds now. It looks up the item's status in the shared cache map
 * "audio_cache.dat" to pick the icon and activates the row whose index the playlist reports as
 * current. setPlaylist swaps the list and rebinds every row. The static addCacheMenuItems is meant
 * for the screen's context-menu callback, keyed by the same index.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per track of the playlist: title, description and a cache or playback status icon; the
 * current track's row is activated. A tap selects the track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    /**
     * Receives the adapter position of the tapped row.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    /**
     * Called while a row's context menu is built; the index lets each added item carry the track
     * it acts on.
     */
    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Adds the cache items (groups 11 to 19) of a track's context menu; each shows when its handler
     * would act: a cacheable track that is not live, a bound cache service, or this track playing.
     */
    public static void addCacheMenuItems(ContextMenu menu, int index, AudioItem item, Playlist playlist,
                                         AudioService audioService, boolean cacheBound) {
        if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        // Pause and stop appear only when the service holds this same playlist and its current
        // index is this track; a null service counts as not current.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index);
        // The group id names the action and the item id is the track index, so a handler can read
        // both back from the chosen MenuItem.
        menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
        if (cacheBound) {
            menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
        if (current) {
            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Rewind is offered only while something is in progress: this track in the player, or a
        // bound cache service.
        if (current || cacheBound) {
            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_cache);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * When null, the adapter reports 0 rows and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackSelectListener selectListener, ContextMenuCreator menuCreator,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since positions, titles and the current row may all differ in the
        // new list.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A missing or empty description is set to GONE, so it takes no space in the row.
        holder.description.setVisibility(item.description == null || item.description.isEmpty()
                ? View.GONE : View.VISIBLE);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Without a loaded cache every row gets NONE, which clears the icon below.
        CacheItem.Status status = cache == null ? CacheItem.Status.NONE : cache.getStatus(item.uri);
        switch (status) {
            case DOWNLOADED:
                holder.status.setImageResource(android.R.drawable.stat_sys_download_done);
                break;
            case QUEUED:
            case DOWNLOADING:
                holder.status.setImageResource(android.R.drawable.stat_sys_download);
                break;
            case PLAYING:
            case STREAMING:
                holder.status.setImageResource(android.R.drawable.ic_media_play);
                break;
            case PAUSED:
                holder.status.setImageResource(android.R.drawable.ic_media_pause);
                break;
            default:
                // NONE, READY, CANCELLED, ERROR and STOPPED show no icon; clearing also wipes an
                // icon left by a recycled row.
                holder.status.setImageDrawable(null);
        }
        // Activation lets the row layout style the current track; rebinding after the playlist's
        // index changes moves the highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * An inner class, so the click and menu handlers can reach the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView status;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            status = (ImageView) row.findViewById(R.id.row_status);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows rows that moved since they were
            // bound.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
