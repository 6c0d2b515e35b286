/*
 * Binds a Playlist's AudioItems to rows inflated from playlist_item and sends each row's tap and
 * long press back out. TrackHolder registers itself as the row's click and context-menu listener.
 * A tap passes the row's current adapter position to OnTrackClickListener. A long press first lets
 * OnTrackContextMenuListener add the screen's entries, then appends the track groups from
 * addTrackGroups. The playlist is shared state, read on every count, bind and menu build, so a new
 * one must go through setPlaylist for the list to redraw; no playlist counts as zero rows.
 */
package com.evrarex.st;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks (title and description). A tap plays the track; a long press opens its
 * context menu: the screen's entries plus the play and download groups 11-19 that
 * Audio590395.onContextItemSelected handles, each with the row position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-visible and replaceable; a null playlist shows an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, since the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Called only for positions below getItemCount, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    /**
     * Play, resume, pause, stop and restart follow the row's place in the playlist and the player
     * state; remote files (not live streams) also get the download groups.
     */
    private void addTrackGroups(ContextMenu menu, int position) {
        // A missing playlist, or no item at that position, adds nothing to the menu.
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item == null) {
            return;
        }
        // Worked cases: for the current track while paused this adds Resume (15), Stop (17) and
        // Restart (18); for any other track, or a stopped player, it adds only Play (14). A remote
        // file that is not a live stream then also gets 11, 12, 13 and 19. Every item has order 0,
        // so items keep the order they are added in.
        AudioService.State state = playlist.playerState;
        // A null or Stopped state is treated like a track that is not playing, so Play is offered.
        if (playlist.isCurrentIndex(position) && state != null && state != AudioService.State.Stopped) {
            if (state == AudioService.State.Paused) {
                menu.add(15, position, 0, R.string.playlist_menu_resume);
            } else {
                menu.add(16, position, 0, R.string.playlist_menu_pause);
            }
            menu.add(17, position, 0, R.string.playlist_menu_stop);
            menu.add(18, position, 0, R.string.playlist_menu_restart);
        } else {
            menu.add(14, position, 0, R.string.playlist_menu_play);
        }
        if (item.isRemote() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.playlist_menu_download_and_play);
            menu.add(12, position, 0, R.string.playlist_menu_download);
            menu.add(13, position, 0, R.string.playlist_menu_cancel_download);
            menu.add(19, position, 0, R.string.playlist_menu_delete_download);
        }
    }

    /**
     * Holds the two text views of one row and is its own click and context-menu listener, so no
     * listener objects are made per bind.
     */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.playlist_item_title);
            description = view.findViewById(R.id.playlist_item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at the moment of the tap, so it reflects changes made since the
            // row was bound.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added first, so they appear above the track groups.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            addTrackGroups(menu, position);
        }
    }
}
