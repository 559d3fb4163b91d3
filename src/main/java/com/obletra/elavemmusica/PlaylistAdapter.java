package com.obletra.elavemmusica;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, the current track's row
 * is marked, a tap selects the track and a long press opens the row's context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnItemClickListener {
        void onTrackSelected(int position);
    }

    interface OnContextMenuListener {
        void addContextItems(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
        row.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) clickListener.onTrackSelected(position);
        });
        row.setOnCreateContextMenuListener((menu, v, menuInfo) -> addContextItems(menu, holder.getAdapterPosition()));
        return holder;
    }

    // The screen adds its own items; the playback and cache items follow, with the row index as
    // the item id and the action as the group, as the screens' onContextItemSelected reads them.
    private void addContextItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        menuListener.addContextItems(menu, position);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
        if (item.isRemote() && !item.source.isLive()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.title);
        title.setText(item.title);
        // the current track's title is bold
        title.setTypeface(null, (position == playlist.currentIndex()) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) holder.itemView.findViewById(R.id.description)).setText(item.description);
    }
}
