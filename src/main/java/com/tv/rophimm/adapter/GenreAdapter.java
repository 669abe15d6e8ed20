/*
 * Shows genre names and reports the clicked genre to a listener that is set after construction.
 * Each updateGenres call copies the given list and refreshes every row at once, with no diffing.
 */
package com.tv.rophimm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {

    /**
     * Starts empty and is only ever replaced, never edited, so a caller's later changes to its own
     * list do not reach the adapter. A null update leaves it empty.
     */
    private List<Genre> genres = new ArrayList<>();
    private OnGenreClickListener listener;

    public interface OnGenreClickListener {
        void onGenreClick(Genre genre);
    }

    public void setOnGenreClickListener(OnGenreClickListener listener) {
        this.listener = listener;
    }

    public void updateGenres(List<Genre> newGenres) {
        this.genres = newGenres != null ? new ArrayList<>(newGenres) : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GenreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_genre, parent, false);
        return new GenreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GenreViewHolder holder, int position) {
        final Genre genre = genres.get(position);
        if (genre == null) {
            return;
        }

        // Bind genre name
        if (holder.textGenreName != null && genre.getName() != null) {
            holder.textGenreName.setText(genre.getName());
        }

        // Click listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onGenreClick(genre);
            }
        });
    }

    @Override
    public int getItemCount() {
        return genres != null ? genres.size() : 0;
    }

    static class GenreViewHolder extends RecyclerView.ViewHolder {
        TextView textGenreName;

        public GenreViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looks up textGenre. If the layout lacks that id this stays null, and binding skips
            // the name.
            textGenreName = itemView.findViewById(R.id.textGenre);
        }
    }
}
