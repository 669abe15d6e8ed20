/*
 * Drives a vertical list of home rows. Each row has a title and a nested horizontal
 * DpadRecyclerView, and the nested adapter depends on the section type: topics, continue-watching
 * history, hot movies, or a styled movie collection. Section lists come in through updateSections,
 * or through updateCollections, which wraps collections first. The new list is diffed against the
 * old one so unchanged rows keep their bound state. Every row uses the same layout, so binding
 * reuses a holder's nested adapter when its kind matches and builds a new one otherwise. Each row
 * has one selection overlay, which the nested focus listeners resize, show and hide, and focus
 * gains are passed to per-kind outer listeners.
 */
package com.tv.rophimm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.rubensousa.dpadrecyclerview.ChildAlignment;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.rubensousa.dpadrecyclerview.ParentAlignment;
import com.tv.rophimm.R;
import com.tv.rophimm.model.Collection;
import com.tv.rophimm.model.Episode;
import com.tv.rophimm.model.History;
import com.tv.rophimm.model.HomeSection;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.SectionViewHolder> {

    /**
     * Only ever replaced by updateSections, never edited in place. The diff callback relies on
     * this, because it keeps reading the old list while comparing.
     */
    private List<HomeSection> sections = new ArrayList<>();
    private OnMovieClickListener movieClickListener;
    private OnTopicClickListener topicClickListener;
    /**
     * Passed to the collection and history row adapters. Hot-movie rows always build theirs with
     * titles off.
     */
    private boolean showMovieTitle;
    /**
     * Outer listeners for hot-movie, collection and history rows. They hear only focus gains,
     * always with hasFocus true. The nested focus lambdas read these fields when focus changes, so
     * setting one after rows are bound still takes effect.
     */
    private MovieItemAdapter.OnMovieFocusListener hotMovieFocusListener;
    private MovieItemAdapter.OnMovieFocusListener collectionMovieFocusListener;
    private MovieItemAdapter.OnMovieFocusListener historyMovieFocusListener;

    public interface OnMovieClickListener {
        void onMovieClick(Movie movie);
    }

    public interface OnTopicClickListener {
        void onTopicClick(Topic topic);
    }

    public CollectionAdapter(boolean showMovieTitle, OnMovieClickListener listener) {
        this.showMovieTitle = showMovieTitle;
        this.movieClickListener = listener;
    }

    /**
     * Read when a topic is clicked, not when the row is bound, so it may be set at any time.
     */
    public void setOnTopicClickListener(OnTopicClickListener listener) {
        this.topicClickListener = listener;
    }

    public void setHotMovieFocusListener(MovieItemAdapter.OnMovieFocusListener listener) {
        this.hotMovieFocusListener = listener;
    }

    public void setCollectionMovieFocusListener(MovieItemAdapter.OnMovieFocusListener listener) {
        this.collectionMovieFocusListener = listener;
    }

    public void setHistoryMovieFocusListener(MovieItemAdapter.OnMovieFocusListener listener) {
        this.historyMovieFocusListener = listener;
    }

    /**
     * Update with home sections
     */
    public void updateSections(List<HomeSection> newSections) {
        // The old list is captured before the field is swapped. The diff callback reads the field
        // as the new list, so the assignment must come first. The dispatch must come after it, so
        // that getItemCount already reports the new size.
        final List<HomeSection> oldSections = this.sections;
        this.sections = newSections != null ? new ArrayList<>(newSections) : new ArrayList<>();
        
        // With no rows shown yet there is nothing to animate, so a full refresh takes the place of
        // the diff.
        if (oldSections == null || oldSections.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        
        // The diff runs synchronously right here, and the notify calls it dispatches change the
        // UI, so this method belongs on the main thread.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldSections.size();
            }

            @Override
            public int getNewListSize() {
                return sections.size();
            }

            // Sections of different types are never the same row. A non-collection section matches
            // any other section of its type, so old [HOT, TOPICS] against new [TOPICS, HOT] is
            // seen as the two rows moving.
            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                HomeSection oldSection = oldSections.get(oldItemPosition);
                HomeSection newSection = sections.get(newItemPosition);
                if (oldSection.getType() != newSection.getType()) return false;
                
                // Collection sections are matched by id, then by name
                if (oldSection.getType() == HomeSection.TYPE_COLLECTION) {
                    Collection oldCollection = oldSection.getCollection();
                    Collection newCollection = newSection.getCollection();
                    // When the old collection has a null id, the names are compared instead. If
                    // the id and the name are both null, or either collection is null, the rows
                    // match on type alone.
                    if (oldCollection != null && newCollection != null && oldCollection.getId() != null) {
                        return oldCollection.getId().equals(newCollection.getId());
                    }
                    if (oldCollection != null && newCollection != null && oldCollection.getName() != null) {
                         return oldCollection.getName().equals(newCollection.getName());
                    }
                }
                return oldSection.getType() == newSection.getType();
            }

            // Item counts are compared first. The last non-null list wins: histories over topics,
            // topics over movies. Then the lists themselves: a row is unchanged only while its
            // movies, topics and histories are the same items in the same order. Rebuilt sections
            // share the lists that were not reloaded, so only reloaded rows are rebound.
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                HomeSection oldSection = oldSections.get(oldItemPosition);
                HomeSection newSection = sections.get(newItemPosition);
                
                if (oldSection.getType() != newSection.getType()) return false;
                
                int oldCount = oldSection.getMovies() != null ? oldSection.getMovies().size() : 0;
                int newCount = newSection.getMovies() != null ? newSection.getMovies().size() : 0;
                
                oldCount = oldSection.getTopics() != null ? oldSection.getTopics().size() : oldCount;
                newCount = newSection.getTopics() != null ? newSection.getTopics().size() : newCount;
                
                oldCount = oldSection.getHistories() != null ? oldSection.getHistories().size() : oldCount;
                newCount = newSection.getHistories() != null ? newSection.getHistories().size() : newCount;
                
                return oldCount == newCount
                        && Objects.equals(oldSection.getMovies(), newSection.getMovies())
                        && Objects.equals(oldSection.getTopics(), newSection.getTopics())
                        && Objects.equals(oldSection.getHistories(), newSection.getHistories());
            }
        });
        
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * onCreateViewHolder ignores this value and inflates one layout for all types, so a holder
     * bound to one section type may later be rebound as another. Positions past the end report 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (sections == null || position >= sections.size()) {
            return 0;
        }
        return sections.get(position).getType();
    }

    /**
     * Update movie collections
     */
    public void updateCollections(List<Collection> collectionList) {
        // Every existing section, of any type, is replaced by one collection section per entry, in
        // list order. A null list clears the adapter.
        List<HomeSection> newSections = new ArrayList<>();
        if (collectionList != null) {
            for (Collection collection : collectionList) {
                newSections.add(HomeSection.collection(collection));
            }
        }
        updateSections(newSections);
    }

    @NonNull
    @Override
    public SectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_row, parent, false);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SectionViewHolder holder, int position) {
        // Reset alpha of recycled rows
        holder.itemView.setAlpha(1f);
        
        HomeSection section = sections.get(position);
        if (section == null) {
            return;
        }

        int type = section.getType();
        // Hot movie rows hide the title with GONE so it takes no space. A null title shows no text.
        boolean shouldHideTitle = (type == HomeSection.TYPE_HOT_MOVIES);

        if (holder.textView != null) {
            holder.textView.setVisibility(shouldHideTitle ? View.GONE : View.VISIBLE);
            if (!shouldHideTitle) {
                holder.textView.setText(section.getTitle());
            }
        }

        if (holder.recyclerView == null) {
            return;
        }

        // Nested adapters are matched by class, and a collection's also by style. When one is
        // reused, only its data is replaced; its listeners and title setting stay as they were
        // when first built for this holder.
        RecyclerView.Adapter existingAdapter = holder.recyclerView.getAdapter();

        // Handle based on section type
        switch (type) {
            case HomeSection.TYPE_TOPICS:
                if (existingAdapter instanceof TopicItemAdapter) {
                    ((TopicItemAdapter) existingAdapter).updateTopics(section.getTopics());
                } else {
                    bindTopicsRow(holder, section);
                }
                break;

            // The reuse path gets the converted Movie list, so updateMovies receives items that
            // already carry watch progress.
            case HomeSection.TYPE_HISTORY:
                List<Movie> historyMovies = convertHistoryToMovies(section.getHistories());
                if (existingAdapter instanceof MovieItemAdapter) {
                    ((MovieItemAdapter) existingAdapter).updateMovies(historyMovies);
                } else {
                    bindHistoryRow(holder, section);
                }
                break;

            case HomeSection.TYPE_HOT_MOVIES:
                if (existingAdapter instanceof MovieItemAdapter) {
                    ((MovieItemAdapter) existingAdapter).updateMovies(section.getMovies());
                } else {
                    bindHotMoviesRow(holder, section);
                }
                break;

            case HomeSection.TYPE_COLLECTION:
            default:
                // A null collection or a null style counts as style 0, the same default
                // bindCollectionRow uses. This way the reuse check and a fresh build agree on the
                // style.
                Integer style = section.getCollection() != null ? section.getCollection().getStyle() : null;
                if (existingAdapter instanceof MovieItemAdapter
                        && ((MovieItemAdapter) existingAdapter).getStyleType() == (style != null ? style : 0)) {
                    ((MovieItemAdapter) existingAdapter).updateMovies(section.getMovies());
                } else {
                    bindCollectionRow(holder, section);
                }
                break;
        }
    }

    /**
     * Convert History items to Movie objects for display
     */
    private List<Movie> convertHistoryToMovies(List<History> histories) {
        // Null input gives an empty list rather than null, so the MovieItemAdapter always receives
        // a list.
        if (histories == null) {
            return new ArrayList<>();
        }
        List<Movie> movies = new ArrayList<>();
        for (History history : histories) {
            // Histories without a movie are dropped, so the row can be shorter than the history
            // list.
            if (history.getMovie() != null) {
                Movie movie = history.getMovie();
                // Set watch progress from first episode
                if (history.getEpisodes() != null && !history.getEpisodes().isEmpty()) {
                    // Only the first episode's progress is used. Times arrive as strings and are
                    // parsed as floats, with null read as 0. The setters run in order, so with
                    // currentTime "12.5" and duration "abc" the position 12.5 is set, while the
                    // duration and episode name are not set on this pass.
                    Episode ep = history.getEpisodes().get(0);
                    try {
                        float position = ep.getCurrentTime() != null ? Float.parseFloat(ep.getCurrentTime()) : 0;
                        movie.setContinuePosition(position);
                        float duration = ep.getDuration() != null ? Float.parseFloat(ep.getDuration()) : 0;
                        movie.setContinueDuration(duration);
                        movie.setContinueEpisode(ep.getName());
                    } catch (NumberFormatException e) {
                        // Ignore parsing errors
                    }
                }
                movies.add(movie);
            }
        }
        return movies;
    }

    /**
     * Bind Hot Movies row
     */
    private void bindHotMoviesRow(SectionViewHolder holder, HomeSection section) {
        if (section.getMovies() == null) {
            return;
        }
        
        // Hot rows pass false for titles whatever showMovieTitle says. Their clicks go to the same
        // movie listener as the other rows.
        MovieItemAdapter movieAdapter = new MovieItemAdapter(section.getMovies(), false, movie -> {
            if (movieClickListener != null) {
                movieClickListener.onMovieClick(movie);
            }
        });
        
        // On focus gain the shared overlay is sized to dp_340 by dp_190 and given the no-title
        // background before it is shown. This matters because the holder may have come from
        // another row kind with a different size or background.
        movieAdapter.setOnMovieFocusListener((movie, position, hasFocus) -> {
            if (holder.selectionOverlayView != null) {
                if (hasFocus) {
                    ViewGroup.LayoutParams lp = holder.selectionOverlayView.getLayoutParams();
                    if (lp != null) {
                        lp.width = holder.itemView.getResources().getDimensionPixelSize(R.dimen.dp_340);
                        lp.height = holder.itemView.getResources().getDimensionPixelSize(R.dimen.dp_190);
                        holder.selectionOverlayView.setLayoutParams(lp);
                    }
                    holder.selectionOverlayView.setBackgroundResource(R.drawable.bg_home_movie_no_title_focused);
                    holder.selectionOverlayView.setVisibility(View.VISIBLE);
                } else {
                    // The hide is posted rather than done at once. When focus moves between items
                    // of this row, the loss arrives first. By the time the posted check runs, the
                    // row holds focus again, so the overlay stays up.
                    holder.selectionOverlayView.post(() -> {
                        if (holder.recyclerView != null && !holder.recyclerView.hasFocus()) {
                            holder.selectionOverlayView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
            // Only gains are forwarded, so outer listeners never hear of focus leaving a row.
            if (hasFocus && hotMovieFocusListener != null) hotMovieFocusListener.onMovieFocused(movie, position, true);
        });
        holder.recyclerView.setAdapter(movieAdapter);
    }

    /**
     * Bind Topics row
     */
    private void bindTopicsRow(SectionViewHolder holder, HomeSection section) {
        if (section.getTopics() == null) {
            return;
        }
        
        // Hide the border overlay view completely for topics row
        if (holder.selectionOverlayView != null) {
            // Topic rows get no focus listener, so the overlay stays hidden while their items have
            // focus.
            holder.selectionOverlayView.setVisibility(View.INVISIBLE);
        }
        
        TopicItemAdapter topicAdapter = new TopicItemAdapter(section.getTopics(), topic -> {
            if (topicClickListener != null) {
                topicClickListener.onTopicClick(topic);
            }
        });
        holder.recyclerView.setAdapter(topicAdapter);
    }

    /**
     * Bind Movie Collection row, with focus listener for collections
     */
    private void bindCollectionRow(SectionViewHolder holder, HomeSection section) {
        if (section.getMovies() == null) {
            return;
        }

        // Style stays 0 when the collection or its style is null. The same value chooses the
        // overlay height and the favorite handling below.
        int style = 0;
        if (section.getCollection() != null && section.getCollection().getStyle() != null) {
            style = section.getCollection().getStyle();
        }

    
        // STYLE_FAVORITE rows don't use the border overlay
        if (style == MovieItemAdapter.STYLE_FAVORITE && holder.selectionOverlayView != null) {
            // Hidden at bind time, so an overlay left visible by this holder's previous row does
            // not stay on screen.
            holder.selectionOverlayView.setVisibility(View.INVISIBLE);
        }

        final int finalStyle = style;
        MovieItemAdapter movieAdapter = new MovieItemAdapter(section.getMovies(), showMovieTitle, style, movie -> {
            if (movieClickListener != null) {
                movieClickListener.onMovieClick(movie);
            }
        });

        movieAdapter.setOnMovieFocusListener((movie, position, hasFocus) -> {
            if (holder.selectionOverlayView != null) {
                // STYLE_FAVORITE rows never show the overlay; a focus gain there takes the posted-hide
                // branch.
                if (hasFocus && finalStyle != MovieItemAdapter.STYLE_FAVORITE) {
                    ViewGroup.LayoutParams lp = holder.selectionOverlayView.getLayoutParams();
                    if (lp != null) {
                        lp.width = holder.itemView.getResources().getDimensionPixelSize(R.dimen.dp_340);
                        // Style 4 rows get the taller dp_210 overlay. The other styles that reach
                        // this branch use dp_190.
                        int height = (finalStyle == 4) ?
                                R.dimen.dp_210 : R.dimen.dp_190;
                        lp.height = holder.itemView.getResources().getDimensionPixelSize(height);
                        holder.selectionOverlayView.setLayoutParams(lp);
                    }
                    holder.selectionOverlayView.setBackgroundResource(R.drawable.bg_outline_white_stroke_4dp_corners_12dp);
                    holder.selectionOverlayView.setVisibility(View.VISIBLE);
                } else {
                    holder.selectionOverlayView.post(() -> {
                        if (holder.recyclerView != null && !holder.recyclerView.hasFocus()) {
                            holder.selectionOverlayView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }

            if (hasFocus && collectionMovieFocusListener != null) collectionMovieFocusListener.onMovieFocused(movie, position, true);
        });
        holder.recyclerView.setAdapter(movieAdapter);
    }

    /**
     * Bind Continue Watching row
     */
    private void bindHistoryRow(SectionViewHolder holder, HomeSection section) {
        if (section.getHistories() == null) {
            return;
        }

        // Convert histories to movies with watch progress
        List<Movie> movies = convertHistoryToMovies(section.getHistories());

        // Built with style 0 and the shared title setting. The progress fields set by
        // convertHistoryToMovies travel on the Movie objects passed in.
        MovieItemAdapter movieAdapter = new MovieItemAdapter(movies, showMovieTitle, 0, movie -> {
            if (movieClickListener != null) {
                movieClickListener.onMovieClick(movie);
            }
        });

        // Same sizing, posted hide and gain-only forwarding as hot rows, but with the white
        // outline background that collection rows use.
        movieAdapter.setOnMovieFocusListener((movie, position, hasFocus) -> {
            if (holder.selectionOverlayView != null) {
                if (hasFocus) {
                    ViewGroup.LayoutParams lp = holder.selectionOverlayView.getLayoutParams();
                    if (lp != null) {
                        lp.width = holder.itemView.getResources().getDimensionPixelSize(R.dimen.dp_340);
                        lp.height = holder.itemView.getResources().getDimensionPixelSize(R.dimen.dp_190);
                        holder.selectionOverlayView.setLayoutParams(lp);
                    }
                    holder.selectionOverlayView.setBackgroundResource(R.drawable.bg_outline_white_stroke_4dp_corners_12dp);
                    holder.selectionOverlayView.setVisibility(View.VISIBLE);
                } else {
                    holder.selectionOverlayView.post(() -> {
                        if (holder.recyclerView != null && !holder.recyclerView.hasFocus()) {
                            holder.selectionOverlayView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
            if (hasFocus && historyMovieFocusListener != null) historyMovieFocusListener.onMovieFocused(movie, position, true);
        });
        holder.recyclerView.setAdapter(movieAdapter);
    }

    @Override
    public int getItemCount() {
        return sections != null ? sections.size() : 0;
    }

    /**
     * One holder per home row, with its views looked up once. recyclerView is configured here with
     * no null check, so the item layout must contain it.
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        DpadRecyclerView recyclerView;
        /**
         * A single overlay per row, drawn over the focused item instead of one per item. The
         * nested focus listeners resize, restyle and toggle it.
         */
        View selectionOverlayView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            selectionOverlayView = itemView.findViewById(R.id.selectionOverlayView);
            // The focused item sits at the row's start, under the row's one selection overlay.
            recyclerView.setParentAlignment(new ParentAlignment(ParentAlignment.Edge.MIN,
                    recyclerView.getPaddingStart(), 0f, false, false), false);
            // Child alignment 0 pins each item's own start edge to that anchor.
            recyclerView.setChildAlignment(new ChildAlignment(0, 0f, false, false, false), false);
        }
    }
}
