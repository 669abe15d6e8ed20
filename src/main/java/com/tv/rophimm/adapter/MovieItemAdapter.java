/*
 * Binds rows of movie cards whose layout is picked by a style code and a title flag, loads each
 * poster with Glide, and fills whichever optional views that layout contains. Every view in the
 * holder is looked up by id and may be absent, so each binding step checks for null first. Clicks
 * report the movie to one listener. Focus changes toggle a stroke view and report the movie, its
 * current position and the focus state to an optional second listener, which is set after
 * construction.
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
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.util.EpisodeTagHelper;
import com.tv.rophimm.util.ImageUtils;
import com.tv.rophimm.view.RoItemTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter cho danh sách phim (Nested Recycler)
 */
public class MovieItemAdapter extends RecyclerView.Adapter<MovieItemAdapter.MovieItemViewHolder> {

    /**
     * Style code read in onCreateViewHolder; the three-argument constructor passes style 0.
     */
    public static final int STYLE_FAVORITE = 10;

    private List<Movie> movies;
    private boolean showTitle;
    private int styleType;
    private OnMovieClickListener listener;
    private OnMovieFocusListener focusListener;

    public interface OnMovieClickListener {
        void onMovieClick(Movie movie);
    }

    public interface OnMovieFocusListener {
        void onMovieFocused(Movie movie, int position, boolean hasFocus);
    }

    public MovieItemAdapter(List<Movie> movies, boolean showTitle, OnMovieClickListener listener) {
        // Defaults styleType to 0, which falls through to the layouts chosen by showTitle.
        this(movies, showTitle, 0, listener);
    }

    public MovieItemAdapter(List<Movie> movies, boolean showTitle, int styleType, OnMovieClickListener listener) {
        // The caller's list is kept, not copied, so the caller's later edits show after a notify.
        // updateMovies swaps in a copy and leaves the list it was given untouched.
        this.movies = movies != null ? movies : new ArrayList<>();
        this.showTitle = showTitle;
        this.styleType = styleType;
        this.listener = listener;
    }

    public int getStyleType() {
        return styleType;
    }

    public void setOnMovieFocusListener(OnMovieFocusListener listener) {
        this.focusListener = listener;
    }

    public void updateMovies(List<Movie> newMovies) {
        // Unlike the constructor, this copies the list; a null list becomes empty and the whole
        // row is redrawn.
        this.movies = newMovies != null ? new ArrayList<>(newMovies) : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MovieItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId;
        // One style holds for the whole adapter, so every holder gets the same layout and viewType
        // is ignored; for example styleType 4 gives the rank layout, while styleType 0 with
        // showTitle false gives the no-title layout.
        if (styleType == STYLE_FAVORITE) {
            layoutId = R.layout.item_favorite;
        } else if (styleType == 4) {
            layoutId = R.layout.item_home_rank_nested;
        } else {
            layoutId = showTitle ? R.layout.item_home_nested : R.layout.item_home_no_title_nested;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new MovieItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MovieItemViewHolder holder, int position) {
        Movie movie = movies.get(position);
        if (movie == null) return;

        // Lấy URL poster từ movie
        String imageUrl = null;
        // The poster is tried first, then the thumbnail when the poster is null or empty; the
        // result is formatted at size w500.
        String poster = movie.getPoster();
        if (poster == null || poster.isEmpty()) {
            poster = movie.getThumbnail();
        }
        if (poster != null && !poster.isEmpty()) {
            imageUrl = ImageUtils.formatTmdbUrl(poster, "w500");
        }

        // Bind image
        ImageView imageView = holder.imageMovie != null ? holder.imageMovie : holder.imagePoster;
        // imageMovie is preferred, and imagePoster is used when the layout lacks imageMovie.
        if (imageUrl != null && !imageUrl.isEmpty() && imageView != null) {
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_placeholder_portrait)
                    .error(R.drawable.ic_placeholder_portrait)
                    .centerCrop()
                    .into(imageView);
        } else if (imageView != null) {
            // Clearing first cancels any Glide load still pending from this view's earlier item,
            // so that load cannot later replace the placeholder.
            Glide.with(holder.itemView.getContext()).clear(imageView);
            imageView.setImageResource(R.drawable.ic_placeholder_portrait);
        }

        // Bind movie name
        if (holder.textMovieName != null && movie.getName() != null) {
            holder.textMovieName.setText(movie.getName());
        }

        // Click listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMovieClick(movie);
            }
        });

        // Focus listener
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (holder.viewSelectedStroke != null) {
                holder.viewSelectedStroke.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
            if (focusListener != null) {
                // getAdapterPosition is read when focus changes rather than at bind, so it
                // reflects moves since binding; RecyclerView returns NO_POSITION when the holder
                // has no current position.
                focusListener.onMovieFocused(movie, holder.getAdapterPosition(), hasFocus);
            }
        });

        // Bind RoItemTag
        if (holder.roItemTag != null) {
            // The tag values come from EpisodeTagHelper and are passed unchanged to the view.
            EpisodeTagHelper.Tags tags = EpisodeTagHelper.getTags(movie);
            holder.roItemTag.setTags(tags.lt, tags.tm, tags.pd);
        }

        // Bind rank number
        if (holder.textRank != null) {
            // The rank is one-based: position 0 shows "1" and position 9 shows "10".
            holder.textRank.setText(String.valueOf(position + 1));
        }

        // Bind English name
        if (holder.textMovieNameEng != null) {
            // Set even when the original name is null, in which case TextView shows empty text.
            holder.textMovieNameEng.setText(movie.getOriginName());
        }

    }

    @Override
    public int getItemCount() {
        return movies != null ? movies.size() : 0;
    }

    static class MovieItemViewHolder extends RecyclerView.ViewHolder {
        View viewFocusBorder;
        ImageView imagePoster;
        ImageView imageMovie;
        TextView textMovieName;
        TextView textMovieNameEng;
        TextView textRank;
        View viewSelectedStroke;
        RoItemTag roItemTag;

        public MovieItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // Each lookup returns null when the inflated layout lacks that id, and the bind steps
            // rely on this to skip the matching part.
            imagePoster = itemView.findViewById(R.id.imagePoster);
            imageMovie = itemView.findViewById(R.id.imageMovie);
            textMovieName = itemView.findViewById(R.id.textMovieName);
            textMovieNameEng = itemView.findViewById(R.id.textMovieNameEng);
            textRank = itemView.findViewById(R.id.textRank);
            roItemTag = itemView.findViewById(R.id.roItemTag);
            viewSelectedStroke = itemView.findViewById(R.id.viewSelectedStroke);
        }
    }
}
