/*
 * Shows a list of movies as image rows, binding a picture for each movie and passing clicks to a
 * listener. The adapter holds its own copy of the list, which updateMovies replaces whole and
 * which onBindViewHolder, getItemCount and getItem all read. The picture is chosen in order: a
 * random IMAGE media, then a random BACKDROP media, then the poster or thumbnail, and otherwise a
 * placeholder.
 */
package com.tv.rophimm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tv.rophimm.R;
import com.tv.rophimm.model.Media;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Adapter cho danh sách phim (Home)
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MovieViewHolder> {

    private List<Movie> movies;
    private OnMovieClickListener listener;

    public interface OnMovieClickListener {
        void onMovieClick(Movie movie);
    }

    public HomeAdapter(List<Movie> movies, OnMovieClickListener listener) {
        // Copies the list so later edits to the caller's list do not reach the adapter; a null
        // list becomes an empty one.
        this.movies = movies != null ? new ArrayList<>(movies) : new ArrayList<>();
        this.listener = listener;
    }

    public void updateMovies(List<Movie> newMovies) {
        this.movies = newMovies != null ? new ArrayList<>(newMovies) : new ArrayList<>();
        // A full refresh is needed because the whole list is swapped with no per-item diff.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_movie_list, parent, false);
        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
        Movie movie = movies.get(position);
        if (movie == null) return;

        String imageUrl = null;
        if (movie.getMedias() != null && !movie.getMedias().isEmpty()) {
            List<Media> imageMedias = new ArrayList<>();
            List<Media> backdropMedias = new ArrayList<>();

            // Only entries with a non-null, non-blank URL go into the two pools; media of other
            // types are dropped.
            for (Media media : movie.getMedias()) {
                if (media != null && media.getUrl() != null && !media.getUrl().trim().isEmpty()) {
                    if (media.getType() == Media.Type.IMAGE) {
                        imageMedias.add(media);
                    } else if (media.getType() == Media.Type.BACKDROP) {
                        backdropMedias.add(media);
                    }
                }
            }

            // A new Random on each bind means a row that is bound again can show a different
            // picture of the same movie.
            Random random = new Random();
            if (!imageMedias.isEmpty()) {
                // IMAGE media win over BACKDROP; with three usable IMAGE entries, nextInt(3) picks
                // index 0, 1 or 2, and that URL is formatted at size w500.
                imageUrl = ImageUtils.formatTmdbUrl(imageMedias.get(random.nextInt(imageMedias.size())).getUrl(), "w500");
            } else if (!backdropMedias.isEmpty()) {
                // Backdrop URLs go to Glide as stored, without passing through formatTmdbUrl.
                imageUrl = backdropMedias.get(random.nextInt(backdropMedias.size())).getUrl();
            }
        }

        // Fallback: dùng poster/thumbnail nếu không lấy được ảnh từ medias
        if (imageUrl == null || imageUrl.isEmpty()) {
            String poster = movie.getPoster();
            // The poster is tried first, and the thumbnail only when the poster is null or empty.
            if (poster == null || poster.isEmpty()) {
                poster = movie.getThumbnail();
            }
            if (poster != null && !poster.isEmpty()) {
                imageUrl = ImageUtils.formatTmdbUrl(poster, "w500");
            }
        }

        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_placeholder_portrait)
                    .error(R.drawable.ic_placeholder_portrait)
                    .centerCrop()
                    .into(holder.imageMovie);
        } else {
            // With no URL from any source, the row shows the portrait placeholder without calling
            // Glide.
            holder.imageMovie.setImageResource(R.drawable.ic_placeholder_portrait);
        }

        // Click listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The listener receives the movie captured at bind time, not a position.
                listener.onMovieClick(movie);
            }
        });
    }

    @Override
    public int getItemCount() {
        return movies != null ? movies.size() : 0;
    }

    public Movie getItem(int pos) {
        // Out-of-range positions such as -1 or size() return null instead of throwing.
        if (pos >= 0 && pos < movies.size()) {
            return movies.get(pos);
        }
        return null;
    }

    static class MovieViewHolder extends RecyclerView.ViewHolder {
        ImageView imageMovie;
        TextView textTitle;

        public MovieViewHolder(@NonNull View itemView) {
            super(itemView);
            imageMovie = itemView.findViewById(R.id.imageMovie);
            textTitle = itemView.findViewById(R.id.textTitle);
        }
    }
}
