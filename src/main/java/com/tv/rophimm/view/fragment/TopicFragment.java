/*
 * A TV screen shows a seven-column grid of movies for one category, topic, type or language, with
 * filter chips above it and paged loading as focus nears the end. onCreate reads the arguments
 * into slug, type, title and filter enums; onViewCreated binds views, builds the filter groups and
 * starts the first load. Each filter pick or near-end focus calls loadMovies, which picks one of
 * four MovieApiService calls by type. Replies pass through updateUI or handleError on the main
 * thread. The MotionLayout header collapses once focus leaves the first row, and its progress and
 * focus are kept across view rebuilds.
 */
package com.tv.rophimm.view.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.rubensousa.dpadrecyclerview.ChildAlignment;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.rubensousa.dpadrecyclerview.ParentAlignment;
import com.tv.rophimm.R;
import com.tv.rophimm.adapter.FilterGroupAdapter;
import com.tv.rophimm.adapter.MovieItemAdapter;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.common.MovieType;
import com.tv.rophimm.common.OrderType;
import com.tv.rophimm.common.SubtitleType;
import com.tv.rophimm.model.FilterGroup;
import com.tv.rophimm.model.FilterOption;
import com.tv.rophimm.model.Genre;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.MoviePaginationResponse;
import com.tv.rophimm.model.Topic;
import com.tv.rophimm.view.RoBackButton;
import com.tv.rophimm.view.RoLabelTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class TopicFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "TopicFragment";
    private RoBackButton buttonBack;
    private RoLabelTextView textTitle;
    private MotionLayout motionLayout;
    private DpadRecyclerView recyclerContent;
    private DpadRecyclerView recyclerFilter;
    private FilterGroupAdapter filterAdapter;
    private MovieItemAdapter movieAdapter;
    /**
     * Passed to MovieItemAdapter once and never reassigned; updateUI only changes it in place with
     * clear and addAll, then sends the matching notify call.
     */
    private final List<Movie> movieItems = new ArrayList<>();
    private ImageView imageNotFound;
    private RoLabelTextView textNoResult;

    // bộ lọc
    private MovieType movieType = MovieType.NONE;
    private OrderType order = OrderType.NONE;
    private SubtitleType subtitleType = SubtitleType.NONE;

    /**
     * slug and type together choose the endpoint in loadMovies; if either is missing or type
     * matches no branch, no request is sent and the no-result view is shown.
     */
    private String slug;
    private String type;
    private String titleStr;

    /**
     * Both values outlive the view because onDestroyView writes them and the next onViewCreated
     * reads them, so returning to this fragment restores the header and the focus on the back
     * button.
     */
    private int lastFocusedViewId = R.id.buttonBack;
    private float savedProgress = 0f;

    // phân trang
    private int currentPage = 1;
    /**
     * Starts at 1, so the near-end check in the focus listener cannot fire before the first reply
     * sets the real page count.
     */
    private int totalPage = 1;

    /**
     * Keeps the focus listener from starting a second next-page load while one is in flight; every
     * reply path and the no-request branch reset it.
     */
    private boolean isLoading = false;
    /** Counts the loads sent; a reply is taken only from the latest one. */
    private volatile int loadCount;

    private View layoutLoading;
    private ObjectAnimator loadingAnimator;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // nhận tham số ban đầu
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, slug stays null, and loadMovies shows
        // the no-result view.
        if (getArguments() != null) {
            titleStr = getArguments().getString("title");

            Genre genre = getArguments().getParcelable("genre");
            Topic topic = getArguments().getParcelable("topic");

            // lấy trạng thái bộ lọc từ arguments
            if (getArguments().containsKey("movieType")) {
                this.movieType =
                        (MovieType) getArguments().getSerializable("movieType");
            }

            if (getArguments().containsKey("order")) {
                this.order =
                        (OrderType) getArguments().getSerializable("order");
            }
            if (getArguments().containsKey("subtitleType")) {
                this.subtitleType =
                        (SubtitleType) getArguments().getSerializable("subtitleType");
            }
            // Explicit type and slug are read first, so a Genre or Topic argument below overrides
            // them; a genre argument gives type "category" whatever "type" held.
            if (getArguments().containsKey("type")) {
                type = getArguments().getString("type");
                slug = getArguments().getString("slug");
            }

            // xác định loại nội dung từ genre, topic
            if (genre != null) {
                slug = genre.getSlug();
                type = "category";
                // An explicit "title" argument wins; the genre or topic name is used only when no
                // title was passed.
                if (titleStr == null)
                    titleStr = genre.getName();
            } else if (topic != null) {
                slug = topic.getSlug();
                type = "topic";
                if (titleStr == null)
                    titleStr = topic.getName();
            }
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_topic, container, false);
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        // đổi background theo trạng thái premium
        SharedPreferences sharedPreferences
                = requireContext().getSharedPreferences(
                "auth",
                Context.MODE_PRIVATE
        );
        // A missing preference reads as false, which gives the standard background.
        boolean isPremium = sharedPreferences.getBoolean("user_is_premium", false);
        if (isPremium) {
            view.setBackgroundResource(R.color.colorBackgroundRox);
        } else {
            view.setBackgroundResource(R.color.colorBackground);
        }

        // ánh xạ view
        buttonBack = view.findViewById(R.id.buttonBack);
        textTitle = view.findViewById(R.id.textTopicTitle);
        recyclerContent = view.findViewById(R.id.recyclerContent);
        recyclerFilter = view.findViewById(R.id.recyclerFilter);
        imageNotFound = view.findViewById(R.id.imageNotFound);
        textNoResult = view.findViewById(R.id.textNoResult);
        motionLayout = view.findViewById(R.id.motionLayout);
        layoutLoading = view.findViewById(R.id.layoutLoading);

        // The adapter is created on every view creation but reuses the same movieItems list, so
        // items loaded before the view was destroyed are still in it.
        recyclerContent.setAdapter(movieAdapter =
                new MovieItemAdapter(movieItems, true, MovieItemAdapter.STYLE_FAVORITE, this::onMovieClick));

        // Must run after recyclerFilter is bound, since setupFilters returns at once while it is
        // null.
        setupFilters();

        // set tiêu đề
        if (titleStr != null)
            textTitle.setText(titleStr);
        // Only the default case, focus on the back button, is restored here; any other saved id
        // leaves focus where the layout puts it.
        if (lastFocusedViewId == R.id.buttonBack) {
            buttonBack.requestFocus();
        }

        recyclerContent.setHasFixedSize(true);
        recyclerContent.setSpanCount(7);

        recyclerContent.setChildAlignment(
                new ChildAlignment(
                        0,
                        0f,
                        true,
                        false,
                        false
                ),
                false
        );

        recyclerContent.setParentAlignment(
                new ParentAlignment(
                        ParentAlignment.Edge.NONE,
                        0,
                        0f,
                        true,
                        false
                ),
                false
        );

        // Drives both the header collapse and paging from the focused grid position.
        recyclerContent.addOnViewFocusedListener((viewHolder, focusedView) -> {
            if (viewHolder == null) return;

            int position = viewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;

            // hàng hiện tại (7 item mỗi hàng)
            int currentRow = position / 7;
            if (currentRow <= 0) {
                // The state checks keep each transition, alignment change and back-button relabel
                // from repeating on every focus move within the same zone.
                if (motionLayout.getCurrentState() != R.id.expanded) {
                    motionLayout.transitionToStart();
                    recyclerContent.setChildAlignment(new ChildAlignment(0, 0f, true, false, false), false);
                    buttonBack.setTitle(getString(R.string.label_topic));
                    buttonBack.setIcon(R.drawable.ic_back);
                }
            } else {
                if (motionLayout.getCurrentState() != R.id.collapsed) {
                    motionLayout.transitionToEnd();
                    // The negative dp_79 offset moves the focused item up by that amount while the
                    // header is collapsed; applyBackButtonState applies the same offset on
                    // restore.
                    recyclerContent.setChildAlignment(new ChildAlignment(
                            -getResources().getDimensionPixelSize(R.dimen.dp_79),
                            0f, true, false, false
                    ), false);
                    buttonBack.setTitle(textTitle.getText().toString());
                    buttonBack.setIcon(R.drawable.ic_arrow_top);
                }
            }

            // lazy load
            int threshold = 7; // kích hoạt khi còn 7 item cuối
            // With 28 items loaded, focus at position 21 or later (28 - 7) asks for the next page,
            // but only while no load is running and pages remain.
            if (position >= movieAdapter.getItemCount() - threshold && !isLoading) {
                if (currentPage < totalPage) {
                    isLoading = true;
                    // The page is advanced before the request; onSuccess then replaces it with the
                    // page number the server returns.
                    currentPage++;
                    loadMovies(true);
                }
            }
        });

        // back button click
        buttonBack.setOnClickListener(this);
        // The first load runs on every view creation, so returning to this screen fetches page 1
        // again with the current filters.
        loadMovies(false);

        // restore trạng thái từ savedProgress nếu có
        motionLayout.setProgress(savedProgress);
        applyBackButtonState(savedProgress);
    }

    @Override
    public void onDestroyView() {
        // The fragment instance and its fields can outlive its view, so the progress is saved here
        // for the next onViewCreated.
        if (motionLayout != null)
            savedProgress = motionLayout.getProgress();

        if (motionLayout != null) {
            // Only direct children of motionLayout are checked, so the id stored is that of the
            // child holding focus, not the deeper focused view.
            int childCount = motionLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = motionLayout.getChildAt(i);
                if (child.hasFocus()) {
                    lastFocusedViewId = child.getId();
                    break;
                }
            }
        }

        // Cancels the repeating alpha animation before the view it targets goes away.
        stopLoadingAnimation();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view that registers this listener, so any other id is
        // ignored.
        if (v != null && v.getId() == R.id.buttonBack) {
            Navigation.findNavController(requireView()).popBackStack();
        }
    }

    /**
     * Only a fully collapsed header (progress 1) gets the collapsed look; any partial progress
     * such as 0.5 is treated as expanded.
     */
    private void applyBackButtonState(float progress) {
        if (progress >= 1f) {
            int offset = -getResources().getDimensionPixelSize(R.dimen.dp_79);
            recyclerContent.setChildAlignment(
                    new ChildAlignment(
                            offset, 0f, true, false, false
                    ),
                    false
            );
            buttonBack.setTitle(
                    textTitle.getText().toString()
            );
            buttonBack.setIcon(
                    R.drawable.ic_arrow_top
            );
        } else {
            recyclerContent.setChildAlignment(
                    new ChildAlignment(
                            0, 0f, true, false, false
                    ),
                    false
            );
            buttonBack.setTitle(
                    getString(R.string.label_topic)
            );
            buttonBack.setIcon(
                    R.drawable.ic_back
            );
        }
    }

    private void setupFilters() {
        if (recyclerFilter == null)
            return;

        List<FilterGroup> filterGroups = new ArrayList<>();

        // A "type" screen gets no movie-type group, matching getMoviesByType, which takes no
        // movieType.
        if (!Objects.equals(type, "type"))
            filterGroups.add(
                    // thêm nhóm filter (loại phim)
                    new FilterGroup("Loại phim",
                            Arrays.asList(
                                    new FilterOption(
                                            "Tất cả",
                                            "movie_none",
                                            this.movieType == MovieType.NONE
                                    ),
                                    new FilterOption(
                                            "Phim bộ",
                                            "series",
                                            this.movieType == MovieType.SERIES
                                    ),
                                    new FilterOption(
                                            "Phim lẻ",
                                            "movie",
                                            this.movieType == MovieType.MOVIE
                                    )
                            )
                    )
            );

        // The sort group is always shown; "Mới nhất" is marked selected both for NONE and LATEST,
        // so a fresh screen shows it as the active sort.
        filterGroups.add(
                // thêm nhóm filter (sắp xếp)
                new FilterGroup("Sắp xếp",
                        Arrays.asList(
                                new FilterOption(
                                        "Mới nhất",
                                        "latest",
                                        this.order == OrderType.NONE || this.order == OrderType.LATEST
                                ),
                                new FilterOption(
                                        "Hot",
                                        "hot",
                                        this.order == OrderType.HOT
                                ),
                                new FilterOption(
                                        "Lượt xem",
                                        "top_view",
                                        this.order == OrderType.TOP_VIEW
                                )
                        )
                )
        );

        // A "language" screen gets no subtitle group, matching getMoviesByLanguage, which takes no
        // subtitleType.
        if (!Objects.equals(type, "language"))
            filterGroups.add(
                    new FilterGroup("Phiên bản",
                            Arrays.asList(
                                    new FilterOption(
                                            "Tất cả",
                                            "subtitle_none",
                                            this.subtitleType == SubtitleType.NONE
                                    ),
                                    new FilterOption(
                                            "Phụ đề",
                                            "pd",
                                            this.subtitleType == SubtitleType.PD
                                    ),
                                    new FilterOption(
                                            "Lồng tiếng",
                                            "lt",
                                            this.subtitleType == SubtitleType.LT
                                    ),
                                    new FilterOption(
                                            "Thuyết minh",
                                            "tm",
                                            this.subtitleType == SubtitleType.TM
                                    ),
                                    new FilterOption(
                                            "Thuyết minh Bắc",
                                            "tmb",
                                            this.subtitleType == SubtitleType.TMB
                                    ),
                                    new FilterOption(
                                            "Thuyết minh Nam",
                                            "tmn",
                                            this.subtitleType == SubtitleType.TMN
                                    )
                            )
                    )
            );

        // thêm adapter cho bộ lọc
        filterAdapter = new FilterGroupAdapter(filterGroups, filterOption -> {
            // Each option's value maps to an enum by upper-casing, so "top_view" becomes TOP_VIEW
            // and "tmb" becomes TMB; the two "_none" values are handled by name because they map
            // to NONE.
            String value = filterOption.getValue();
            if (value.isEmpty()) return;

            if (value.equals("latest") || value.equals("hot") || value.equals("top_view")) {
                this.order = OrderType.valueOf(value.toUpperCase());
            } else if (value.equals("series") || value.equals("movie")) {
                this.movieType = MovieType.valueOf(value.toUpperCase());
            } else if (value.equals("movie_none")) {
                this.movieType = MovieType.NONE;
            } else if (value.equals("pd") || value.equals("lt") || value.equals("tmb") || value.equals("tmn") || value.equals("tm")) {
                this.subtitleType = SubtitleType.valueOf(value.toUpperCase());
            } else if (value.equals("subtitle_none")) {
                this.subtitleType = SubtitleType.NONE;
            }

            // Any filter pick restarts at page 1 and replaces the grid; loadMovies(false) also
            // raises loadCount, so replies still arriving for the earlier filters are dropped.
            currentPage = 1;
            loadMovies(false);
        });

        recyclerFilter.setAdapter(filterAdapter);
        recyclerFilter.setHasFixedSize(true);
    }

    private void loadMovies(boolean isLoadMore) {
        // The number is taken before the request, so each callback can tell whether a newer load
        // began after it was sent.
        final int load = ++loadCount;
        // A next-page load keeps the grid visible and shows no spinner; only a fresh load clears
        // to the loading view.
        if (!isLoadMore) {
            currentPage = 1;
            isLoading = true;
            showLoading(true);
        }

        // Each branch passes the same page and sort but differs in filters: category and topic
        // send all three, type omits movieType and language omits subtitleType.
        if (slug != null && Objects.equals(type, "category")) {
            apiService.getMoviesByCategory(slug, currentPage, this.order, this.subtitleType, this.movieType, new MovieApiService.ApiCallback<MoviePaginationResponse>() {
                @Override
                public void onSuccess(MoviePaginationResponse result) {
                    if (load != loadCount) return; // a later load (a new filter) replaced this one
                    isLoading = false;

                    // Storing the server's total and page here is what bounds the next-page check
                    // in the focus listener.
                    totalPage = result.getTotalPage();
                    currentPage = result.getPage();

                    updateUI(result.getMovies(), isLoadMore);
                }

                @Override
                public void onError(String error) {
                    if (load != loadCount) return;
                    isLoading = false;
                    handleError(error);
                }
            });
        } else if (slug != null && Objects.equals(type, "topic")) {
            apiService.getMoviesByTopic(slug, currentPage, this.order, this.subtitleType, this.movieType, new MovieApiService.ApiCallback<MoviePaginationResponse>() {
                @Override
                public void onSuccess(MoviePaginationResponse result) {
                    if (load != loadCount) return; // a later load (a new filter) replaced this one
                    isLoading = false;

                    totalPage = result.getTotalPage();
                    currentPage = result.getPage();

                    updateUI(result.getMovies(), isLoadMore);
                }

                @Override
                public void onError(String error) {
                    if (load != loadCount) return;
                    isLoading = false;
                    handleError(error);
                }
            });
        } else if (slug != null && Objects.equals(type, "type")) {
            apiService.getMoviesByType(slug, currentPage, this.order, this.subtitleType, new MovieApiService.ApiCallback<MoviePaginationResponse>() {
                @Override
                public void onSuccess(MoviePaginationResponse result) {
                    if (load != loadCount) return; // a later load (a new filter) replaced this one
                    isLoading = false;

                    totalPage = result.getTotalPage();
                    currentPage = result.getPage();

                    updateUI(result.getMovies(), isLoadMore);
                }

                @Override
                public void onError(String error) {
                    if (load != loadCount) return;
                    isLoading = false;
                    handleError(error);
                }
            });
        } else if (slug != null && Objects.equals(type, "language")) {
            apiService.getMoviesByLanguage(slug, currentPage, this.order, this.movieType, new MovieApiService.ApiCallback<MoviePaginationResponse>() {
                @Override
                public void onSuccess(MoviePaginationResponse result) {
                    if (load != loadCount) return; // a later load (a new filter) replaced this one
                    isLoading = false;

                    totalPage = result.getTotalPage();
                    currentPage = result.getPage();

                    updateUI(result.getMovies(), isLoadMore);
                }

                @Override
                public void onError(String error) {
                    if (load != loadCount) return;
                    isLoading = false;
                    handleError(error);
                }
            });
        } else {
            // No request is sent here, so loadCount is raised but no callback ever compares
            // against it.
            isLoading = false;
            showNoResult(true);
        }
    }

    private void updateUI(List<Movie> newItems, boolean isLoadMore) {
        // Skips the update once the fragment is detached, since requireActivity would throw.
        if (!isAdded()) return;

        // View and adapter changes are posted to the main thread because this runs from an API
        // callback.
        requireActivity().runOnUiThread(() -> {
            showLoading(false);

            if (newItems == null || newItems.isEmpty()) {
                // An empty next page changes nothing and leaves the loaded items on screen; an
                // empty fresh load clears the grid and shows the no-result view.
                if (!isLoadMore) {
                    showNoResult(true);
                    movieItems.clear();
                    movieAdapter.notifyDataSetChanged();
                }
            } else {
                showNoResult(false);

                if (isLoadMore) {
                    int startIndex = movieItems.size();
                    movieItems.addAll(newItems);
                    // Only the appended range is announced, so rows already shown keep their views
                    // and focus.
                    movieAdapter.notifyItemRangeInserted(startIndex, newItems.size());
                } else {
                    movieItems.clear();
                    movieItems.addAll(newItems);
                    movieAdapter.notifyDataSetChanged();

                    // After a fresh load or filter change, focus moves into the grid.
                    recyclerContent.requestFocus();
                }
            }
        });
    }

    private void handleError(String error) {
        if (!isAdded()) return;

        // Any failure, a next-page one included, hides the grid behind the no-result view and
        // shows a short toast with the error text.
        requireActivity().runOnUiThread(() -> {
            showLoading(false);
            showNoResult(true);
            Toast.makeText(getContext(), "Lỗi: " + error, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * One service instance serves every load this fragment makes.
     */
    private final MovieApiService apiService = new MovieApiService();

    /**
     * The grid and the no-result views are always set to opposite visibility, and the loading view
     * is hidden and its animation stopped in both cases.
     */
    private void showNoResult(boolean show) {
        if (imageNotFound != null)
            imageNotFound.setVisibility(show ? View.VISIBLE : View.GONE);

        if (textNoResult != null)
            textNoResult.setVisibility(show ? View.VISIBLE : View.GONE);

        if (recyclerContent != null)
            recyclerContent.setVisibility(show ? View.GONE : View.VISIBLE);

        if (layoutLoading != null) {
            layoutLoading.setVisibility(View.GONE); // chắc chắn loading đã tắt
            stopLoadingAnimation();
        }
    }

    /**
     * Showing the loader hides the grid and both no-result views; hiding it only stops the pulse
     * and leaves the others as they are.
     */
    private void showLoading(boolean show) {
        if (layoutLoading != null) {
            layoutLoading.setVisibility(show ? View.VISIBLE : View.GONE);

            if (show) {
                startLoadingAnimation();

                if (recyclerContent != null) recyclerContent.setVisibility(View.GONE);
                if (imageNotFound != null) imageNotFound.setVisibility(View.GONE);
                if (textNoResult != null) textNoResult.setVisibility(View.GONE);
            } else {
                stopLoadingAnimation();
            }
        }
    }

    private void startLoadingAnimation() {
        if (layoutLoading == null) return;

        // Cancelling any running animator first keeps two animators from driving the same alpha.
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }

        // Alpha moves from 0.3 to 1.0 in 800 ms and back again, so one full pulse takes 1.6 s and
        // repeats until cancelled.
        loadingAnimator = ObjectAnimator.ofFloat(layoutLoading, "alpha", 0.3f, 1.0f);
        loadingAnimator.setDuration(800);
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        loadingAnimator.start();
    }

    private void stopLoadingAnimation() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
        }
        if (layoutLoading != null) {
            // Cancel leaves alpha wherever the pulse stopped, so it is reset to fully opaque for
            // the next time the layout is shown.
            layoutLoading.setAlpha(1.0f);
        }
    }

    // click vào phim → sang fragment detail
    private void onMovieClick(Movie movie) {
        // The detail destination reads the movie from the "movie" key of this Bundle.
        Bundle b = new Bundle();
        b.putParcelable("movie", movie);
        Navigation.findNavController(requireView())
                .navigate(R.id.goToMovieDetail, b);
    }
}
