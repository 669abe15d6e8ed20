/*
 * Binds each Playlist of the caller's list to a row inflated from item_playlist, showing its name
 * and its movie count, and hands the tapped Playlist to the listener. The adapter keeps no copy,
 * so getItemCount and onBindViewHolder always read the caller's current list.
 */
package com.tv.rophimm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.model.Playlist;

import java.util.List;

/**
 * Adapter for the user's playlists: name and number of movies. The caller's list is kept by
 * reference, so the caller refills it and notifies.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    /**
     * Held by reference; the position passed to onBindViewHolder indexes straight into it.
     */
    private final List<Playlist> playlists;
    /**
     * May be null, in which case clicks are ignored.
     */
    private final OnPlaylistClickListener listener;

    public interface OnPlaylistClickListener {
        void onPlaylistClick(Playlist playlist);
    }

    public PlaylistAdapter(List<Playlist> playlists, OnPlaylistClickListener listener) {
        this.playlists = playlists;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        Playlist playlist = playlists.get(position);
        holder.textPlaylist.setText(playlist.getName());
        // The count comes from the model's own field, not from the size of its movie list;
        // totalMovies 12 shows "12 phim".
        holder.textTotalMovie.setText(playlist.getTotalMovies() + " phim");
        // The lambda captures this row's Playlist, and each bind replaces the listener, so a
        // recycled row never reports the item it showed before.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPlaylistClick(playlist);
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView textPlaylist;
        TextView textTotalMovie;

        PlaylistViewHolder(@NonNull View itemView) {
            super(itemView);
            textPlaylist = itemView.findViewById(R.id.textPlaylist);
            textTotalMovie = itemView.findViewById(R.id.textTotalMovie);
        }
    }
}
