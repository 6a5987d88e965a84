/*
 * The adapter owns no track data: rows come from the Playlist, and cache state is read live from
 * the bound AudioCacheService. That service is null until onServiceConnected and after unbinding,
 * and rows then show no status. Binding follows the RecyclerView's window attachment through
 * windowListener, and cacheBindRequested keeps each bind paired with one unbind. The service's
 * status callbacks are posted to the main looper and become notifyItemChanged for the matching
 * row. A context menu gets the screen's items first, then those from addRowMenuItems, which depend
 * on cache state and, for the current row, on the playlist's player state.
 */
package com.mivorio.dev137436.app443710;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a radio screen's playlist: a row per track with its title and download state, the
 * current track marked. A click selects the track; a long press opens its context menu, filled by
 * the screen and then with the cache and player items that apply to the row (groups 11 to 19, the
 * item id being the track index), which the screen handles in onContextItemSelected.
 * <p>
 * While the list is on screen the adapter binds AudioCacheService to read each row's cache state,
 * and redraws a row when the service reports that its state changed.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
        implements StatusListener {

    /**
     * Receives the adapter position of the clicked row.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    /**
     * Called before addRowMenuItems adds the adapter's items to the same menu.
     */
    public interface OnTrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    // Context menu groups, as the screens handle them.
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_RESUME = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_RESET_PROGRESS = 18;
    static final int MENU_DELETE = 19;

    /**
     * Binds and unbinds the service; the same Context must be used for both calls.
     */
    private final Context host;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist; while null the list shows no rows.
     */
    private Playlist playlist;

    /**
     * Status changes may be reported from a background thread; the rows are redrawn on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // The cache service, while bound.
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null service is tolerated: no listener is registered, and rows show no cache
            // state.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            if (cacheService != null) {
                cacheService.setStatusListener(AudioListAdapter.this);
            }
            // All rows are redrawn because their states could not be read before the service
            // connected.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process goes away, not on unbind, so
            // cacheBindRequested stays true and the later unbind still runs.
            cacheService = null;
        }
    };

    // Binds the cache service while the list is attached to its window.
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            bindCacheService();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            unbindCacheService();
        }
    };

    public AudioListAdapter(Context host, OnTrackSelectedListener selectedListener,
                            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.host = host;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item gets an empty title, so a recycled row shows no stale one.
        holder.title.setText(item != null ? item.title : "");

        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // The activated state lets a state-list background on the row mark the current track.
        holder.itemView.setActivated(current);
        if (holder.marker != null) {
            holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.status != null) {
            // Reading the status needs the service; while it is unbound, getCacheItem returns null
            // and the row shows none.
            int statusId = item != null ? getCacheStatusText(getCacheItem(item.uri)) : 0;
            if (statusId != 0) {
                holder.status.setText(statusId);
                holder.status.setVisibility(View.VISIBLE);
            }
            else {
                // Cleared and set to GONE, so a recycled row carries no old status and takes no
                // space.
                holder.status.setText("");
                holder.status.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The listener keeps binding in step with the window afterwards, for example when the list
        // is detached and attached again.
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // A list that is already attached gets no attach callback, so the service is bound now.
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            bindCacheService();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Unbinding here covers an adapter swapped out while the list stays on screen.
        unbindCacheService();
    }

    /**
     * Redraws the row of the track whose cache state changed.
     */
    @Override
    public void onStatusChanged(final String uri, CacheItem.CacheState status) {
        // Posted because the listener may run on a worker thread while the map's lock is held; the
        // index is looked up when the post runs, so it matches the playlist shown at that time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int index = playlist != null && uri != null ? playlist.indexOfUri(uri) : -1;
                // A negative index, meaning the uri is not in this playlist, or one past the row
                // count is skipped.
                if (index >= 0 && index < getItemCount()) {
                    notifyItemChanged(index);
                }
            }
        });
    }

    private void bindCacheService() {
        if (!cacheBindRequested) {
            // bindService returns false when the service can't be bound; the flag then stays
            // false, and the next attach tries again.
            cacheBindRequested = host.bindService(new Intent(host, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindCacheService() {
        if (cacheBindRequested) {
            if (cacheService != null) {
                // The listener is removed before unbinding, so a service that outlives the list no
                // longer posts into this adapter.
                cacheService.setStatusListener(null);
                cacheService = null;
            }
            // Reached only after a successful bindService, since unbinding a connection that is
            // not bound throws IllegalArgumentException.
            host.unbindService(cacheConnection);
            cacheBindRequested = false;
        }
    }

    private CacheItem getCacheItem(String uri) {
        // contains is checked first because getItem returns an empty item, not null, for an
        // unknown uri; null here means there is no state to show.
        if (cacheService != null && uri != null && uri.length() > 0 && cacheService.contains(uri)) {
            return cacheService.getItem(uri);
        }
        return null;
    }

    /**
     * The text for the row's download state, or 0 to show none.
     */
    private static int getCacheStatusText(CacheItem cached) {
        if (cached == null)
            return 0;
        // Order matters: queued and downloading win over the downloaded flag, and downloaded wins
        // over a leftover CANCELLED or ERROR. Example: downloaded true with state ERROR shows the
        // downloaded text.
        if (cached.state == CacheItem.CacheState.QUEUED)
            return R.string.cache_state_queued;
        if (cached.state == CacheItem.CacheState.DOWNLOADING)
            return R.string.cache_state_downloading;
        if (cached.downloaded)
            return R.string.cache_state_downloaded;
        if (cached.state == CacheItem.CacheState.CANCELLED)
            return R.string.cache_state_cancelled;
        if (cached.state == CacheItem.CacheState.ERROR)
            return R.string.cache_state_error;
        return 0;
    }

    /**
     * Adds the cache and player items that apply to the track at the position.
     */
    void addRowMenuItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;

        // Downloads: only for downloadable files, not live streams. An item being fetched can only
        // be cancelled (the service cancels running downloads only); a fetched one can be deleted.
        boolean live = item.type != null && item.type.isLiveStream();
        // With cached null (service unbound or uri unknown), state is null: the download items may
        // still appear, but cancel, reset and delete do not.
        CacheItem cached = getCacheItem(item.uri);
        CacheItem.CacheState state = cached != null ? cached.state : null;
        boolean busy = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        boolean downloaded = cached != null && cached.downloaded;
        // Example: a FILE at an https address with state CANCELLED and downloaded false gets both
        // download items again.
        if (!live && item.isDownloadable() && !downloaded && !busy) {
            menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }

        // Player: the current track can be paused, resumed or stopped as the player stands; any
        // other track can be played.
        AudioService.PlayerState playerState = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        // playlist is non-null here because getItem returned an item. playerState is null for
        // every row except the current one, so those rows get the play item, and so does the
        // current row in any state not listed.
        if (playerState == AudioService.PlayerState.Playing) {
            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        else if (playerState == AudioService.PlayerState.Paused) {
            menu.add(MENU_RESUME, position, 0, R.string.audio_context_menu_resume);
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        else if (playerState == AudioService.PlayerState.Preparing) {
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        else {
            menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
        }

        // Resetting progress needs any cache entry, downloaded or not; deleting needs a finished
        // download.
        if (!live && cached != null && !busy) {
            menu.add(MENU_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (!live && downloaded && !busy) {
            menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener,
            SelectiveDividerItemDecoration.Selectable {
        final TextView title;
        final TextView status;
        final View marker;

        /**
         * status and marker may be missing from the row layout, since onBindViewHolder null-checks
         * them; title is used without a check.
         */
        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            marker = row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while the row is being removed or its data awaits
            // layout, so such clicks are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && selectedListener != null) {
                selectedListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            if (menuListener != null) {
                menuListener.onTrackContextMenu(menu, position);
            }
            // The adapter's items follow the screen's in the same menu.
            addRowMenuItems(menu, position);
        }

        // Every row has a divider above it (the decoration skips the first).
        @Override
        public boolean isSelectable() {
            return true;
        }
    }
}
