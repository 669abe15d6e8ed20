/*
 * Shows one movie or series on a D-pad screen. It takes a Movie or slug from the arguments and
 * binds what it already has. It then fetches the detail, relations, related titles, episodes and
 * watch history through MovieApiService; each callback posts to the main thread, merges into
 * currentMovie and the lists, and rebinds. The header is a MotionLayout whose expanded and
 * collapsed constraint sets are rewritten at runtime, so visibility changes go through
 * setMotionVisibility into both sets and the live view. Focus entering the content list collapses
 * the header, and focus on its buttons expands it; season and watchlist overlays stand in for the
 * header buttons while open.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.rubensousa.dpadrecyclerview.OnViewHolderSelectedListener;
import com.tv.rophimm.R;
import com.tv.rophimm.adapter.CastAdapter;
import com.tv.rophimm.adapter.GenreAdapter;
import com.tv.rophimm.adapter.MovieItemAdapter;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.Cast;
import com.tv.rophimm.model.Episode;
import com.tv.rophimm.model.Genre;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.PlayerData;
import com.tv.rophimm.util.EpisodeTagHelper;
import com.tv.rophimm.util.ImageUtils;
import com.tv.rophimm.view.RoBackButton;
import com.tv.rophimm.view.RoButton;
import com.tv.rophimm.view.RoRecyclerView;
import com.tv.rophimm.view.RoTextView;
import com.tv.rophimm.view.activity.PlayerActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as click listener for back, watch, reload, like, remind and add-to, but
 * setupBookmarkButtons later replaces it on like and remind, so onClick handles only back, watch,
 * reload and add-to.
 */
public class MovieDetailFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MovieDetailFragment";
    /**
     * Chunking starts only above this count: a server list of 50 episodes shows in one row, while
     * one of 51 gets a chunk picker under the cards.
     */
    private static final int EPISODE_CHUNK_THRESHOLD = 50;
    /**
     * Size of each chunk from buildEpisodeChunks; the last chunk takes the remainder, so 120
     * episodes become chunks of 50, 50 and 20.
     */
    private static final int EPISODE_CHUNK_SIZE = 50;
    /**
     * Orders episodes by season (a null episode or season counts as 0), then by name read as an
     * integer, then by name ignoring case, then by the id's text. Names that parse as numbers come
     * before those that don't, so names "10", "2" and "Special" sort as "2", "10", "Special".
     */
    private static final Comparator<Episode> EPISODE_COMPARATOR = (first, second) -> {
        int firstSeason = first != null && first.getSeasonNumber() != null ? first.getSeasonNumber() : 0;
        int secondSeason = second != null && second.getSeasonNumber() != null ? second.getSeasonNumber() : 0;
        if (firstSeason != secondSeason) {
            return Integer.compare(firstSeason, secondSeason);
        }

        String firstName = normalizeEpisodeName(first != null ? first.getName() : null);
        String secondName = normalizeEpisodeName(second != null ? second.getName() : null);

        // Both names are already trimmed by normalizeEpisodeName, so " 7 " parses as 7, while
        // "7a", "1.5" or an empty name give null.
        Integer firstNumber = parseEpisodeNumber(firstName);
        Integer secondNumber = parseEpisodeNumber(secondName);
        if (firstNumber != null && secondNumber != null) {
            int numberCompare = Integer.compare(firstNumber, secondNumber);
            if (numberCompare != 0) {
                return numberCompare;
            }
        } else if (firstNumber != null) {
            return -1;
        } else if (secondNumber != null) {
            return 1;
        }

        // Reached when both numbers are equal or neither name parses; names that differ only in
        // case fall through to the id comparison.
        int nameCompare = firstName.compareToIgnoreCase(secondName);
        if (nameCompare != 0) {
            return nameCompare;
        }

        // Final tiebreak compares ids as text, so "10" sorts before "9"; it only decides when
        // season and name both tie.
        return normalizeEpisodeName(first != null ? String.valueOf(first.getId()) : null)
                .compareTo(normalizeEpisodeName(second != null ? String.valueOf(second.getId()) : null));
    };

    // =========================================================
    //  Section types cho detail recycler
    // =========================================================
    private static final int SECTION_EPISODES = 0;

    /**
     * One row of the content list; its type doubles as the adapter's view type, and
     * rebuildSections adds at most one row of each type, in the order episodes, cast, related.
     */
    static class Section {
        static final int TYPE_EPISODES = 0;
        static final int TYPE_CAST = 1;
        static final int TYPE_RELATED = 2;
        final int type;
        Section(int type) { this.type = type; }
    }

    // =========================================================
    //  Views
    // =========================================================
    private MotionLayout motionLayout;
    /** Added to the window's tree observer with the view, and removed with it. */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener;

    private ImageView imageBackdropMovie, imageTitle;
    private RoBackButton buttonBack;

    // Text views
    private TextView  textHeroTitle, textSummary, textCast, textContinueEpisode,
            textContinuePosition, textContinueDuration;
    private TextView  textTitleEnglish, textDirector;
    private View      viewDot;
    private RoTextView textImdbRating, textQuality, textRate,
            textLT, textTM, textPD, textRank, textEpisodeNumber;
    private RoTextView textDuration, textManufacturer;
    private View layoutMovieInfo;

    // Genre
    private RoRecyclerView     recyclerGenres;
    private GenreAdapter genreAdapter;

    // Overlays (cho season + playlist selection)
    private View          backgroundSelectPlaylist, backgroundSelectSeason;
    private View        groupSelectPlaylist, groupSelectSeason;
    private DpadRecyclerView recyclerSeason;
    private DpadRecyclerView recyclerPlaylist;
    private View          textSeasonList, textPlaylist;

    // Gradients
    private View viewGradientTop, viewGradientBottom,
            viewGradientHorizontal, viewGradientEdge;

    // Buttons
    private RoButton buttonWatch, buttonLike, buttonAddTo,
            buttonRemind, buttonReload, buttonComingSoon;

    // Continue watch progress
    private LinearProgressIndicator progressContinue;

    // Detail recycler (Episodes / Cast / Related)
    private DpadRecyclerView dpadContent;

    /**
     * Every API callback posts through this handler before touching views, and the delayed
     * first-focus step in onViewCreated runs on it too.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // State
    private int savedFocusedViewId = R.id.buttonWatch;
    /**
     * Saved in onPause and restored in onResume, so the header comes back at the same point
     * between expanded and collapsed after the player or another screen.
     */
    private float savedMotionProgress = 0f;

    /**
     * Required: onViewCreated leaves the screen when neither the Movie argument nor the "slug"
     * argument supplies one. It keys both the detail and the relations requests.
     */
    private String movieSlug;
    private String movieType;
    /**
     * Replaced whole by the detail response, then changed in place by the relations merge
     * (directors, studio); bindMovieToUI also assigns it, so every later read sees the last bound
     * movie.
     */
    private Movie  currentMovie;
    private MovieApiService apiService;
    private DetailSectionsAdapter sectionsAdapter;

    /**
     * Filled from the detail's actors, then replaced by the relations' actors when that list is
     * non-empty; the cast text in the header and the cast row both read it.
     */
    private final List<Cast>  currentCasts        = new ArrayList<>();
    private final List<Movie> currentRelatedMovies = new ArrayList<>();
    /**
     * Kept sorted by EPISODE_COMPARATOR; buildEpisodeStructure derives the season and server
     * groups from it, so each group keeps that order.
     */
    private final List<Episode> allEpisodes = new ArrayList<>();
    /**
     * Season number to server name to episodes. LinkedHashMap keeps first-seen order, so within a
     * season the first server is the one that appears first among the sorted episodes.
     */
    private final Map<Integer, Map<String, List<Episode>>> episodesBySeasonAndServer = new LinkedHashMap<>();
    /**
     * Season numbers sorted ascending, taken from the keys of episodesBySeasonAndServer; the
     * season overlay's adapter uses this list itself.
     */
    private final List<Integer> seasonList = new ArrayList<>();

    /**
     * -1 means no season chosen yet; buildEpisodeStructure sets it to the lowest season only while
     * it is -1, so a later episode reload keeps the user's choice.
     */
    private int    currentSeasonNumber = -1;
    /**
     * Empty means no server chosen; it is filled with the current season's first server, and
     * picking another season replaces it with that season's first server.
     */
    private String currentServer   = "";

    /**
     * Read from the "auth" preferences in onViewCreated; while empty, bookmarks aren't loaded and
     * the bookmark and watchlist actions only show a login toast.
     */
    private String  userToken   = "";
    /**
     * Read once in onViewCreated; it picks between the two colour and drawable sets in
     * applyPremiumStyle.
     */
    private boolean isPremium   = false;
    /**
     * Index of the chunk shown in the episode row; reset to 0 on season or server change, when
     * chunking is off, and when it exceeds the current chunk count.
     */
    private int activeEpisodeChunkIndex = 0;

    // =========================================================
    // Fragment lifecycle
    // =========================================================

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(
                R.layout.fragment_movie_detail, container, false);
    }

    /**
     * Setup order matters: the arguments must yield a slug before anything runs, views are bound
     * before any helper reads a field, and the passed Movie is bound before the network detail
     * arrives so the header shows something while loading.
     */
    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        apiService = new MovieApiService();

        // A passed Movie wins; the plain "slug" and "type" arguments only fill what it left null
        // or empty.
        if (getArguments() != null) {
            Movie passedMovie = getArguments().getParcelable("movie");
            if (passedMovie != null) {
                movieSlug = passedMovie.getSlug();
                movieType = passedMovie.getType();
                currentMovie = passedMovie;
            }
            if (movieSlug == null || movieSlug.isEmpty()) {
                movieSlug = getArguments().getString("slug");
            }
            if (movieType == null || movieType.isEmpty()) {
                movieType = getArguments().getString("type", "");
            }
        }

        // Without a slug nothing can be loaded, so the screen leaves at once and none of the later
        // setup, listeners or requests run.
        if (movieSlug == null || movieSlug.isEmpty()) {
            safePopBack(view);
            return;
        }

        SharedPreferences prefs = requireContext()
                .getSharedPreferences("auth", Context.MODE_PRIVATE);
        isPremium = prefs.getBoolean("user_is_premium", false);

        bindViews(view);

        // Overlays start hidden in both constraint sets as well as on the views, so no transition
        // between states can reveal them.
        hideOverlays();

        setupMotionLayout();

        // setupContentRecycler creates sectionsAdapter; rebuildSections below depends on it and
        // returns early when the layout has no content list.
        setupFocusGraph();
        setupContentRecycler();

        applyPremiumStyle();
        applyTitleVisibility();

        // At this point the cast, episode and related lists are still empty, so the row list
        // starts empty and fills as the requests return.
        if (currentMovie != null) {
            bindMovieToUI(currentMovie);
            rebuildSections();
        }

        // Trạng thái collapsed: các nút hành động vẫn VISIBLE nhưng trong suốt
        if (motionLayout != null) {
            // Overrides the collapsed set so the six action buttons stay VISIBLE at alpha 0; kept
            // laid out, they remain focus targets when D-pad UP leaves the content. A failure here
            // is swallowed and the layout's own collapsed set stays.
            try {
                int collapsedId = R.id.collapsed;
                ConstraintSet cs = motionLayout.getConstraintSet(collapsedId);
                if (cs != null) {
                    int[] ids = {
                        R.id.buttonWatch,
                        R.id.buttonComingSoon,
                        R.id.buttonReload,
                        R.id.buttonLike,
                        R.id.buttonRemind,
                        R.id.buttonAddTo
                    };
                    for (int id : ids) {
                        cs.setAlpha(id, 0);
                        cs.setVisibility(id, View.VISIBLE);
                    }
                    motionLayout.updateState(collapsedId, cs);
                }
            } catch (Exception e) {}
        }

        // Theo dõi focus toàn cục để chuyển giữa collapsed và expanded
        focusListener = (oldFocus, newFocus) -> {
            // isAdded guards against focus changes reaching a detached fragment. Only watch, like,
            // reload, coming soon and back expand the header here; remind and add-to expand
            // through the focus listener bindViews puts on the action buttons.
            if (newFocus != null && isAdded()) {
                // Focus ở trong recyclerContent -> chuyển sang collapsed
                if (isViewDescendantOf(newFocus, dpadContent)) {
                    requestCollapsed();
                } 
                // Focus ở các nút hành động hoặc nút Back -> về expanded
                else if (isViewDescendantOf(newFocus, buttonWatch) ||
                    isViewDescendantOf(newFocus, buttonLike) ||
                    isViewDescendantOf(newFocus, buttonReload) ||
                    isViewDescendantOf(newFocus, buttonComingSoon) ||
                    isViewDescendantOf(newFocus, buttonBack)) {
                    
                    if (motionLayout != null && motionLayout.getCurrentState() != R.id.expanded) { 
                        motionLayout.transitionToStart();
                    }
                    applyCollapsedInfoVisibility(false);
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);

        // Load bookmarks
        userToken = prefs.getString("access_token", "");
        // Replaces the click listeners bindViews set on buttonLike and buttonRemind with bookmark
        // toggles.
        setupBookmarkButtons();
        // Bookmark ids live in static sets on MovieApiService with a loaded flag that
        // loadBookmarks sets, so once loaded they aren't fetched again for this screen.
        if (!MovieApiService.isBookmarksLoaded) {
            loadBookmarks();
        }

        // Sau khi dựng view: về expanded, đặt focus vào nút chính rồi cho phép focus recyclerContent
        mainHandler.postDelayed(() -> {
            // Runs 250 ms after setup. The content list stays non-focusable until the header
            // button has requested focus, so that first focus can't land in the list and collapse
            // the header.
            if (!isAdded()) return;
            if (motionLayout != null) {
                motionLayout.transitionToStart(); 
                applyCollapsedInfoVisibility(false); 
            }
            requestPrimaryHeaderFocus();
            
            if (dpadContent != null) {
                dpadContent.setFocusable(true);
                dpadContent.setFocusableInTouchMode(true);
            }
        }, 250);

        // Started last, after every view and listener exists, because its callbacks bind into
        // them.
        loadMovieDetail();
    }

    /**
     * Trailers (episodeCurrent containing "trailer" in any case) prefer buttonComingSoon, other
     * titles buttonWatch. If the preferred one isn't visible the fallback order is watch, coming
     * soon, then back. Visibility is read from the live views, so it gives the right button only
     * after applyButtonsVisibility has run.
     */
    private void requestPrimaryHeaderFocus() {
        if (!isAdded()) return;
        View primary = null;
        boolean isTrailer = currentMovie != null && 
                            currentMovie.getEpisodeCurrent() != null && 
                            currentMovie.getEpisodeCurrent().toLowerCase().contains("trailer");

        if (isTrailer) {
            // Ưu tiên buttonComingSoon cho trailer
            if (buttonComingSoon != null && buttonComingSoon.getVisibility() == View.VISIBLE) {
                primary = buttonComingSoon;
            }
        } else {
            // Ưu tiên nút "Xem phim" cho phim bình thường
            if (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) {
                primary = buttonWatch;
            }
        }

        // Fallback nếu primary không hiện
        if (primary == null) {
            if (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) {
                primary = buttonWatch;
            } else if (buttonComingSoon != null && buttonComingSoon.getVisibility() == View.VISIBLE) {
                primary = buttonComingSoon;
            } else if (buttonBack != null) {
                primary = buttonBack;
            }
        }

        if (primary != null) {
            primary.requestFocus();
        }
    }

    /**
     * Stores the header progress and the focused view's id for onResume; a focused view without an
     * id stores View.NO_ID, which findViewById never matches, so nothing is refocused then.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (motionLayout != null) {
            savedMotionProgress = motionLayout.getProgress();
        }
        View root = getView();
        if (root != null) {
            View focused = root.findFocus();
            if (focused != null) savedFocusedViewId = focused.getId();
        }
    }

    @Override
    public void onDestroyView() {
        requireActivity().getWindow().getDecorView().getViewTreeObserver()
                .removeOnGlobalFocusChangeListener(focusListener);
        super.onDestroyView();
    }

    /**
     * Restores what onPause saved and reapplies the title layout; the focus request is posted so
     * it runs after the pending layout pass, and is skipped when the saved view is missing or not
     * focusable.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (motionLayout != null) {
            motionLayout.setProgress(savedMotionProgress);
        }

        // Re-apply title visibility sau khi layout đã binding
        applyTitleVisibility();

        // Request focus lại sau khi quay về
        View root = getView();
        if (root != null) {
            View focusTarget = root.findViewById(savedFocusedViewId);
            if (focusTarget != null && focusTarget.isFocusable()) {
                focusTarget.post(() -> focusTarget.requestFocus());
            }
        }
    }

    // =========================================================
    // Bind views
    // =========================================================

    private void bindViews(View root) {
        // Lookups that find nothing leave the field null; the helpers below check these fields
        // before use, so a layout lacking a view just skips that part.
        motionLayout      = root.findViewById(R.id.motionLayout);
        imageBackdropMovie = root.findViewById(R.id.imageBackdropMovie);
        imageTitle        = root.findViewById(R.id.imageTitle);
        buttonBack        = root.findViewById(R.id.buttonBack);

        // Text views
        textHeroTitle          = root.findViewById(R.id.textHeroTitle);
        textTitleEnglish       = root.findViewById(R.id.textTitleEnglish);
        textImdbRating         = root.findViewById(R.id.textImdbRating);
        textQuality            = root.findViewById(R.id.textQuality);
        textRate               = root.findViewById(R.id.textRate);
        textLT = root.findViewById(R.id.textLT);
        textTM = root.findViewById(R.id.textTM);
        textPD = root.findViewById(R.id.textPD);
        textRank = root.findViewById(R.id.textRank);
        textEpisodeNumber      = root.findViewById(R.id.textEpisodeNumber);

        // Genre
        recyclerGenres         = root.findViewById(R.id.recyclerGenres);

        // Info
        textSummary            = root.findViewById(R.id.textSummary);
        textCast               = root.findViewById(R.id.textCast);
        textDirector           = root.findViewById(R.id.textDirector);
        textManufacturer       = root.findViewById(R.id.textManufacturer);
        textDuration           = root.findViewById(R.id.textDuration);

        layoutMovieInfo        = root.findViewById(R.id.layoutMovieInfo);

        // Gradients
        viewGradientTop        = root.findViewById(R.id.viewGradient1);
        viewGradientBottom     = root.findViewById(R.id.viewGradient2);
        viewGradientHorizontal = root.findViewById(R.id.viewGradient3);
        viewGradientEdge       = root.findViewById(R.id.viewGradient);

        // Buttons
        buttonWatch      = root.findViewById(R.id.buttonWatch);
        buttonComingSoon = root.findViewById(R.id.buttonComingSoon);
        buttonReload     = root.findViewById(R.id.buttonReload);
        buttonLike       = root.findViewById(R.id.buttonLike);
        buttonRemind     = root.findViewById(R.id.buttonRemind);
        buttonAddTo      = root.findViewById(R.id.buttonAddTo);

        // Continue watching
        textContinueEpisode  = root.findViewById(R.id.textContinueEpisode);
        viewDot              = root.findViewById(R.id.viewDot);
        textContinuePosition = root.findViewById(R.id.textContinuePosition);
        textContinueDuration = root.findViewById(R.id.textContinueDuration);
        progressContinue     = root.findViewById(R.id.progressContinue);

        // Recycler & overlays
        dpadContent = root.findViewById(R.id.recyclerContent);
        // The content list starts non-focusable so the first focus goes to the header; the delayed
        // step in onViewCreated turns focus back on for it.
        if (dpadContent != null) {
            dpadContent.setFocusable(false);
            dpadContent.setFocusableInTouchMode(false);
        }
        backgroundSelectSeason   = root.findViewById(R.id.backgroundSelectSeason);
        backgroundSelectPlaylist = root.findViewById(R.id.backgroundSelectPlaylist);
        groupSelectSeason        = root.findViewById(R.id.groupSelectSeason);
        groupSelectPlaylist      = root.findViewById(R.id.groupSelectPlaylist);
        recyclerSeason           = root.findViewById(R.id.recyclerSeason);
        recyclerPlaylist         = root.findViewById(R.id.recyclerPlaylist);
        textSeasonList           = root.findViewById(R.id.textSeasonList);
        textPlaylist             = root.findViewById(R.id.textPlaylist);

        // Genre adapter
        if (recyclerGenres != null) {
            recyclerGenres.setHasFixedSize(true);
            recyclerGenres.setItemAnimator(null);
            genreAdapter = new GenreAdapter();
            
            genreAdapter.setOnGenreClickListener(genre -> {});
            
            recyclerGenres.setAdapter(genreAdapter);
        }

        // Click listeners
        if (buttonBack != null) buttonBack.setOnClickListener(this);
        if (buttonWatch != null) buttonWatch.setOnClickListener(this);
        if (buttonComingSoon != null) {
            // Chỉ đóng vai trò trạng thái, không nhận sự kiện (Focus/Click)
            buttonComingSoon.setFocusable(false);
            buttonComingSoon.setClickable(false);
        }
        if (buttonReload != null) buttonReload.setOnClickListener(this);
        if (buttonLike != null) buttonLike.setOnClickListener(this);
        if (buttonRemind != null) buttonRemind.setOnClickListener(this);
        if (buttonAddTo != null) buttonAddTo.setOnClickListener(this);

        // Khi nút hành động nhận focus và chưa ở expanded: chuyển về expanded
        View.OnFocusChangeListener buttonFocusListener = (v, hasFocus) -> {
            // Acts only when the header isn't already expanded: it expands and moves focus to
            // buttonWatch, or buttonRemind when watch is hidden, so arriving at any action button
            // from below lands on the primary one. The request is posted so it happens after the
            // current focus change completes.
            if (hasFocus && motionLayout != null) {
                if (motionLayout.getCurrentState() == R.id.expanded) return;

                motionLayout.transitionToStart();
                applyCollapsedInfoVisibility(false);

                // Đưa focus về buttonWatch (hoặc buttonRemind) nếu đang hiện
                View targetFocus;
                if (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) {
                    targetFocus = buttonWatch;
                } else if (buttonRemind != null && buttonRemind.getVisibility() == View.VISIBLE) {
                    targetFocus = buttonRemind;
                } else {
                    targetFocus = null;
                }
                if (targetFocus != null) {
                    targetFocus.post(() -> targetFocus.requestFocus());
                }
            }
        };

        // buttonBack and buttonComingSoon get no such listener; the global focus listener in
        // onViewCreated expands the header for buttonBack.
        if (buttonWatch != null) buttonWatch.setOnFocusChangeListener(buttonFocusListener);
        if (buttonReload != null) buttonReload.setOnFocusChangeListener(buttonFocusListener);
        if (buttonLike != null) buttonLike.setOnFocusChangeListener(buttonFocusListener);
        if (buttonRemind != null) buttonRemind.setOnFocusChangeListener(buttonFocusListener);
        if (buttonAddTo != null) buttonAddTo.setOnFocusChangeListener(buttonFocusListener);

        // BACK key
        // An OnKeyListener on a ViewGroup only sees a key while the group itself holds focus. That
        // is why the root is made focusable and takes focus here. BACK is handled on key up: an
        // open overlay is closed first, and only a second BACK leaves the screen.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        // The root sees BACK only while it holds focus itself; while another view of the screen
        // does, BACK reaches the activity's dispatcher. The same handler serves both.
        OnBackPressedCallback back = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isAnyOverlayVisible()) {
                    hideOverlays();
                } else {
                    safePopBack(requireView());
                }
            }
        };
        root.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) {
                back.handleOnBackPressed();
                return true;
            }
            return false;
        });
        // Registered with the view's lifecycle owner, so the dispatcher drops the callback when
        // the view is destroyed and a new view of this fragment registers its own.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), back);

        // Click background để đóng overlay
        if (backgroundSelectSeason != null) {
            // A click on the dimmed background closes both overlays, the same as the first BACK.
            backgroundSelectSeason.setOnClickListener(v -> hideOverlays());
        }
        if (backgroundSelectPlaylist != null) {
            backgroundSelectPlaylist.setOnClickListener(v -> hideOverlays());
        }
    }

    /**
     * Checks only the two group views; applyTitleVisibility uses it to keep the header title
     * hidden while an overlay is up.
     */
    private boolean isAnyOverlayVisible() {
        return (groupSelectSeason   != null
                && groupSelectSeason.getVisibility()   == View.VISIBLE)
                || (groupSelectPlaylist != null
                && groupSelectPlaylist.getVisibility() == View.VISIBLE);
    }

    /**
     * Always runs both hides; each one restores the header through applyTitleVisibility and
     * applyButtonsVisibility, so the restore happens twice per close.
     */
    private void hideOverlays() {
        hideSeasonOverlay();
        hidePlaylistOverlay();
    }

    // =========================================================
    // MotionLayout setup
    // =========================================================

    /**
     * Setup MotionLayout: lắng nghe transition state
     * để apply title visibility phù hợp
     * với collapsed state.
     */
    private void setupMotionLayout() {
        // Both the start and the completion callbacks reapply the title, since
        // applyTitleVisibility rewrites both constraint sets and the transition may end in either
        // state.
        if (motionLayout == null) return;

        motionLayout.setTransitionListener(
                new MotionLayout.TransitionListener() {

                    @Override
                    public void onTransitionStarted(
                            MotionLayout ml,
                            int startId,
                            int endId
                    ) {
                        // Cập nhật title ngay khi bắt đầu
                        // expand/collapse
                        applyTitleVisibility();
                    }

                    @Override
                    public void onTransitionChange(
                            MotionLayout ml,
                            int startId,
                            int endId,
                            float progress
                    ) {
                        // Không cần xử lý mỗi frame
                    }

                    @Override
                    public void onTransitionCompleted(
                            MotionLayout ml,
                            int currentId
                    ) {
                        // Apply lại lần nữa sau khi
                        // animation xong để đảm bảo
                        applyTitleVisibility();
                    }

                    @Override
                    public void onTransitionTrigger(
                            MotionLayout ml,
                            int triggerId,
                            boolean positive,
                            float progress
                    ) {
                        // Không dùng
                    }
                }
        );
    }

    /**
     * Apply visibility cho title dựa theo có logoUrl hay không.
     *
     * - Có logoUrl  → imageTitle visible (ảnh logo),
     *                 textHeroTitle hidden
     * - Không có    → textHeroTitle visible (text title),
     *                 imageTitle hidden
     */
    private void applyTitleVisibility() {
        // Needs the movie, the MotionLayout and an attached context for resources and Glide; with
        // any missing it returns before touching anything. It runs after every bind, overlay
        // close, resume and transition, and rebuilds the title and info layout of both constraint
        // sets from scratch each time.
        if (currentMovie == null || motionLayout == null || getContext() == null) return;

        // Nếu bất kỳ overlay nào đang hiện (Seasons, Playlist), ẩn title ở header
        if (isAnyOverlayVisible()) {
            setMotionVisibility(R.id.imageTitle, View.GONE);
            setMotionVisibility(R.id.textHeroTitle, View.GONE);
            return;
        }

        String logoUrl = currentMovie.getLogoUrl();
        // A usable logo is non-empty, isn't the text "null" in any case, and starts with "http";
        // "null" or "/logo.png" both fall back to the text title.
        boolean hasLogo = logoUrl != null && !logoUrl.isEmpty() && !logoUrl.equalsIgnoreCase("null") && logoUrl.startsWith("http");

        Log.d(TAG, "applyTitleVisibility: hasLogo=" + hasLogo + ", logoUrl=" + logoUrl);

        String title = currentMovie.getTitle();
        // The title falls back to the name and then to a fixed placeholder, so the text title is
        // never empty.
        if (title == null || title.trim().isEmpty()) title = currentMovie.getName();
        if (title == null || title.trim().isEmpty()) title = "[Không có tiêu đề]";
        
        String originName = currentMovie.getOriginName();
        if (originName == null) originName = "";

        // Bind static data directly regardless of logo to keep info texts updated
        if (textHeroTitle != null) {
            textHeroTitle.setText(title);
            textHeroTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_40));
            textHeroTitle.setTextColor(Color.WHITE);
            textHeroTitle.setBackground(null); // ✅ XÓA KHUNG NỀN
            textHeroTitle.bringToFront();
        }
        
        if (textTitleEnglish != null) {
            textTitleEnglish.setText(originName);
        }

        if (imageTitle != null) {
            // Glide loads only when there is a logo; without one the image view keeps what it
            // showed but is set GONE below.
            if (hasLogo && logoUrl != null) {
                Glide.with(this).load(logoUrl).into(imageTitle);
            }
            imageTitle.bringToFront();
        }

        // The try covers all constraint edits; a failure is logged, the layout keeps whatever sets
        // it had, and requestLayout still runs after.
        try {
            int paddingHuge = getResources().getDimensionPixelSize(R.dimen.dp_48);
            int paddingLarge = getResources().getDimensionPixelSize(R.dimen.dp_32);
            int paddingSmall = getResources().getDimensionPixelSize(R.dimen.dp_16);
            int margin = getResources().getDimensionPixelSize(R.dimen.dp_8);
            int logoHeight = getResources().getDimensionPixelSize(R.dimen.dp_120);

            // Order matters: expanded is rewritten first because the collapsed branch copies each
            // button's visibility from the updated expanded set.
            int[] states = { R.id.expanded, R.id.collapsed };
            for (int stateId : states) {
                ConstraintSet cs = motionLayout.getConstraintSet(stateId);
                if (cs == null) continue;

                // clear drops every constraint of both title views, so the connections below are
                // the only ones they keep; the title view not targeted is left unpositioned and
                // hidden.
                cs.clear(R.id.textHeroTitle);
                cs.clear(R.id.imageTitle);

                cs.setVisibility(R.id.imageTitle, hasLogo ? View.VISIBLE : View.GONE);
                cs.setVisibility(R.id.textHeroTitle, hasLogo ? View.GONE : View.VISIBLE);
                
                // Reset alpha to 1.0f to prevent inheriting invisible state from animations
                cs.setAlpha(R.id.textHeroTitle, 1.0f);
                cs.setAlpha(R.id.imageTitle, 1.0f);

                // Only the visible title view is positioned: with a logo the image gets height
                // dp_120 and wraps its width; without one the text stretches to guidelineCenter.
                int titleTargetId = hasLogo ? R.id.imageTitle : R.id.textHeroTitle;

                if (stateId == R.id.expanded) {
                    // ✅ EXPANDED: Full layout
                    cs.constrainWidth(titleTargetId, hasLogo ? ConstraintSet.WRAP_CONTENT : ConstraintSet.MATCH_CONSTRAINT);
                    cs.constrainHeight(titleTargetId, hasLogo ? logoHeight : ConstraintSet.WRAP_CONTENT);
                    
                    // Title neo dưới buttonBack
                    cs.connect(titleTargetId, ConstraintSet.TOP, R.id.buttonBack, ConstraintSet.BOTTOM, paddingLarge * 2);
                    cs.connect(titleTargetId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);
                    cs.connect(titleTargetId, ConstraintSet.END, R.id.guidelineCenter, ConstraintSet.START, 0);
                    cs.setHorizontalBias(titleTargetId, 0f);
                    
                    // Giới hạn chiều rộng logo tối đa bằng 1/2 màn hình
                    if (hasLogo) {
                        // The logo width is capped at half the screen width, e.g. 960 px on a
                        // display 1920 px wide.
                        int maxLogoWidth = getResources().getDisplayMetrics().widthPixels / 2; 
                        cs.constrainMaxWidth(titleTargetId, maxLogoWidth);
                    }

                    // originName — ngay dưới title
                    {
                        cs.constrainWidth(R.id.textTitleEnglish, ConstraintSet.WRAP_CONTENT);
                        // The gap below the title is dp_16 under a logo and dp_48 under the text
                        // title.
                        cs.connect(R.id.textTitleEnglish, ConstraintSet.TOP,
                                titleTargetId, ConstraintSet.BOTTOM, hasLogo ? paddingSmall : paddingHuge);
                        cs.connect(R.id.textTitleEnglish, ConstraintSet.START,
                                ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);
                        cs.connect(R.id.textTitleEnglish, ConstraintSet.END,
                                R.id.guidelineCenter, ConstraintSet.START, 0);
                        cs.setHorizontalBias(R.id.textTitleEnglish, 0f);
                    }

                    // ROW 2 (Metadata) — dưới originName
                    {
                        // The metadata chips form one row: the first is anchored to the parent
                        // start with dp_48, each next one to the previous chip's end with dp_16.
                        // Alpha is forced to 1 in the expanded set for each chip.
                        int[] metaIds = {
                                R.id.textImdbRating,
                                R.id.textQuality, R.id.textRate,
                                R.id.textLT, R.id.textTM, R.id.textPD, R.id.textRank
                        };
                        for (int i = 0; i < metaIds.length; i++) {
                            cs.connect(metaIds[i], ConstraintSet.TOP, R.id.textTitleEnglish, ConstraintSet.BOTTOM, paddingLarge);
                            if (i == 0) {
                                cs.connect(metaIds[i], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);
                            } else {
                                cs.connect(metaIds[i], ConstraintSet.START, metaIds[i - 1], ConstraintSet.END, paddingSmall);
                            }
                            cs.setAlpha(metaIds[i], 1f);
                        }
                    }

                    // recyclerGenres — dưới metadata
                    cs.connect(R.id.recyclerGenres, ConstraintSet.TOP,
                            R.id.textImdbRating, ConstraintSet.BOTTOM, paddingSmall);
                    cs.connect(R.id.recyclerGenres, ConstraintSet.START,
                            ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);
                    cs.connect(R.id.recyclerGenres, ConstraintSet.END,
                            R.id.guidelineCenter, ConstraintSet.START, 0);

                    // textEpisodeNumber
                    cs.connect(R.id.textEpisodeNumber, ConstraintSet.TOP,
                            R.id.recyclerGenres, ConstraintSet.BOTTOM, paddingLarge);
                    cs.connect(R.id.textEpisodeNumber, ConstraintSet.START,
                            ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);

                    // buttonWatch / ButtonComingSoon (Chuyển đổi tùy theo trạng thái visible)
                    int activeBtnId = (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) ? R.id.buttonWatch : R.id.buttonComingSoon;
                    cs.connect(activeBtnId, ConstraintSet.TOP,
                            R.id.textEpisodeNumber, ConstraintSet.BOTTOM, paddingHuge);
                    cs.connect(activeBtnId, ConstraintSet.START,
                            ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);

                    // textContinueEpisode — dưới buttonWatch hoặc ButtonComingSoon
                    cs.connect(R.id.textContinueEpisode, ConstraintSet.TOP,
                            activeBtnId, ConstraintSet.BOTTOM, paddingLarge);
                    cs.connect(R.id.textContinueEpisode, ConstraintSet.START,
                            ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);

                    // viewDot và textContinuePosition chain
                    cs.connect(R.id.viewDot, ConstraintSet.START,
                            R.id.textContinueEpisode, ConstraintSet.END, paddingSmall / 2);
                    // The dot, position, duration and progress bar form one line aligned to
                    // textContinueEpisode's top, with gaps of half of dp_16 around the dot and
                    // dp_16 before the bar.
                    cs.connect(R.id.viewDot, ConstraintSet.TOP,
                            R.id.textContinueEpisode, ConstraintSet.TOP, 0);
                    cs.connect(R.id.viewDot, ConstraintSet.BOTTOM,
                            R.id.textContinueEpisode, ConstraintSet.BOTTOM, 0);

                    cs.connect(R.id.textContinuePosition, ConstraintSet.START,
                            R.id.viewDot, ConstraintSet.END, paddingSmall / 2);
                    cs.connect(R.id.textContinuePosition, ConstraintSet.TOP,
                            R.id.textContinueEpisode, ConstraintSet.TOP, 0);

                    cs.connect(R.id.textContinueDuration, ConstraintSet.START,
                            R.id.textContinuePosition, ConstraintSet.END, 0);
                    cs.connect(R.id.textContinueDuration, ConstraintSet.TOP,
                            R.id.textContinueEpisode, ConstraintSet.TOP, 0);

                    cs.connect(R.id.progressContinue, ConstraintSet.START,
                            R.id.textContinueDuration, ConstraintSet.END, paddingSmall);
                    cs.connect(R.id.progressContinue, ConstraintSet.TOP,
                            R.id.textContinueEpisode, ConstraintSet.TOP, 0);
                    cs.connect(R.id.progressContinue, ConstraintSet.BOTTOM,
                            R.id.textContinueEpisode, ConstraintSet.BOTTOM, 0);

                    // textSummary
                    cs.constrainWidth(R.id.textSummary, ConstraintSet.MATCH_CONSTRAINT);
                    // The gone margin keeps dp_48 above the summary when the continue-watching
                    // line is GONE, as it is without history.
                    cs.connect(R.id.textSummary, ConstraintSet.TOP,
                            R.id.textContinueEpisode, ConstraintSet.BOTTOM, paddingHuge);
                    cs.setGoneMargin(R.id.textSummary, ConstraintSet.TOP, paddingHuge);
                    cs.connect(R.id.textSummary, ConstraintSet.START,
                            ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);
                    cs.connect(R.id.textSummary, ConstraintSet.END,
                            R.id.guidelineCenter, ConstraintSet.START, 0);

                    // layoutMovieInfo
                    cs.connect(R.id.layoutMovieInfo, ConstraintSet.TOP,
                            R.id.textSummary, ConstraintSet.BOTTOM, paddingLarge);
                    cs.connect(R.id.layoutMovieInfo, ConstraintSet.START,
                            ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);
                    cs.connect(R.id.layoutMovieInfo, ConstraintSet.END,
                            R.id.guidelineCenter, ConstraintSet.START, 0);

                    // textCast
                    cs.connect(R.id.textCast, ConstraintSet.TOP,
                            R.id.layoutMovieInfo, ConstraintSet.BOTTOM, margin);
                    cs.connect(R.id.textCast, ConstraintSet.START,
                            ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);
                    cs.connect(R.id.textCast, ConstraintSet.END,
                            R.id.guidelineCenter, ConstraintSet.START, 0);

                    // recyclerContent
                    cs.connect(R.id.recyclerContent, ConstraintSet.TOP,
                            R.id.textCast, ConstraintSet.BOTTOM, 0);
                    // In expanded the content list starts right under the cast text and spans the
                    // full width.
                    cs.connect(R.id.recyclerContent, ConstraintSet.START,
                            ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                    cs.connect(R.id.recyclerContent, ConstraintSet.END,
                            ConstraintSet.PARENT_ID, ConstraintSet.END, 0);

                } else {
                    // ✅ COLLAPSED: chỉ còn title (logo hoặc text) nằm trên ảnh nền
                    cs.constrainWidth(titleTargetId, ConstraintSet.WRAP_CONTENT);
                    // Collapsed: the title is tied to both the back button's bottom and the
                    // backdrop's bottom, so it sits between them, still left-aligned at dp_48.
                    cs.constrainHeight(titleTargetId, hasLogo ? logoHeight : ConstraintSet.WRAP_CONTENT);
                    cs.connect(titleTargetId, ConstraintSet.TOP, R.id.buttonBack, ConstraintSet.BOTTOM, 0);
                    cs.connect(titleTargetId, ConstraintSet.BOTTOM, R.id.imageBackdropMovie, ConstraintSet.BOTTOM, 0);

                    cs.connect(titleTargetId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, paddingHuge);
                    cs.connect(titleTargetId, ConstraintSet.END, R.id.guidelineCenter, ConstraintSet.START, 0);
                    cs.setHorizontalBias(titleTargetId, 0f);

                    // The English title, metadata chips, genres, episode text, summary and whole
                    // continue line are GONE in the collapsed set.
                    cs.setVisibility(R.id.textTitleEnglish, View.GONE);

                    int[] allInfoIds = {
                            R.id.textImdbRating, R.id.textQuality, R.id.textRate,
                            R.id.textLT, R.id.textTM, R.id.textPD, R.id.textRank
                    };
                    for (int id : allInfoIds) cs.setVisibility(id, View.GONE);

                    int[] hiddenIds = {
                            R.id.textEpisodeNumber, R.id.recyclerGenres,
                            R.id.textSummary, R.id.textContinueEpisode,
                            R.id.viewDot, R.id.textContinuePosition,
                            R.id.textContinueDuration, R.id.progressContinue
                    };
                    for (int id : hiddenIds) cs.setVisibility(id, View.GONE);

                    // Trong collapsed thì recyclerContent neo thẳng vào cạnh dưới nền, xóa các link hiện tại
                    cs.clear(R.id.recyclerContent, ConstraintSet.TOP);
                    // Clearing TOP removes any earlier top link before the content list is tied to
                    // the backdrop's bottom edge.
                    cs.connect(R.id.recyclerContent, ConstraintSet.TOP, R.id.imageBackdropMovie, ConstraintSet.BOTTOM, 0);

                    int[] btnIds = {
                            R.id.buttonWatch, R.id.buttonComingSoon, R.id.buttonReload,
                            R.id.buttonLike, R.id.buttonRemind, R.id.buttonAddTo
                    };
                    // Alpha 0 rather than GONE keeps the buttons laid out and focusable while
                    // collapsed; a button hidden when expanded stays hidden, so focus can't land
                    // on it and be lost when the header expands.
                    ConstraintSet expandedCs = motionLayout.getConstraintSet(R.id.expanded);
                    for (int id : btnIds) {
                        cs.setVisibility(id, expandedCs.getVisibility(id) == View.VISIBLE ? View.VISIBLE : View.GONE);
                        cs.setAlpha(id, 0f); // Ẩn nút hoàn toàn ở trạng thái Collapsed
                    }
                }

                // updateState stores the edited set under its state id, so the next transition to
                // that state uses it.
                motionLayout.updateState(stateId, cs);
            }

            // Applying the current state's set shows the edits at once instead of at the next
            // transition; the direct visibility and alpha below then override what the set or an
            // animation left on the two title views.
            int currentState = motionLayout.getCurrentState();
            ConstraintSet currentCS = motionLayout.getConstraintSet(currentState);
            if (currentCS != null) {
                currentCS.applyTo(motionLayout);
            }
            if (textHeroTitle != null) {
                textHeroTitle.setVisibility(hasLogo ? View.GONE : View.VISIBLE);
                textHeroTitle.setAlpha(1.0f);
            }
            if (imageTitle != null) {
                imageTitle.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
                imageTitle.setAlpha(1.0f);
            }
        } catch (Exception e) {
            Log.e(TAG, "applyTitleVisibility error", e);
        }
        // Runs even after a caught failure, so the layout is measured again either way.
        motionLayout.requestLayout();
    }

    /**
     * Ẩn/hiện info khi collapsed/expanded; các nút luôn hiện và nhận focus
     */
    private void applyCollapsedInfoVisibility(boolean isCollapsed) {
        // Changes only the live views, not the constraint sets. Collapsing makes the info views
        // INVISIBLE at alpha 0, expanding makes them VISIBLE at alpha 1; requestCollapsed passes
        // true and the header-focus paths pass false.
        float alpha = isCollapsed ? 0f : 1f;

        // info sections
        View[] infoSections = {
                textSummary, layoutMovieInfo, textCast,
                textTitleEnglish, textImdbRating, textQuality,
                recyclerGenres, textEpisodeNumber
        };
        for (View v : infoSections) {
            if (v != null) { 
                v.setVisibility(isCollapsed ? View.INVISIBLE : View.VISIBLE); 
                v.setAlpha(alpha); 
            }
        }
        
        // ✅ Ẩn history và continue watching
        toggleHistoryVisibility(!isCollapsed);

        // Buttons luôn VISIBLE và focusable
        View[] buttons = {
                buttonWatch, buttonReload, buttonLike,
                buttonRemind, buttonAddTo, buttonComingSoon
        };
        // Buttons stay focusable in both states so D-pad UP from the content can always reach
        // them; which of them show is left to the constraint sets. This also makes
        // buttonComingSoon focusable, overriding the setting from bindViews.
        for (View b : buttons) {
            if (b != null) {
                b.setFocusable(true);
                b.setFocusableInTouchMode(true);
            }
        }
    }

    // =========================================================
    // Focus graph
    // =========================================================

    private void setupFocusGraph() {
        // Buttons → xuống dpadContent
        if (buttonWatch != null)
            buttonWatch.setNextFocusDownId(R.id.recyclerContent);
        // DOWN from the main buttons goes to the content list; buttonReload gets no down link
        // here. The content list's UP link is set to buttonWatch and then replaced by
        // updateActionRowNextFocus with the first visible button.
        if (buttonComingSoon != null)
            buttonComingSoon.setNextFocusDownId(R.id.recyclerContent);
        if (buttonLike != null)
            buttonLike.setNextFocusDownId(R.id.recyclerContent);
        if (buttonRemind != null)
            buttonRemind.setNextFocusDownId(R.id.recyclerContent);
        if (buttonAddTo != null)
            buttonAddTo.setNextFocusDownId(R.id.recyclerContent);

        // recyclerContent cuộn lên sẽ lên buttonWatch
        if (dpadContent != null) {
            dpadContent.setNextFocusUpId(R.id.buttonWatch);
        }

        // Nối focus trái/phải giữa các nút đang hiện
        updateActionRowNextFocus();
    }

    /**
     * Dynamic tie dây chuyền actionBar, tránh tình trạng focus đi nhầm nút.
     */
    private void updateActionRowNextFocus() {
        // Links left and right among buttons visible on screen, in the fixed order watch, coming
        // soon, reload, like, remind, add-to; the two ends point at themselves, so focus can't
        // leave the row sideways. With watch, like and add-to visible: watch's right is like,
        // like's right is add-to, add-to's right is add-to. Reads live visibility, so it has to
        // run after the views' visibility is set.
        List<View> visibleButtons = new ArrayList<>();
        
        if (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) visibleButtons.add(buttonWatch);
        if (buttonComingSoon != null && buttonComingSoon.getVisibility() == View.VISIBLE) visibleButtons.add(buttonComingSoon);
        if (buttonReload != null && buttonReload.getVisibility() == View.VISIBLE) visibleButtons.add(buttonReload);
        if (buttonLike != null && buttonLike.getVisibility() == View.VISIBLE) visibleButtons.add(buttonLike);
        if (buttonRemind != null && buttonRemind.getVisibility() == View.VISIBLE) visibleButtons.add(buttonRemind);
        if (buttonAddTo != null && buttonAddTo.getVisibility() == View.VISIBLE) visibleButtons.add(buttonAddTo);

        for (int i = 0; i < visibleButtons.size(); i++) {
            View currentBtn = visibleButtons.get(i);
            
            int leftId = (i > 0) ? visibleButtons.get(i - 1).getId() : currentBtn.getId();
            int rightId = (i < visibleButtons.size() - 1) ? visibleButtons.get(i + 1).getId() : currentBtn.getId();
            
            // Xích thêm vào nút hiện tại
            currentBtn.setNextFocusLeftId(leftId);
            currentBtn.setNextFocusRightId(rightId);
        }

        // recyclerContent đi lên sẽ tới nút đầu tiên đang hiện
        if (dpadContent != null) {
            // With no visible button the UP link falls back to buttonWatch's id.
            int firstVisibleId = !visibleButtons.isEmpty() ? visibleButtons.get(0).getId() : R.id.buttonWatch;
            dpadContent.setNextFocusUpId(firstVisibleId);
        }
    }

    // =========================================================
    // Content Recycler setup
    // =========================================================

    private void setupContentRecycler() {
        // Without a content list in the layout this returns early, sectionsAdapter stays null and
        // rebuildSections does nothing.
        if (dpadContent == null) return;
        sectionsAdapter = new DetailSectionsAdapter();
        dpadContent.setAdapter(sectionsAdapter);

        // Xử lý key DPAD_UP từ item đầu → move focus lên nút action
        dpadContent.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are handled. UP on row 0, or with nothing selected
            // (NO_POSITION, -1), jumps to buttonWatch, or buttonComingSoon when watch is hidden;
            // from lower rows the list moves as usual.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                int selected = dpadContent.getSelectedPosition();
                if (selected <= 0) {
                    View target = (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) ? buttonWatch : buttonComingSoon;
                    if (target != null) {
                        target.requestFocus();
                        return true;
                    }
                }
            }
            return false;
        });

        dpadContent.addOnViewHolderSelectedListener(new OnViewHolderSelectedListener() {
            @Override
            public void onViewHolderSelected(
                    @NonNull DpadRecyclerView parent,
                    @NonNull RecyclerView.ViewHolder child,
                    int position, int subposition
            ) {
            }

            @Override
            public void onViewHolderSelectedAndAligned(
                    @NonNull DpadRecyclerView parent,
                    @NonNull RecyclerView.ViewHolder child,
                    int position, int subposition
            ) {
            }

            @Override
            public void onViewHolderDeselected(
                    @NonNull DpadRecyclerView parent,
                    @NonNull RecyclerView.ViewHolder child
            ) {}
        });
    }

    // =========================================================
    // Bookmark Support
    // =========================================================

    private void setupBookmarkButtons() {
        // Both buttons toggle the same "movie" bookmark; applyButtonsVisibility shows like for
        // normal titles and remind for trailers, and updateBookmarkButtons labels both from one id
        // set.
        if (buttonLike != null) {
            buttonLike.setOnClickListener(v -> toggleBookmark("movie"));
        }
        if (buttonRemind != null) {
            buttonRemind.setOnClickListener(v -> toggleBookmark("movie"));
        }
    }

    /**
     * Without a token nothing is requested. On success the static movie and actor id sets are
     * replaced wholesale on the main thread, the loaded flag set and the buttons relabelled; a
     * failure only logs and leaves the flag unchanged.
     */
    private void loadBookmarks() {
        if (userToken == null || userToken.isEmpty()) return;
        apiService.getBookmarks(userToken, new MovieApiService.ApiCallback<MovieApiService.BookmarkResponse>() {
            @Override
            public void onSuccess(MovieApiService.BookmarkResponse response) {
                mainHandler.post(() -> {
                    MovieApiService.bookmarkedMovieIds.clear();
                    MovieApiService.bookmarkedMovieIds.addAll(response.getMovieIds());
                    MovieApiService.bookmarkedActorIds.clear();
                    MovieApiService.bookmarkedActorIds.addAll(response.getActorIds());
                    MovieApiService.isBookmarksLoaded = true;
                    updateBookmarkButtons();
                });
            }
            @Override
            public void onError(String error) {
                Log.e(TAG, "Load bookmarks failed: " + error);
            }
        });
    }

    /**
     * Needs a movie id and a token. The response gives the new state: true adds the id to the
     * shared set once, false removes it. The id is parsed as an int, so a non-numeric id skips the
     * set change silently, though the buttons are still relabelled.
     */
    private void toggleBookmark(String type) {
        if (currentMovie == null || currentMovie.getId() == null) return;
        if (userToken == null || userToken.isEmpty()) {
            Toast.makeText(requireContext(), "Vui lòng đăng nhập để lưu phim", Toast.LENGTH_SHORT).show();
            return;
        }

        apiService.toggleBookmark(currentMovie.getId(), type, userToken, new MovieApiService.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isBookmarkedNow) {
                mainHandler.post(() -> {
                    try {
                        int id = Integer.parseInt(currentMovie.getId());
                        if (isBookmarkedNow) {
                            if (isAdded()) Toast.makeText(requireContext(), "Đã thêm vào danh sách yêu thích", Toast.LENGTH_SHORT).show();
                            if (!MovieApiService.bookmarkedMovieIds.contains(id)) MovieApiService.bookmarkedMovieIds.add(id);
                        } else {
                            if (isAdded()) Toast.makeText(requireContext(), "Đã xóa khỏi danh sách yêu thích", Toast.LENGTH_SHORT).show();
                            MovieApiService.bookmarkedMovieIds.remove(Integer.valueOf(id));
                        }
                    } catch (Exception e) {}
                    updateBookmarkButtons();
                });
            }
            @Override
            public void onError(String error) {
                mainHandler.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "Lỗi: " + error, Toast.LENGTH_SHORT).show(); });
            }
        });
    }

    /**
     * Labels come from the shared id set, e.g. id "123" in the set gives both buttons the
     * bookmarked label. A non-numeric id throws in parseInt and leaves the labels as they are.
     */
    private void updateBookmarkButtons() {
        if (currentMovie == null || currentMovie.getId() == null) return;
        try {
            int id = Integer.parseInt(currentMovie.getId());
            boolean isBookmarked = MovieApiService.bookmarkedMovieIds.contains(id);
            
            if (buttonLike != null) {
                buttonLike.setText(isBookmarked ? "Đã thích" : "Thích");
            }
            if (buttonRemind != null) {
                // Trong MovieDetail ta dùng buttonRemind cho việc lưu phim
                buttonRemind.setText(isBookmarked ? "Đã đặt" : "Nhắc nhở");
            }
        } catch (Exception e) {}
    }

    // =========================================================
    // Collapse / Expand logic
    // =========================================================

    private void requestCollapsed() {
        // Collapsed is the transition's end state and expanded its start, hence transitionToEnd
        // here and transitionToStart elsewhere. The info views are hidden even when the state is
        // already collapsed.
        if (motionLayout == null) return;
        
        // Chuyển về state collapsed nếu chưa ở đó
        if (motionLayout.getCurrentState() != R.id.collapsed) {
            motionLayout.transitionToEnd();
        }
        applyCollapsedInfoVisibility(true);
    }

    // =========================================================
    // Premium style
    // =========================================================

    private void applyPremiumStyle() {
        // Each view switches between a premium and a standard resource of the same role; it
        // depends only on isPremium, which onViewCreated reads before calling this.
        if (getContext() == null) return;

        if (motionLayout != null) {
            motionLayout.setBackgroundResource(isPremium
                    ? R.color.colorBackgroundRox : R.color.colorBackground);
        }
        if (buttonWatch != null) {
            buttonWatch.setBackgroundResource(isPremium
                    ? R.drawable.bg_gradient_rox_corners_12dp
                    : R.drawable.bg_gradient_yellow_corners_12dp);
        }
        if (textQuality != null) {
            textQuality.setBackgroundResource(isPremium
                    ? R.drawable.bg_gradient_quality_rox
                    : R.drawable.bg_gradient_quality);
        }
        if (viewGradientTop != null) {
            viewGradientTop.setBackgroundResource(isPremium
                    ? R.drawable.bg_gradient_rox_40p_to_0p
                    : R.drawable.bg_gradient_40p_to_0p);
        }
        if (viewGradientBottom != null) {
            viewGradientBottom.setBackgroundResource(isPremium
                    ? R.drawable.bg_gradient_rox_100p_to_0p
                    : R.drawable.bg_gradient_100p_to_0p);
        }
        if (viewGradientHorizontal != null) {
            viewGradientHorizontal.setBackgroundResource(isPremium
                    ? R.drawable.bg_gradient_horizontal_rox
                    : R.drawable.bg_gradient_horizontal);
        }
        if (viewGradientEdge != null) {
            viewGradientEdge.setBackgroundResource(isPremium
                    ? R.drawable.bg_gradient_fade_bottom_edge_rox
                    : R.drawable.bg_gradient_fade_bottom_edge);
        }
    }

    /**
     * Loads the detail, then the relations that merge into it. Each callback posts to the main
     * thread before touching views.
     */
    private void loadMovieDetail() {
        // 1) Load chi tiết phim cơ bản
        apiService.getMovieBySlug(movieSlug, new MovieApiService.ApiCallback<MovieApiService.MovieDetailResponse>() {
            // The chain is detail first, then relations, related titles and episodes in parallel;
            // those three can arrive in any order, and each one rebuilds the section rows when it
            // lands.
            @Override
            public void onSuccess(MovieApiService.MovieDetailResponse response) {
                mainHandler.post(() -> {
                    // A detached fragment or an empty response drops the result; the Movie passed
                    // in the arguments stays shown.
                    if (!isAdded() || response == null || response.getMovie() == null) return;

                    // Replaces currentMovie; the relations loaded next merge into this object.
                    currentMovie = response.getMovie();

                    // Genre chips change only when the response has categories; otherwise the
                    // previous chips remain.
                    if (genreAdapter != null && currentMovie.getCategories() != null) {
                        genreAdapter.updateGenres(currentMovie.getCategories());
                    }

                    // Cast is reset from the movie's actors. The relations response that follows
                    // overrides it when it has actors.
                    currentCasts.clear();
                    if (currentMovie.getActors() != null) {
                        currentCasts.addAll(currentMovie.getActors());
                    }

                    bindMovieToUI(currentMovie);
                    // Focus is requested again because bindMovieToUI may have swapped which of
                    // watch and coming soon is visible.
                    requestPrimaryHeaderFocus();
                    updateBookmarkButtons(); // Update buttons with UI
                    // Relations are keyed by the slug, while related titles and episodes below
                    // need the id from this response.
                    loadMovieRelations();

                    if (currentMovie.getId() != null) {
                        apiService.getRelatedMovies(currentMovie.getId(), new MovieApiService.ApiCallback<List<Movie>>() {
                            @Override public void onSuccess(List<Movie> result) {
                                mainHandler.post(() -> {
                                    // The related list is replaced whole; a null result empties it
                                    // and removes the related row.
                                    currentRelatedMovies.clear();
                                    if (result != null) currentRelatedMovies.addAll(result);
                                    rebuildSections();
                                });
                            }
                            @Override public void onError(String error) {}
                        });

                        apiService.getEpisodesByMovieId(currentMovie.getId(), new MovieApiService.ApiCallback<List<Episode>>() {
                            @Override
                            public void onSuccess(List<Episode> eps) {
                                mainHandler.post(() -> {
                                    // Sorting comes before grouping, so every server list inherits
                                    // the comparator's order.
                                    allEpisodes.clear();
                                    if (eps != null) allEpisodes.addAll(eps);
                                    Collections.sort(allEpisodes, EPISODE_COMPARATOR);
                                    buildEpisodeStructure();
                                    rebuildSections();
                                });
                            }
                            @Override public void onError(String error) {}
                        });
                    } else {
                        // Without an id neither related titles nor episodes are requested, so only
                        // the cast row can appear.
                        rebuildSections();
                    }
                });
            }
            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "Lỗi tải chi tiết: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Relations merge into the movie the detail request returned, so they are loaded after it.
     */
    private void loadMovieRelations() {
        // 2) Load bổ sung từ API Relations
        apiService.getMovieRelations(movieSlug, new MovieApiService.ApiCallback<MovieApiService.MovieRelationsResponse>() {
            @Override
            public void onSuccess(MovieApiService.MovieRelationsResponse relRes) {
                mainHandler.post(() -> {
                    // Needs currentMovie to merge into.
                    if (!isAdded() || relRes == null || currentMovie == null) return;

                    // Bổ sung đạo diễn và diễn viên nếu API relations có dữ liệu
                    if (relRes.getDirectors() != null && !relRes.getDirectors().isEmpty()) {
                        // Directors and actors from relations replace the detail's versions only
                        // when the relations list is non-empty.
                        currentMovie.setDirectors(relRes.getDirectors());
                    }
                    if (relRes.getActors() != null && !relRes.getActors().isEmpty()) {
                        currentCasts.clear();
                        currentCasts.addAll(relRes.getActors());
                    }
                    
                    // Gom Studio và Network vào studio của phim
                    List<Genre> studios = relRes.getStudios();
                    List<Genre> networks = relRes.getNetworks();
                    
                    // Studio names come first, then network names, joined with ", " and skipping
                    // null or empty names; studios [A] and networks [B, ""] give "A, B". With no
                    // names at all the movie keeps its studio.
                    StringBuilder sb = new StringBuilder();
                    if (studios != null) {
                        for (Genre g : studios) {
                            if (g != null && g.getName() != null && !g.getName().isEmpty()) {
                                if (sb.length() > 0) sb.append(", ");
                                sb.append(g.getName());
                            }
                        }
                    }
                    if (networks != null) {
                        for (Genre g : networks) {
                            if (g != null && g.getName() != null && !g.getName().isEmpty()) {
                                if (sb.length() > 0) sb.append(", ");
                                sb.append(g.getName());
                            }
                        }
                    }
                    
                    if (sb.length() > 0) {
                        currentMovie.setStudio(sb.toString());
                    }

                    // Refresh ui lại
                    bindMovieToUI(currentMovie);
                    // The rebind refreshes director, cast and studio text; the rebuild adds the
                    // cast row once the merged cast is non-empty.
                    rebuildSections();
                });
            }
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Groups allEpisodes into season, then server, then list, skipping null entries; a null season
     * counts as 1 and a null server gets a fixed default label. Episodes (season 1, server A), (1,
     * B), (2, A) give seasons [1, 2] with season 1 holding A then B. Season and server are filled
     * only while unset, so a refresh keeps the user's choice.
     */
    private void buildEpisodeStructure() {
        episodesBySeasonAndServer.clear();
        seasonList.clear();
        for (Episode ep : allEpisodes) {
            if (ep == null) continue;
            int season = ep.getSeasonNumber() != null ? ep.getSeasonNumber() : 1;
            String serverName = ep.getServer() != null ? ep.getServer() : "Mặc định";
            Map<String, List<Episode>> serverMap = episodesBySeasonAndServer.get(season);
            if (serverMap == null) {
                serverMap = new LinkedHashMap<>();
                episodesBySeasonAndServer.put(season, serverMap);
            }
            List<Episode> epList = serverMap.get(serverName);
            if (epList == null) {
                epList = new ArrayList<>();
                serverMap.put(serverName, epList);
            }
            epList.add(ep);
        }
        // keySet follows insertion order, so the sort is what puts seasons in ascending order.
        seasonList.addAll(episodesBySeasonAndServer.keySet());
        Collections.sort(seasonList);
        if (currentSeasonNumber == -1 && !seasonList.isEmpty()) {
            currentSeasonNumber = seasonList.get(0);
        }
        if (currentServer == null || currentServer.isEmpty()) {
            if (currentSeasonNumber != -1) {
                Map<String, List<Episode>> serverMap = episodesBySeasonAndServer.get(currentSeasonNumber);
                if (serverMap != null && !serverMap.isEmpty()) {
                    currentServer = serverMap.keySet().iterator().next();
                }
            }
        }
    }

    // =========================================================
    // Section rebuild
    // =========================================================

    private void rebuildSections() {
        // Submits a fresh row list each time, so rows appear as their data arrives. The episodes
        // row needs a series type as well as episodes, so a non-series title with episodes shows
        // none. Being added first, the episodes row sits at position 0 whenever present, which
        // refreshEpisodesSection relies on.
        if (sectionsAdapter == null) return;

        List<Section> sections = new ArrayList<>();

        // 1. Hàng Tập phim nếu là phim bộ
        if (currentMovie != null && !allEpisodes.isEmpty() && isSeries(currentMovie)) {
            sections.add(new Section(Section.TYPE_EPISODES));
        }
        
        // 2. Hàng Diễn viên
        if (!currentCasts.isEmpty()) {
            sections.add(new Section(Section.TYPE_CAST));
        }
        
        // 3. Phim liên quan ở cuối
        if (!currentRelatedMovies.isEmpty()) {
            sections.add(new Section(Section.TYPE_RELATED));
        }

        // submit calls notifyDataSetChanged, so every row rebinds and builds new inner adapters
        // and listeners.
        sectionsAdapter.submit(sections);

        // Cập nhật UP/DOWN nếu cấu hình thay đổi
        setupFocusGraph();
    }

    // =========================================================
    // Season / Playlist overlay
    // =========================================================

    private void showSeasonOverlay() {
        // Shows the season views on screen and in both constraint sets, and hides the title and
        // five action buttons the same way so no transition brings them back; the season list is
        // focused once laid out. hideSeasonOverlay undoes it through applyTitleVisibility and
        // applyButtonsVisibility.
        if (backgroundSelectSeason != null)
            backgroundSelectSeason.setVisibility(View.VISIBLE);
        if (textSeasonList != null)
            textSeasonList.setVisibility(View.VISIBLE);
        if (recyclerSeason != null)
            recyclerSeason.setVisibility(View.VISIBLE);
        if (groupSelectSeason != null)
            groupSelectSeason.setVisibility(View.VISIBLE);

        setMotionVisibility(R.id.backgroundSelectSeason, View.VISIBLE);
        setMotionVisibility(R.id.textSeasonList,         View.VISIBLE);
        setMotionVisibility(R.id.recyclerSeason,         View.VISIBLE);
        setMotionVisibility(R.id.groupSelectSeason,      View.VISIBLE);
        
        setMotionVisibility(R.id.imageTitle, View.GONE);
        setMotionVisibility(R.id.textHeroTitle, View.GONE);
        
        setMotionVisibility(R.id.buttonWatch,        View.GONE);
        setMotionVisibility(R.id.buttonReload,       View.GONE);
        setMotionVisibility(R.id.buttonLike,         View.GONE);
        setMotionVisibility(R.id.buttonRemind,       View.GONE);
        setMotionVisibility(R.id.buttonAddTo,        View.GONE);

        toggleHistoryVisibility(false);

        if (recyclerSeason != null) {
            recyclerSeason.post(() -> recyclerSeason.requestFocus());
        }
    }

    /**
     * The header is rebuilt from the movie data rather than from a saved state, so the buttons
     * return as applyButtonsVisibility decides, e.g. reload only when there is continue data or
     * history text.
     */
    private void hideSeasonOverlay() {
        if (backgroundSelectSeason != null)
            backgroundSelectSeason.setVisibility(View.GONE);
        if (textSeasonList != null)
            textSeasonList.setVisibility(View.GONE);
        if (recyclerSeason != null)
            recyclerSeason.setVisibility(View.GONE);
        if (groupSelectSeason != null)
            groupSelectSeason.setVisibility(View.GONE);

        setMotionVisibility(R.id.backgroundSelectSeason, View.GONE);
        setMotionVisibility(R.id.textSeasonList,         View.GONE);
        setMotionVisibility(R.id.recyclerSeason,         View.GONE);
        setMotionVisibility(R.id.groupSelectSeason,      View.GONE);

        toggleHistoryVisibility(true);
        applyTitleVisibility();
        applyButtonsVisibility();
    }

    /**
     * Rebinds position 0 only; EpisodesVH.bind then rebuilds the server, chunk and card adapters
     * from the current season, server and chunk index.
     */
    private void refreshEpisodesSection() {
        if (sectionsAdapter == null) return;
        sectionsAdapter.notifyItemChanged(SECTION_EPISODES);
    }

    /**
     * Falls back from the episode poster to the movie poster, then the movie thumbnail, then an
     * empty string, and passes the result to ImageUtils.formatTmdbUrl with size "w500".
     */
    private String resolveEpisodePosterUrl(@Nullable Episode ep) {
        String url = ep != null ? ep.getPoster() : null;
        if (url == null || url.isEmpty()) {
            url = currentMovie != null ? currentMovie.getPoster() : null;
            if (url == null || url.isEmpty()) {
                url = currentMovie != null ? currentMovie.getThumbnail() : null;
            }
        }
        return ImageUtils.formatTmdbUrl(url != null ? url : "", "w500");
    }

    // =========================================================
    // Bind movie data to UI
    // =========================================================

    private void bindMovieToUI(Movie movie) {
        // Can run repeatedly with the same or a new Movie: onViewCreated, the detail response and
        // the relations merge all call it. Each call also starts a history request and reruns
        // applyButtonsVisibility and applyTitleVisibility. Texts are set directly, while
        // visibility goes through setMotionVisibility so the constraint sets agree.
        currentMovie = movie;

        // Title
        if (textHeroTitle != null) {
            String mainTitle = movie.getTitle();
            if (mainTitle == null || mainTitle.trim().isEmpty()) {
                mainTitle = movie.getName();
            }
            textHeroTitle.setText(mainTitle != null ? mainTitle : "");
        }

        // originName dưới title
        if (textTitleEnglish != null) {
            textTitleEnglish.setText(
                    movie.getOriginName() != null
                            ? movie.getOriginName() : "");
        }

        // Load poster
        String posterUrl = movie.getPoster();
        if (posterUrl == null || posterUrl.isEmpty()) posterUrl = movie.getThumbnail();
        // The backdrop prefers the poster over the thumbnail; with neither, the previous image
        // stays.
        if (imageBackdropMovie != null && posterUrl != null && !posterUrl.isEmpty()) {
            Glide.with(requireContext())
                    .load(posterUrl)
                    .centerCrop()
                    .into(imageBackdropMovie);
        }

        applyTitleVisibility();

        // summary
        if (textSummary != null) {
            String summary = movie.getDescription() != null ? movie.getDescription() : "";
            // Descriptions containing '<' are treated as HTML and reduced to plain text; the
            // two-argument fromHtml needs API 24, so older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && summary.contains("<")) {
                summary = Html.fromHtml(summary, Html.FROM_HTML_MODE_COMPACT).toString();
            } else if (summary.contains("<")) {
                summary = Html.fromHtml(summary).toString();
            }
            textSummary.setText(summary);
        }
        
        // Load lịch sử xem
        loadMovieHistory();

        // Đảm bảo textSummary hiện ở expanded
        setMotionVisibility(R.id.textSummary, View.VISIBLE, false);

        // Thông tin chuyên ngành
        if (textDirector != null) {
            // A comma is added only once the builder is longer than its prefix, so the first name
            // follows the prefix directly; null entries or names are skipped. No directors gives
            // fixed placeholder text, so this view isn't hidden by the empty check.
            String directors = "";
            if (movie.getDirectors() != null && !movie.getDirectors().isEmpty()) {
                StringBuilder sb = new StringBuilder("Đạo diễn: ");
                for (int i = 0; i < movie.getDirectors().size(); i++) {
                    Cast c = movie.getDirectors().get(i);
                    if (c != null && c.getName() != null) {
                        if (sb.length() > 10) sb.append(", ");
                        sb.append(c.getName());
                    }
                }
                directors = sb.toString();
            } else {
                directors = "Đạo diễn: Đang cập nhật";
            }
            textDirector.setText(directors);
            textDirector.setVisibility(directors.isEmpty() ? View.GONE : View.VISIBLE);
        }

        if (textCast != null) {
            String castText = "";
            // Uses the same prefix test as directors and stops after the entry at index 5 with
            // "..." appended, so at most six names show. The false flag below keeps a shown cast
            // text INVISIBLE, not VISIBLE, in the collapsed set.
            if (currentCasts != null && !currentCasts.isEmpty()) {
                StringBuilder sb = new StringBuilder("Diễn viên: ");
                for (int i = 0; i < currentCasts.size(); i++) {
                    Cast c = currentCasts.get(i);
                    if (c != null && c.getName() != null) {
                        if (sb.length() > 11) sb.append(", ");
                        sb.append(c.getName());
                        if (i >= 5) { // Dừng lại sau vị trí thứ 6
                            sb.append("...");
                            break;
                        }
                    }
                }
                castText = sb.toString();
            }
            textCast.setText(castText);
            setMotionVisibility(R.id.textCast, castText.isEmpty() ? View.GONE : View.VISIBLE, false);
        }

        if (textManufacturer != null) {
            String text = movie.getStudio();
            // A null studio shows placeholder text; a studio of spaces trims to empty and hides
            // the view.
            if (text == null) text = "Đang cập nhật";
            text = text.trim();
            textManufacturer.setText(text);
            textManufacturer.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }

        if (textDuration != null) {
            // Falls back to the publish year when the episode time formats to empty, as it does
            // for null, "0" or a negative number.
            String dur = formatEpisodeTime(movie.getEpisodeTime());
            if (dur == null) dur = "";
            if (dur.isEmpty() && movie.getPublishYear() != null) {
                dur = String.valueOf(movie.getPublishYear());
            }
            textDuration.setText(dur);
            textDuration.setVisibility(dur.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // The info block shows in expanded and stays INVISIBLE, keeping its space, in collapsed.
        setMotionVisibility(R.id.layoutMovieInfo, View.VISIBLE, false);

        // metadata IMDb
        if (textImdbRating != null) {
            // Each metadata chip gets its text and shows when its value is non-empty, and is
            // hidden in both states otherwise; a hidden chip keeps its old text.
            String rating = movie.getImdbRating();
            if (rating != null && !rating.isEmpty()) {
                textImdbRating.setText("IMDB " + rating);
                setMotionVisibility(R.id.textImdbRating, View.VISIBLE);
            } else {
                setMotionVisibility(R.id.textImdbRating, View.GONE);
            }
        }

        // Quality
        if (textQuality != null) {
            String quality = movie.getQuality();
            if (quality != null && !quality.isEmpty()) {
                textQuality.setText(quality);
                setMotionVisibility(R.id.textQuality, View.VISIBLE);
            } else {
                setMotionVisibility(R.id.textQuality, View.GONE);
            }
        }

        // Rating
        if (textRate != null) {
            String rate = movie.getRating();
            if (rate != null && !rate.isEmpty()) {
                textRate.setText(rate);
                setMotionVisibility(R.id.textRate, View.VISIBLE);
            } else {
                setMotionVisibility(R.id.textRate, View.GONE);
            }
        }

        // Episode number
        if (textEpisodeNumber != null) {
            String epCurrent = movie.getEpisodeCurrent();
            if (epCurrent != null && !epCurrent.isEmpty()) {
                textEpisodeNumber.setText(epCurrent);
                setMotionVisibility(R.id.textEpisodeNumber, View.VISIBLE);
            } else {
                setMotionVisibility(R.id.textEpisodeNumber, View.GONE);
            }
        }

        // The three tag chips are shown or hidden by whether EpisodeTagHelper returns non-blank
        // text for them.
        EpisodeTagHelper.Tags tags = EpisodeTagHelper.getTags(movie);
        setTagVisibility(textLT, tags.lt);
        setTagVisibility(textTM, tags.tm);
        setTagVisibility(textPD, tags.pd);

        // Buttons come first because applyTitleVisibility anchors the layout below whichever of
        // watch and coming soon is then visible.
        applyButtonsVisibility();
        applyTitleVisibility();
    }

    /**
     * A trailer (episodeCurrent containing "trailer" in any case) gets coming soon and remind,
     * anything else watch and like. buttonAddTo always shows and is placed after remind or like
     * with a dp_24 gap in both states, and in expanded is also top-aligned with the main button.
     * It ends with the continue-watching UI and the left/right chain, which reads the visibility
     * set here.
     */
    private void applyButtonsVisibility() {
        if (currentMovie == null) return;

        boolean isTrailer = currentMovie.getEpisodeCurrent() != null && 
                           currentMovie.getEpisodeCurrent().toLowerCase().contains("trailer");

        if (isTrailer) {
            setMotionVisibility(R.id.buttonWatch,        View.GONE);
            setMotionVisibility(R.id.buttonLike,         View.GONE);
            setMotionVisibility(R.id.buttonComingSoon,   View.VISIBLE);
            setMotionVisibility(R.id.buttonRemind,       View.VISIBLE);
            
            // Cập nhật chuỗi motion constraint linh hoạt
            if (motionLayout != null) {
                // getDimension returns a float in pixels, which the cast truncates.
                int dp24 = (int) getResources().getDimension(R.dimen.dp_24);
                ConstraintSet csExpand = motionLayout.getConstraintSet(R.id.expanded);
                if (csExpand != null) {
                    csExpand.connect(R.id.buttonAddTo, ConstraintSet.START, R.id.buttonRemind, ConstraintSet.END, dp24);
                    csExpand.connect(R.id.buttonAddTo, ConstraintSet.TOP, R.id.buttonComingSoon, ConstraintSet.TOP, 0);
                }
                ConstraintSet csCollapse = motionLayout.getConstraintSet(R.id.collapsed);
                if (csCollapse != null) {
                    csCollapse.connect(R.id.buttonAddTo, ConstraintSet.START, R.id.buttonRemind, ConstraintSet.END, dp24);
                }
            }
        } else {
            setMotionVisibility(R.id.buttonWatch,        View.VISIBLE);
            setMotionVisibility(R.id.buttonLike,         View.VISIBLE);
            setMotionVisibility(R.id.buttonComingSoon,   View.GONE);
            setMotionVisibility(R.id.buttonRemind,       View.GONE);
            
            // Khôi phục chuỗi motion constraint
            if (motionLayout != null) {
                int dp24 = (int) getResources().getDimension(R.dimen.dp_24);
                ConstraintSet csExpand = motionLayout.getConstraintSet(R.id.expanded);
                if (csExpand != null) {
                    csExpand.connect(R.id.buttonAddTo, ConstraintSet.START, R.id.buttonLike, ConstraintSet.END, dp24);
                    csExpand.connect(R.id.buttonAddTo, ConstraintSet.TOP, R.id.buttonWatch, ConstraintSet.TOP, 0);
                }
                ConstraintSet csCollapse = motionLayout.getConstraintSet(R.id.collapsed);
                if (csCollapse != null) {
                    csCollapse.connect(R.id.buttonAddTo, ConstraintSet.START, R.id.buttonLike, ConstraintSet.END, dp24);
                }
            }
        }
        setMotionVisibility(R.id.buttonAddTo,        View.VISIBLE);

        applyContinueWatchingUI(currentMovie);
        updateActionRowNextFocus();
    }

    /**
     * Blank means null, empty or only whitespace, so "  " hides the chip as well.
     */
    private void setTagVisibility(RoTextView textView, String text) {
        if (textView == null) return;
        boolean visible = text != null && !text.trim().isEmpty();
        setMotionVisibility(textView.getId(), visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Treats the text as whole minutes: "135" gives "2h 15m", "120" gives "2h 0m", "45" gives
     * "45m", "0" gives an empty string. Text that doesn't parse, e.g. "90 min", comes back
     * unchanged.
     */
    @NonNull
    private static String formatEpisodeTime(@Nullable String raw) {
        if (raw == null) return "";
        try {
            int totalMinutes = Integer.parseInt(raw);
            int h = totalMinutes / 60;
            int m = totalMinutes % 60;
            if (h > 0) return h + "h " + m + "m";
            if (m > 0) return m + "m";
            return "";
        } catch (Exception e) {
            return raw;
        }
    }

    /**
     * Hiển thị phần "Tiếp tục xem" nếu có continuePosition > 0.
     */
    private void applyContinueWatchingUI(Movie movie) {
        // Continue data counts only when both position and duration are above zero; both are in
        // seconds, as the conversion to milliseconds below shows.
        float contPos = movie.getContinuePosition();
        float contDur = movie.getContinueDuration();
        boolean hasContinue = contPos > 0f && contDur > 0f;
        // What the history showed stays when the movie brings no continue data of its own.
        if (!hasContinue && textContinueEpisode != null && textContinueEpisode.length() > 0) {
            // Continue text comes from showHistoryUI, which arrives separately; in that case the
            // texts and watch label it set are left alone and only reload is shown.
            setMotionVisibility(R.id.buttonReload, View.VISIBLE);
            return;
        }

        // The five continue views share one visibility, set on the live views only.
        int vis = hasContinue ? View.VISIBLE : View.GONE;
        if (textContinueEpisode != null)
            textContinueEpisode.setVisibility(vis);
        if (viewDot != null)
            viewDot.setVisibility(vis);
        if (textContinuePosition != null)
            textContinuePosition.setVisibility(vis);
        if (textContinueDuration != null)
            textContinueDuration.setVisibility(vis);
        if (progressContinue != null)
            progressContinue.setVisibility(vis);

        // Nút tiếp tục và xem lại hiện khi có dữ liệu

        if (!hasContinue) {
            // Without continue data the watch button gets the plain label and reload is hidden in
            // both states.
            if (buttonWatch != null)
                buttonWatch.setText(R.string.label_watch);
            if (buttonReload != null) {
                setMotionVisibility(R.id.buttonReload, View.GONE);
            }
            return;
        }

        // Seconds to milliseconds for formatTime(long); 95.5 s becomes 95500 ms, shown as "01:35".
        long posMs = (long) (contPos * 1000f);
        long durMs = (long) (contDur * 1000f);

        // Text vị trí 
        if (textContinuePosition != null) {
            textContinuePosition.setText(
                    formatTime(posMs));
        }
        if (textContinueDuration != null) {
            textContinueDuration.setText(
                    formatTime(durMs));
        }

        // Progress bar
        if (progressContinue != null) {
            // Position 1800 with duration 5400 gives (1800/5400)*100 = 33 after truncation; the
            // clamps keep a position past the duration at 100.
            int percent = (int) ((contPos / contDur) * 100f);
            if (percent < 0) percent = 0;
            if (percent > 100) percent = 100;
            progressContinue.setProgress(percent);
        }

        String episode = movie.getContinueEpisode();
        // A series with a continue episode name gets an episode-specific label on both buttons.
        // Movies, or series without that name, get the generic continue and reload labels and an
        // empty episode text, which toggleHistoryVisibility then treats as no data.
        if (isSeries(movie) && episode != null && !episode.isEmpty()) {
            String continueText =
                    "Xem tiếp tập " + episode;
            if (buttonWatch != null)
                buttonWatch.setText(continueText);
            if (buttonReload != null)
                buttonReload.setText(continueText);
            if (textContinueEpisode != null) {
                textContinueEpisode.setText(
                        getString(
                                R.string.format_continue_episode,
                                episode));
            }
        } else {
            if (buttonWatch != null)
                buttonWatch.setText(R.string.label_continue_watch);
            if (buttonReload != null)
                buttonReload.setText(R.string.label_reload_watch);
            if (textContinueEpisode != null)
                textContinueEpisode.setText("");
        }

        if (buttonReload != null) {
            setMotionVisibility(R.id.buttonReload, View.VISIBLE);
        }
    }

    /**
     * Compares the trimmed, lower-cased type with six fixed values, so " TV " counts as a series
     * while "single" or null does not.
     */
    private boolean isSeries(Movie movie) {
        if (movie == null) return false;
        String type = movie.getType();
        if (type == null) return false;
        String t = type.trim().toLowerCase();
        return t.equals("series")
                || t.equals("tvshows")
                || t.equals("tv_show")
                || t.equals("tv")
                || t.equals("hoathinh")
                || t.equals("anime");
    }

    /**
     * Negative input counts as 0. With hours the form is H:MM:SS with unpadded hours, otherwise
     * MM:SS; 3725000 ms gives "1:02:05" and 65000 ms gives "01:05". String.format here uses the
     * default locale.
     */
    private String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d",
                    hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d",
                    minutes, seconds);
        }
    }

    // =========================================================
    // setMotionVisibility helper
    // =========================================================
    private void setMotionVisibility(int viewId, int visibilityConstant) {
        // Writes the same visibility into both states.
        setMotionVisibility(viewId, visibilityConstant, true);
    }

    /**
     * Writes the visibility into the expanded set, the collapsed set and the live view;
     * MotionLayout applies a set's visibility when it moves to that state, so a live-only change
     * wouldn't last. INVISIBLE and unknown constants become INVISIBLE in the sets, while the live
     * view gets the raw constant. With the flag false, collapsed gets GONE only for GONE and
     * INVISIBLE otherwise, so VISIBLE keeps the view laid out but unseen there.
     */
    private void setMotionVisibility(int viewId, int visibilityConstant, boolean forceUpdateToCollapsed) {
        if (motionLayout == null) return;

        int targetVisibility;
        switch (visibilityConstant) {
            case View.VISIBLE:
                targetVisibility = View.VISIBLE;
                break;
            case View.GONE:
                targetVisibility = View.GONE;
                break;
            case View.INVISIBLE:
            default:
                targetVisibility = View.INVISIBLE;
                break;
        }

        try {
            ConstraintSet expandedSet = motionLayout.getConstraintSet(R.id.expanded);
            if (expandedSet != null) {
                expandedSet.setVisibility(viewId, targetVisibility);
                motionLayout.updateState(R.id.expanded, expandedSet);
            }

            if (forceUpdateToCollapsed) {
                ConstraintSet collapsedSet = motionLayout.getConstraintSet(R.id.collapsed);
                if (collapsedSet != null) {
                    collapsedSet.setVisibility(viewId, targetVisibility);
                    motionLayout.updateState(R.id.collapsed, collapsedSet);
                }
            } else {
                // Ở collapsed chỉ dùng GONE hoặc INVISIBLE
                ConstraintSet collapsedSet = motionLayout.getConstraintSet(R.id.collapsed);
                if (collapsedSet != null) {
                    collapsedSet.setVisibility(viewId, visibilityConstant == View.GONE ? View.GONE : View.INVISIBLE);
                    motionLayout.updateState(R.id.collapsed, collapsedSet);
                }
            }

            // findViewById searches the MotionLayout's subtree; a view outside it only gets the
            // set updates.
            View v = motionLayout.findViewById(viewId);
            if (v != null) {
                v.setVisibility(visibilityConstant);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "setMotionVisibility failed for " + viewId, e);
        }
    }

    // =========================================================
    // Navigation
    // =========================================================

    private void safePopBack(View anyView) {
        // Pops the navigation back stack; when the view has no NavController and the lookup
        // throws, it falls back to the activity's back handling.
        try {
            Navigation.findNavController(anyView).popBackStack();
        } catch (Exception e) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    // =========================================================
    // onClick
    // =========================================================

    @Override
    public void onClick(View v) {
        // Like and remind never reach here because setupBookmarkButtons replaced this listener on
        // them. Watch opens the player normally, reload with the start-over extra, and add-to
        // loads the watchlists before showing them.
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.buttonBack) {
            safePopBack(requireView());
            return;
        }

        if (id == R.id.buttonWatch) {
            openPlayer(false);
            return;
        }

        if (id == R.id.buttonReload) {
            openPlayer(true);
            return;
        }

        if (id == R.id.buttonAddTo) {
            fetchWatchlistAndShowOverlay();
            return;
        }
    }

    /**
     * Asks the server which watchlists hold this movie, fills the playlist list and opens the
     * overlay; the create dialog calls it again after a new list is made so the list reappears
     * with it. Null data still shows the overlay with only the create entry.
     */
    private void fetchWatchlistAndShowOverlay() {
        if (currentMovie == null || currentMovie.getId() == null) return;
        if (userToken == null || userToken.isEmpty()) {
            Toast.makeText(requireContext(), "Vui lòng đăng nhập để dùng tính năng này", Toast.LENGTH_SHORT).show();
            return;
        }

        apiService.checkWatchlist(currentMovie.getId(), userToken, new MovieApiService.ApiCallback<MovieApiService.CheckWatchlistResponse>() {
            @Override
            public void onSuccess(MovieApiService.CheckWatchlistResponse response) {
                mainHandler.post(() -> {
                    if (!isAdded() || response == null || recyclerPlaylist == null) return;
                    List<MovieApiService.WatchlistItem> list = response.getData() != null ? response.getData() : new ArrayList<>();
                    WatchlistAdapter adapter = new WatchlistAdapter(list, (item, isCreateBtn) -> {
                        if (isCreateBtn) {
                            showCreateWatchlistDialog();
                        } else {
                            toggleWatchlistInAPI(item);
                        }
                    });
                    recyclerPlaylist.setAdapter(adapter);
                    
                    showPlaylistOverlay();
                });
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "Lỗi: " + error, Toast.LENGTH_SHORT).show(); });
            }
        });
    }

    /**
     * Adds or removes the movie in the given list as the server decides, then closes both
     * overlays, so the next open fetches fresh state. Only the overlay reaches it, and opening the
     * overlay required a token.
     */
    private void toggleWatchlistInAPI(MovieApiService.WatchlistItem item) {
        if (currentMovie == null || currentMovie.getId() == null) return;
        
        apiService.toggleWatchlist(item.getId(), currentMovie.getId(), userToken, new MovieApiService.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                mainHandler.post(() -> {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "Đã cập nhật danh sách phát", Toast.LENGTH_SHORT).show();
                    hideOverlays();
                });
            }
            @Override
            public void onError(String error) {
                mainHandler.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "Lỗi: " + error, Toast.LENGTH_SHORT).show(); });
            }
        });
    }

    /**
     * Builds the dialog in code: title, hint line, a one-line name field, and cancel and create
     * buttons side by side at equal width (weight 1 each). The five-list limit in the hint matches
     * WatchlistAdapter, which offers the create entry only below five lists.
     */
    private void showCreateWatchlistDialog() {
        android.content.Context context = requireContext();
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.bg_dialog);
        int padding = (int) getResources().getDimension(R.dimen.dp_64);
        layout.setPadding(padding, padding, padding, padding);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);

        android.widget.TextView title = new android.widget.TextView(context);
        title.setText("Tạo danh sách mới");
        title.setTextColor(android.graphics.Color.WHITE);
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_32));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        layout.addView(title);

        android.widget.TextView subtitle = new android.widget.TextView(context);
        subtitle.setText("Bạn có thể tạo tối đa 5 danh sách phát.");
        subtitle.setTextColor(android.graphics.Color.WHITE);
        subtitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_24));
        subtitle.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams subtitleParams = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = (int) getResources().getDimension(R.dimen.dp_24);
        layout.addView(subtitle, subtitleParams);

        android.widget.EditText editText = new android.widget.EditText(context);
        editText.setHint("Nhập tên danh sách...");
        editText.setHintTextColor(android.graphics.Color.parseColor("#80FFFFFF"));
        editText.setTextColor(android.graphics.Color.WHITE);
        editText.setBackgroundResource(R.drawable.bg_outline_white20_stroke_2dp_corners_12dp);
        editText.setSingleLine(true);
        editText.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        int editPadding = (int) getResources().getDimension(R.dimen.dp_20);
        editText.setPadding(editPadding, editPadding, editPadding, editPadding);
        android.widget.LinearLayout.LayoutParams editParams = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.topMargin = (int) getResources().getDimension(R.dimen.dp_48);
        layout.addView(editText, editParams);

        android.widget.LinearLayout buttonsLayout = new android.widget.LinearLayout(context);
        buttonsLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        buttonsLayout.setClipChildren(false);
        buttonsLayout.setClipToPadding(false);

        com.tv.rophimm.view.RoButton cancelBtn = new com.tv.rophimm.view.RoButton(context, null);
        cancelBtn.setText("Hủy");
        cancelBtn.setGravity(android.view.Gravity.CENTER);
        cancelBtn.setBackgroundResource(R.drawable.bg_solid_white_15p_corners_12dp);
        cancelBtn.setTextColor(android.graphics.Color.WHITE);
        cancelBtn.setFocusable(true);
        cancelBtn.setFocusableInTouchMode(true);
        android.widget.LinearLayout.LayoutParams cancelParams = new android.widget.LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.dp_72), 1f);
        cancelParams.rightMargin = (int) getResources().getDimension(R.dimen.dp_16);

        com.tv.rophimm.view.RoButton createBtn = new com.tv.rophimm.view.RoButton(context, null);
        createBtn.setText("Tạo");
        createBtn.setGravity(android.view.Gravity.CENTER);
        createBtn.setBackgroundResource(R.drawable.bg_gradient_yellow_corners_12dp);
        createBtn.setTextColor(android.graphics.Color.BLACK);
        createBtn.setFocusable(true);
        createBtn.setFocusableInTouchMode(true);
        android.widget.LinearLayout.LayoutParams createParams = new android.widget.LinearLayout.LayoutParams(0, (int) getResources().getDimension(R.dimen.dp_72), 1f);
        createParams.leftMargin = (int) getResources().getDimension(R.dimen.dp_16);

        buttonsLayout.addView(cancelBtn, cancelParams);
        buttonsLayout.addView(createBtn, createParams);
        android.widget.LinearLayout.LayoutParams buttonsParams = new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = (int) getResources().getDimension(R.dimen.dp_64);
        layout.addView(buttonsLayout, buttonsParams);

        // Focus routing
        editText.setId(android.view.View.generateViewId());
        // Generated ids allow next-focus links between views built in code: DOWN from the field
        // goes to create, UP from either button to the field, LEFT and RIGHT between the buttons.
        cancelBtn.setId(android.view.View.generateViewId());
        createBtn.setId(android.view.View.generateViewId());

        editText.setNextFocusDownId(createBtn.getId());
        createBtn.setNextFocusUpId(editText.getId());
        createBtn.setNextFocusLeftId(cancelBtn.getId());
        cancelBtn.setNextFocusUpId(editText.getId());
        cancelBtn.setNextFocusRightId(createBtn.getId());

        // State stroke foregrounds
        android.graphics.drawable.Drawable selectState = context.getDrawable(R.drawable.bg_state_stroke_white30_5dp_corners_12dp);
        createBtn.setForeground(selectState);
        cancelBtn.setForeground(selectState);

        // A focused button scales to 110 % over 200 ms and back to 100 % when focus leaves.
        android.view.View.OnFocusChangeListener scaleFocusListener = (vScale, hasFocus) -> {
            float scale = hasFocus ? 1.1f : 1.0f;
            vScale.animate().scaleX(scale).scaleY(scale).setDuration(200).start();
        };
        createBtn.setOnFocusChangeListener(scaleFocusListener);
        cancelBtn.setOnFocusChangeListener(scaleFocusListener);

        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            // Width is dp_700 and the height wraps the content.
            dialog.getWindow().setLayout(
                (int) getResources().getDimension(R.dimen.dp_700),
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        // Done on the keyboard, or Enter from a remote, hides the keyboard and moves focus to
        // create instead of submitting.
        editText.setOnEditorActionListener((vEdit, actionId, eventEdit) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE || (eventEdit != null && eventEdit.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) {
                hideSoftKeyboard(editText);
                createBtn.requestFocus();
                return true;
            }
            return false;
        });

        cancelBtn.setOnClickListener(vCancel -> {
            hideSoftKeyboard(editText);
            dialog.dismiss();
        });

        // An empty or all-space name does nothing. On success the overlay's lists are fetched
        // again before the dialog closes; on failure the dialog stays open with the typed name.
        createBtn.setOnClickListener(vCreate -> {
            String name = editText.getText().toString().trim();
            if (name.isEmpty()) return;
            
            hideSoftKeyboard(editText);
            apiService.createWatchlist(name, userToken, new MovieApiService.ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    mainHandler.post(() -> {
                        if (isAdded()) Toast.makeText(requireContext(), "Đã tạo: " + name, Toast.LENGTH_SHORT).show();
                        fetchWatchlistAndShowOverlay(); 
                        dialog.dismiss();
                    });
                }
                @Override
                public void onError(String error) {
                    mainHandler.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "Lỗi: " + error, Toast.LENGTH_SHORT).show(); });
                }
            });
        });

        // After the dialog closes, focus goes back to the playlist list if it is still shown.
        dialog.setOnDismissListener(dialogInterface -> {
            if (recyclerPlaylist != null && recyclerPlaylist.getVisibility() == android.view.View.VISIBLE) {
                recyclerPlaylist.post(() -> recyclerPlaylist.requestFocus());
            }
        });

        dialog.show();
        // Focus and the keyboard request are posted so they run after the dialog's window is
        // showing.
        editText.post(() -> {
            editText.requestFocus();
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Uses the view's window token; a null view is ignored.
     */
    private void hideSoftKeyboard(android.view.View view) {
        if (view == null) return;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same pattern as showSeasonOverlay for the watchlist views; the second, posted focus request
     * runs after the new adapter's items are laid out.
     */
    private void showPlaylistOverlay() {
        if (backgroundSelectPlaylist != null)
            backgroundSelectPlaylist.setVisibility(View.VISIBLE);
        if (textPlaylist != null)
            textPlaylist.setVisibility(View.VISIBLE);
        if (recyclerPlaylist != null)
            recyclerPlaylist.setVisibility(View.VISIBLE);
        if (groupSelectPlaylist != null)
            groupSelectPlaylist.setVisibility(View.VISIBLE);

        setMotionVisibility(R.id.backgroundSelectPlaylist, View.VISIBLE);
        setMotionVisibility(R.id.textPlaylist,            View.VISIBLE);
        setMotionVisibility(R.id.recyclerPlaylist,        View.VISIBLE);
        setMotionVisibility(R.id.groupSelectPlaylist,     View.VISIBLE);

        setMotionVisibility(R.id.imageTitle, View.GONE);
        setMotionVisibility(R.id.textHeroTitle, View.GONE);

        setMotionVisibility(R.id.buttonWatch,        View.GONE);
        setMotionVisibility(R.id.buttonReload,       View.GONE);
        setMotionVisibility(R.id.buttonLike,         View.GONE);
        setMotionVisibility(R.id.buttonRemind,       View.GONE);
        setMotionVisibility(R.id.buttonAddTo,        View.GONE);

        toggleHistoryVisibility(false);

        // Focus ngay và post lại sau khi view đã layout xong
        if (recyclerPlaylist != null) {
            recyclerPlaylist.requestFocus();
            recyclerPlaylist.post(() -> recyclerPlaylist.requestFocus());
        }
    }

    /**
     * Mirror of hideSeasonOverlay for the watchlist views, ending with the same header restore.
     */
    private void hidePlaylistOverlay() {
        if (backgroundSelectPlaylist != null)
            backgroundSelectPlaylist.setVisibility(View.GONE);
        if (textPlaylist != null)
            textPlaylist.setVisibility(View.GONE);
        if (recyclerPlaylist != null)
            recyclerPlaylist.setVisibility(View.GONE);
        if (groupSelectPlaylist != null)
            groupSelectPlaylist.setVisibility(View.GONE);

        setMotionVisibility(R.id.backgroundSelectPlaylist, View.GONE);
        setMotionVisibility(R.id.textPlaylist,            View.GONE);
        setMotionVisibility(R.id.recyclerPlaylist,        View.GONE);
        setMotionVisibility(R.id.groupSelectPlaylist,     View.GONE);

        toggleHistoryVisibility(true);
        applyTitleVisibility();
        applyButtonsVisibility();
    }

    // =========================================================
    // Player
    // =========================================================

    private void openPlayer(boolean forceReload) {
        // With a slug the player opens by slug with episode "latest"; without one the whole Movie
        // is passed. forceReload adds "extra_force_start_over", which only the reload button sets.
        if (currentMovie == null || getContext() == null) return;

        android.content.Intent intent;
        if (currentMovie.getSlug() != null) {
            intent = PlayerActivity.createIntent(
                    requireContext(),
                    currentMovie.getSlug(),
                    "latest"
            );
        } else {
            intent = PlayerActivity.createIntent(requireContext(), currentMovie);
        }

        if (forceReload) {
            intent.putExtra("extra_force_start_over", true);
        }

        startActivity(intent);
    }

    // =========================================================
    // Helpers
    // =========================================================

    @Nullable
    private Episode getFirstEpisodeForCurrentSeason() {
        // Returns the first episode of the current server in the current season, using the
        // season's first server when none is set; null when the season has no servers or that
        // server's list is missing or empty.
        Map<String, List<Episode>> serverMap = episodesBySeasonAndServer.get(currentSeasonNumber);
        if (serverMap == null || serverMap.isEmpty()) return null;

        String activeServer = currentServer != null && !currentServer.isEmpty()
                ? currentServer
                : serverMap.keySet().iterator().next();

        List<Episode> epList = serverMap.get(activeServer);
        return epList != null && !epList.isEmpty() ? epList.get(0) : null;
    }

    /**
     * Turns null into an empty string and trims otherwise, so the comparator never sees null
     * names.
     */
    private static String normalizeEpisodeName(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Expects a non-null string as normalizeEpisodeName returns: "12" gives 12, while "12a", "1.5"
     * or an empty string give null, which sorts such names after numeric ones.
     */
    private static Integer parseEpisodeNumber(String value) {
        if (value.isEmpty()) {
            return null;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Copies slices of EPISODE_CHUNK_SIZE, so 120 episodes give indices 0–49, 50–99 and 100–119.
     * An empty input yields one empty chunk, so callers always get at least one entry to index.
     */
    private List<List<Episode>> buildEpisodeChunks(List<Episode> episodes) {
        List<List<Episode>> chunks = new ArrayList<>();
        for (int start = 0; start < episodes.size(); start += EPISODE_CHUNK_SIZE) {
            int end = Math.min(start + EPISODE_CHUNK_SIZE, episodes.size());
            chunks.add(new ArrayList<>(episodes.subList(start, end)));
        }
        if (chunks.isEmpty()) {
            chunks.add(new ArrayList<>(episodes));
        }
        return chunks;
    }

    /**
     * True for the view itself or any ancestor up the parent chain; the walk stops at the first
     * parent that isn't a View, the top of the window's hierarchy.
     */
    private boolean isViewDescendantOf(@Nullable View child, @Nullable View ancestor) {
        if (child == null || ancestor == null) return false;
        if (child == ancestor) return true;
        android.view.ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent == ancestor) return true;
            if (!(parent instanceof View)) return false;
            parent = parent.getParent();
        }
        return false;
    }

    // =========================================================
    //  Adapters
    // =========================================================

    class DetailSectionsAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Owned by the adapter; submit copies the given entries, so the caller's list isn't kept.
         */
        private final List<Section> sections = new ArrayList<>();

        void submit(List<Section> newSections) {
            sections.clear();
            if (newSections != null) sections.addAll(newSections);
            notifyDataSetChanged();
        }

        /**
         * Section types 0, 1 and 2 serve directly as view types.
         */
        @Override
        public int getItemViewType(int position) {
            return sections.get(position).type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            // Any type other than episodes or cast gets the related layout.
            if (viewType == Section.TYPE_EPISODES) {
                View v = inf.inflate(R.layout.item_list_episode_movie_detail, parent, false);
                return new EpisodesVH(v);
            } else if (viewType == Section.TYPE_CAST) {
                View v = inf.inflate(R.layout.item_list_cast_movie_detail, parent, false);
                return new CastVH(v);
            } else {
                View v = inf.inflate(R.layout.item_list_relate_movie_detail, parent, false);
                return new RelatedVH(v);
            }
        }

        @Override
        public void onBindViewHolder(
                @NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == Section.TYPE_EPISODES) {
                ((EpisodesVH) holder).bind();
            } else if (type == Section.TYPE_CAST) {
                ((CastVH) holder).bind();
            } else {
                ((RelatedVH) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }
    }

    // ── Episodes section ──────────────────────────────────────────
    class EpisodesVH extends RecyclerView.ViewHolder {
        final RoButton      buttonSeason;
        final DpadRecyclerView dpadEpisodeTypes;
        final DpadRecyclerView dpadEpisodeList;
        final DpadRecyclerView dpadEpisodeChunk;

        EpisodesVH(@NonNull View v) {
            super(v);
            buttonSeason      = v.findViewById(R.id.buttonSeason);
            dpadEpisodeTypes  = v.findViewById(R.id.dpadEpisodeTypes);
            dpadEpisodeList   = v.findViewById(R.id.dpadEpisodeList);
            dpadEpisodeChunk  = v.findViewById(R.id.dpadEpisodeChunk);
        }

        /**
         * Rebuilt from fragment state on every bind: season label, server chips, optional chunk
         * picker and episode cards all get new adapters and listeners, and the row height is
         * reset. It reads currentSeasonNumber, currentServer and activeEpisodeChunkIndex, which
         * the click callbacks change before calling refreshEpisodesSection.
         */
        void bind() {
            // Season button
            if (buttonSeason != null) {
                // A season of 0 or below, including the unset -1, is labelled as season 1.
                String seasonTitle = "Phần " + (currentSeasonNumber > 0 ? currentSeasonNumber : 1);
                buttonSeason.setText(seasonTitle);
                buttonSeason.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) requestCollapsed();
                });
                buttonSeason.setOnClickListener(v -> {
                    if (!seasonList.isEmpty() && recyclerSeason != null) {
                        // Picking a season resets the chunk index and takes that season's first
                        // server (or none), closes the overlay, then rebinds this row.
                        SeasonAdapter seasonAdapter = new SeasonAdapter(seasonList, currentSeasonNumber, selected -> {
                            currentSeasonNumber = selected;
                            activeEpisodeChunkIndex = 0;
                            Map<String, List<Episode>> map = episodesBySeasonAndServer.get(currentSeasonNumber);
                            if (map != null && !map.isEmpty()) {
                                currentServer = map.keySet().iterator().next();
                            } else {
                                currentServer = "";
                            }
                            hideSeasonOverlay();
                            refreshEpisodesSection();
                            if (buttonSeason != null) {
                                // Focus returns to the season button after the overlay closes and
                                // the row rebinds; the rebound row may be a new holder.
                                dpadContent.post(() -> {
                                    RecyclerView.ViewHolder row = dpadContent.findViewHolderForAdapterPosition(SECTION_EPISODES);
                                    if (row != null) row.itemView.findViewById(R.id.buttonSeason).requestFocus();
                                });
                            }
                        });
                        recyclerSeason.setAdapter(seasonAdapter);
                        showSeasonOverlay();
                    }
                });
            }

            // Server list
            Map<String, List<Episode>> serverMap = episodesBySeasonAndServer.get(currentSeasonNumber);
            // Server chips follow the season map's insertion order, which follows the sorted
            // episodes.
            List<String> serverNames = new ArrayList<>();
            if (serverMap != null) serverNames.addAll(serverMap.keySet());

            // An unset server takes the first one, so the card list below isn't built from an
            // empty name when servers exist.
            if (currentServer == null || currentServer.isEmpty()) {
                currentServer = serverNames.isEmpty() ? "" : serverNames.get(0);
            }

            if (dpadEpisodeTypes != null) {
                ServerAdapter serverAdapter = new ServerAdapter(serverNames, currentServer, serverName -> {
                    currentServer = serverName;
                    activeEpisodeChunkIndex = 0;
                    refreshEpisodesSection();
                });
                dpadEpisodeTypes.setAdapter(serverAdapter);
                dpadEpisodeTypes.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) requestCollapsed();
                });
            }

            // Episode list
            List<Episode> serverEpisodes = new ArrayList<>();
            // An unset server, or one missing from this season's map, leaves the card list empty.
            if (serverMap != null && currentServer != null && !currentServer.isEmpty()) {
                List<Episode> epList = serverMap.get(currentServer);
                if (epList != null) {
                    serverEpisodes.addAll(epList);
                }
            }

            // Chunks appear only above 50 episodes and only when the layout has the chunk list;
            // otherwise every episode of the server goes into one row.
            boolean hasChunkedEpisodes = serverEpisodes.size() > EPISODE_CHUNK_THRESHOLD && dpadEpisodeChunk != null;
            RecyclerView.Adapter<?> displayedAdapter = new EpisodeCardsAdapter(serverEpisodes);
            int extraHeight = 0;

            if (dpadEpisodeChunk != null) {
                if (hasChunkedEpisodes) {
                    List<List<Episode>> chunks = buildEpisodeChunks(serverEpisodes);
                    // A chunk index left from a longer list goes back to the first chunk.
                    if (activeEpisodeChunkIndex >= chunks.size()) {
                        activeEpisodeChunkIndex = 0;
                    }
                    dpadEpisodeChunk.setVisibility(View.VISIBLE);
                    dpadEpisodeChunk.setFocusable(true);
                    dpadEpisodeChunk.setFocusableInTouchMode(true);
                    dpadEpisodeChunk.bringToFront();

                    EpisodeChunkAdapter chunkAdapter = new EpisodeChunkAdapter(
                            chunks,
                            activeEpisodeChunkIndex,
                            selectedIndex -> {
                                activeEpisodeChunkIndex = selectedIndex;
                                refreshEpisodesSection();
                            }
                    );
                    dpadEpisodeChunk.setAdapter(chunkAdapter);
                    displayedAdapter = new EpisodeCardsAdapter(chunks.get(activeEpisodeChunkIndex));
                    // The chunk picker adds dp_60 plus dp_16 to the row's height of dp_328.
                    extraHeight = getResources().getDimensionPixelSize(R.dimen.dp_60)
                            + getResources().getDimensionPixelSize(R.dimen.dp_16);
                } else {
                    // Without chunks the picker is hidden, its adapter removed, and the index
                    // reset to 0.
                    activeEpisodeChunkIndex = 0;
                    dpadEpisodeChunk.setVisibility(View.GONE);
                    dpadEpisodeChunk.setAdapter(null);
                }
            }

            int baseHeight = getResources().getDimensionPixelSize(R.dimen.dp_328);
            ViewGroup.LayoutParams itemLp = itemView.getLayoutParams();
            if (itemLp != null) {
                itemLp.height = baseHeight + extraHeight;
                itemView.setLayoutParams(itemLp);
            }

            if (dpadEpisodeList != null) {
                int cardHeight = getResources().getDimensionPixelSize(R.dimen.dp_232);
                ViewGroup.LayoutParams recyclerLp = dpadEpisodeList.getLayoutParams();
                if (recyclerLp != null) {
                    recyclerLp.height = cardHeight;
                    dpadEpisodeList.setLayoutParams(recyclerLp);
                }
            }

            if (dpadEpisodeList != null) {
                dpadEpisodeList.setAdapter(displayedAdapter);
                dpadEpisodeList.setOnFocusChangeListener((v, hasFocus) -> {
                    // Entering the card list collapses the header and selects card 0 when nothing
                    // is selected yet; a failure there is ignored.
                    if (hasFocus) {
                        requestCollapsed();
                        try {
                            if (dpadEpisodeList.getAdapter() != null
                                    && dpadEpisodeList.getAdapter().getItemCount() > 0
                                    && dpadEpisodeList.getSelectedPosition() == RecyclerView.NO_POSITION) {
                                dpadEpisodeList.setSelectedPosition(0);
                            }
                        } catch (Exception ignore) {}
                    }
                });
                dpadEpisodeList.setOnKeyListener((v, keyCode, event) -> {
                    // DOWN from the cards goes to the chunk picker while it is shown; otherwise
                    // the key is left to the list.
                    if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                        return false;
                    }
                    if (dpadEpisodeChunk != null && dpadEpisodeChunk.getVisibility() == View.VISIBLE) {
                        dpadEpisodeChunk.requestFocus();
                        return true;
                    }
                    return false;
                });

                // UP from the cards targets whichever main button is shown.
                int upId = (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE)
                        ? R.id.buttonWatch : R.id.buttonComingSoon;
                dpadEpisodeList.setNextFocusUpId(upId);
                if (hasChunkedEpisodes) {
                    dpadEpisodeList.setNextFocusDownId(R.id.dpadEpisodeChunk);
                }
            }

            if (hasChunkedEpisodes && dpadEpisodeChunk != null) {
                // UP from the picker returns to the cards both through the next-focus id and
                // through a key listener that consumes the key.
                dpadEpisodeChunk.setNextFocusUpId(R.id.dpadEpisodeList);
                dpadEpisodeChunk.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                        return false;
                    }
                    if (dpadEpisodeList != null) {
                        dpadEpisodeList.requestFocus();
                        return true;
                    }
                    return false;
                });
            }
        }
    }

    /**
     * One chip per server name, selected when it equals the active name; a click marks it active,
     * redraws, then reports the name, after which the fragment rebuilds the row with a new
     * adapter.
     */
    static class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerVH> {
        interface OnServerClick { void onClick(String serverName); }
        private final List<String> servers;
        private String active;
        private final OnServerClick onClick;

        ServerAdapter(List<String> servers, String active, OnServerClick onClick) {
            this.servers = servers == null ? new ArrayList<>() : servers;
            this.active = active;
            this.onClick = onClick;
        }

        @NonNull
        @Override
        public ServerVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode_type, parent, false);
            return new ServerVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ServerVH holder, int position) {
            String name = servers.get(position);
            holder.button.setText(name);
            holder.button.setSelected(name != null && name.equals(active));
            holder.button.setOnClickListener(v -> {
                active = name;
                notifyDataSetChanged();
                if (onClick != null) onClick.onClick(name);
            });
        }

        @Override
        public int getItemCount() {
            return servers.size();
        }

        static class ServerVH extends RecyclerView.ViewHolder {
            final RoButton button;

            ServerVH(@NonNull View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.buttonEpisodeType);
            }
        }
    }

    /**
     * Same scheme as ServerAdapter for season numbers, labelled with a fixed prefix and the
     * number; it holds the fragment's seasonList itself rather than a copy.
     */
    static class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.SeasonVH> {
        interface OnSeasonClick { void onClick(int season); }

        private final List<Integer> seasons;
        private int active;
        private final OnSeasonClick onClick;

        SeasonAdapter(List<Integer> seasons, int active, OnSeasonClick onClick) {
            this.seasons = seasons == null ? new ArrayList<>() : seasons;
            this.active = active;
            this.onClick = onClick;
        }

        @NonNull
        @Override
        public SeasonVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode_type, parent, false);
            return new SeasonVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull SeasonVH holder, int position) {
            int season = seasons.get(position);
            holder.button.setText("Phần " + season);
            holder.button.setSelected(season == active);
            holder.button.setOnClickListener(v -> {
                active = season;
                notifyDataSetChanged();
                if (onClick != null) onClick.onClick(season);
            });
        }

        @Override
        public int getItemCount() {
            return seasons.size();
        }

        static class SeasonVH extends RecyclerView.ViewHolder {
            final RoButton button;

            SeasonVH(@NonNull View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.buttonEpisodeType);
            }
        }
    }

    /**
     * Below five lists position 0 is a create entry and the lists shift down by one; at five or
     * more there is no create entry.
     */
    static class WatchlistAdapter extends RecyclerView.Adapter<WatchlistAdapter.WatchlistVH> {
        interface OnWatchlistClick { void onClick(MovieApiService.WatchlistItem item, boolean isCreateBtn); }
        private final List<MovieApiService.WatchlistItem> items;
        private final OnWatchlistClick onClick;

        WatchlistAdapter(List<MovieApiService.WatchlistItem> items, OnWatchlistClick onClick) {
            this.items = items == null ? new ArrayList<>() : items;
            this.onClick = onClick;
        }

        @NonNull
        @Override
        public WatchlistVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode_type, parent, false);
            return new WatchlistVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull WatchlistVH holder, int position) {
            // Uses the same size test as getItemCount, so positions and count agree.
            boolean showCreate = items.size() < 5;
            
            if (showCreate && position == 0) {
                // Button "Tạo danh sách mới "
                holder.button.setText("Tạo danh sách mới ");
                holder.button.setIconStart(R.drawable.ic_add);
                holder.button.setSelected(false);
                holder.button.setOnClickListener(v -> {
                    if (onClick != null) onClick.onClick(null, true);
                });
            } else {
                // With 3 lists the count is 4, position 0 creates and position 2 shows list index
                // 1; with 5 lists position 2 shows index 2.
                int actualIndex = showCreate ? position - 1 : position;
                MovieApiService.WatchlistItem item = items.get(actualIndex);
                String title = item.getName();
                // The movie count is appended only when positive, e.g. "Name (3)".
                if (item.getTotalMovies() > 0) {
                    title += " (" + item.getTotalMovies() + ")";
                }
                holder.button.setText(title);
                // A list that already holds this movie shows the check icon and is drawn selected.
                holder.button.setIconStart(item.isCheck() ? R.drawable.ic_checked : R.drawable.ic_player_episode_list);
                holder.button.setSelected(item.isCheck());
                holder.button.setOnClickListener(v -> {
                    if (onClick != null) onClick.onClick(item, false);
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size() < 5 ? items.size() + 1 : items.size();
        }

        static class WatchlistVH extends RecyclerView.ViewHolder {
            final RoButton button;

            WatchlistVH(@NonNull View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.buttonEpisodeType);
            }
        }
    }

    /**
     * One label per chunk from its first and last episode names, e.g. "1 - 50"; the active chunk
     * is selected, activated and fully opaque, others at 65 % opacity. activeIndex is fixed per
     * adapter, so a click only reports the index and the fragment rebinds with a new adapter.
     */
    static class EpisodeChunkAdapter extends RecyclerView.Adapter<EpisodeChunkAdapter.ChunkVH> {
        interface OnChunkClick { void onClick(int index); }

        private final List<List<Episode>> chunks;
        private final int activeIndex;
        private final OnChunkClick onClick;

        EpisodeChunkAdapter(List<List<Episode>> chunks, int activeIndex, OnChunkClick onClick) {
            this.chunks = chunks == null ? new ArrayList<>() : chunks;
            this.activeIndex = activeIndex;
            this.onClick = onClick;
        }

        @NonNull
        @Override
        public ChunkVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode_chunk, parent, false);
            return new ChunkVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ChunkVH holder, int position) {
            List<Episode> chunk = chunks.get(position);
            String itemStartName = "";
            String itemEndName = "";
            if (!chunk.isEmpty()) {
                Episode first = chunk.get(0);
                Episode last = chunk.get(chunk.size() - 1);
                itemStartName = first != null && first.getName() != null ? first.getName() : "";
                itemEndName = last != null && last.getName() != null ? last.getName() : "";
            }
            holder.textChunk.setText(itemStartName + " - " + itemEndName);
            holder.textChunk.setSelected(position == activeIndex);
            holder.textChunk.setActivated(position == activeIndex);
            holder.textChunk.setAlpha(position == activeIndex ? 1.0f : 0.65f);
            holder.textChunk.setOnClickListener(v -> {
                if (onClick != null) {
                    onClick.onClick(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return chunks.size();
        }

        static class ChunkVH extends RecyclerView.ViewHolder {
            final TextView textChunk;

            ChunkVH(@NonNull View itemView) {
                super(itemView);
                textChunk = itemView.findViewById(R.id.textChunk);
            }
        }
    }

    /**
     * An inner class, so cards can reach the fragment's movie and poster fallback; a null list is
     * treated as empty.
     */
    class EpisodeCardsAdapter extends RecyclerView.Adapter<EpisodeCardVH> {
        private final List<Episode> episodes;

        EpisodeCardsAdapter(List<Episode> episodes) {
            this.episodes = episodes == null ? new ArrayList<>() : episodes;
        }

        @NonNull
        @Override
        public EpisodeCardVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_episode, parent, false);
            return new EpisodeCardVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeCardVH holder, int position) {
            holder.bind(episodes.get(position), position);
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }
    }

    /**
     * The selection stroke follows the card's own focus and is raised above the card content while
     * shown.
     */
    class EpisodeCardVH extends RecyclerView.ViewHolder {
        final View root;
        final TextView textEpisodeName;
        final ShapeableImageView imageEpisode;
        final View viewSelectedStroke;

        EpisodeCardVH(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            textEpisodeName = itemView.findViewById(R.id.textEpisodeName);
            imageEpisode = itemView.findViewById(R.id.imageEpisode);
            viewSelectedStroke = itemView.findViewById(R.id.viewSelectedStroke);

            itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (viewSelectedStroke != null) {
                    viewSelectedStroke.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                    if (hasFocus) viewSelectedStroke.bringToFront();
                }
            });
        }

        /**
         * The title uses the episode name, or the 1-based position within this adapter's list when
         * the name is missing, so a nameless first card in any chunk is labelled 1.
         */
        void bind(@Nullable Episode ep, int position) {
            String episodeNumber = ep != null ? ep.getName() : null;
            String title = episodeNumber == null || episodeNumber.isEmpty()
                    ? ("Tập " + (position + 1))
                    : ("Tập " + episodeNumber);

            if (textEpisodeName != null) {
                textEpisodeName.setText(title);
            }

            if (imageEpisode != null) {
                // The poster falls back through resolveEpisodePosterUrl; Glide shows the
                // placeholder while loading and on error.
                String poster = resolveEpisodePosterUrl(ep);
                if (poster != null && !poster.isEmpty()) {
                    Glide.with(imageEpisode.getContext())
                            .load(poster)
                            .placeholder(R.drawable.ic_placeholder_landscape)
                            .error(R.drawable.ic_placeholder_landscape)
                            .centerCrop()
                            .into(imageEpisode);
                } else {
                    imageEpisode.setImageResource(R.drawable.ic_placeholder_landscape);
                }
            }

            // A click plays this exact episode: PlayerData carries the movie slug when a movie is
            // bound, and the episode id as text.
            root.setOnClickListener(v -> {
                if (ep == null) return;
                
                PlayerData playerData = new PlayerData();
                if (currentMovie != null) {
                    playerData.setMovieSlug(currentMovie.getSlug());
                }
                playerData.setEpisodeId(ep.getId().toString());
                
                startActivity(PlayerActivity.createIntent(requireContext(), playerData));
            });
        }
    }

    // ── Cast section ──────────────────────────────────────────────
    class CastVH extends RecyclerView.ViewHolder {
        final DpadRecyclerView recyclerCast;

        CastVH(@NonNull View v) {
            super(v);
            recyclerCast = v.findViewById(R.id.recyclerCast);
        }

        /**
         * Builds a new CastAdapter over the shared currentCasts list on each bind; a cast click
         * navigates to cast detail with the Cast under "cast". Focus collapses the header and UP
         * jumps straight to the main button.
         */
        void bind() {
            if (recyclerCast == null) return;
            CastAdapter adapter = new CastAdapter(
                    currentCasts,
                    cast -> {
                        Bundle b = new Bundle();
                        b.putParcelable("cast", cast);
                        Navigation.findNavController(requireView())
                                .navigate(R.id.goToCastDetail, b);
                    }
            );
            recyclerCast.setAdapter(adapter);

            // Cuộn collapse khi nhận focus
            recyclerCast.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) requestCollapsed();
            });

            // ✅ Movement UP: Chuyển về nút xem phim
            recyclerCast.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    View target = (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) ? buttonWatch : buttonComingSoon;
                    if (target != null) {
                        target.requestFocus();
                        return true;
                    }
                }
                return false;
            });

            int watchId = (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) 
                    ? R.id.buttonWatch : R.id.buttonComingSoon;
            recyclerCast.setNextFocusUpId(watchId);
        }
    }

    // ── Related section ───────────────────────────────────────────
    class RelatedVH extends RecyclerView.ViewHolder {
        final DpadRecyclerView recyclerRelate;

        RelatedVH(@NonNull View v) {
            super(v);
            recyclerRelate = v.findViewById(R.id.recyclerRelate);
        }

        /**
         * A related movie opens this same screen again through goToMovieDetail with the Movie
         * under "movie", which onViewCreated reads first; focus and UP behave as in the cast row.
         */
        void bind() {
            if (recyclerRelate == null) return;
            MovieItemAdapter adapter = new MovieItemAdapter(
                    currentRelatedMovies,
                    false,
                    MovieItemAdapter.STYLE_FAVORITE,
                    movie -> {
                        Bundle b = new Bundle();
                        b.putParcelable("movie", movie);
                        Navigation.findNavController(requireView())
                                .navigate(R.id.goToMovieDetail, b);
                    }
            );
            recyclerRelate.setAdapter(adapter);

            // Cuộn collapse khi nhận focus
            recyclerRelate.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) requestCollapsed();
            });

            // ✅ Movement UP: Chuyển về nút xem phim
            recyclerRelate.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    View target = (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) ? buttonWatch : buttonComingSoon;
                    if (target != null) {
                        target.requestFocus();
                        return true;
                    }
                }
                return false;
            });

            int watchId = (buttonWatch != null && buttonWatch.getVisibility() == View.VISIBLE) 
                    ? R.id.buttonWatch : R.id.buttonComingSoon;
            recyclerRelate.setNextFocusUpId(watchId);
        }
    }

    /**
     * Fetch history cho phim này và hiển thị UI tương ứng.
     */
    private void loadMovieHistory() {
        // Skips without a movie id. isAdded is checked on the callback thread before posting to
        // the main thread, and an error hides the continue line.
        if (currentMovie == null || currentMovie.getId() == null) return;
        
        apiService.getMovieHistory(
            currentMovie.getId(),
            userToken,
            new MovieApiService.ApiCallback<List<MovieApiService.MovieHistory>>() {
                @Override
                public void onSuccess(List<MovieApiService.MovieHistory> list) {
                    if (!isAdded()) return;
                    mainHandler.post(() -> updateHistoryUI(list));
                }

                @Override
                public void onError(String error) {
                    if (!isAdded()) return;
                    // Khi lỗi, ẩn UI tiếp tục xem
                    mainHandler.post(() -> hideHistoryUI());
                }
            }
        );
    }

    /**
     * Reads only the first history record: its episodes data is a JSON array parsed with Gson into
     * HistoryEpisode objects, and the first entry is shown. An empty list, empty JSON, empty array
     * or any parse failure hides the line.
     */
    private void updateHistoryUI(List<MovieApiService.MovieHistory> list) {
        if (list == null || list.isEmpty()) {
            hideHistoryUI();
            return;
        }

        try {
            String epsJson = list.get(0).getEpisodesData();
            if (epsJson == null || epsJson.isEmpty()) {
                hideHistoryUI();
                return;
            }

            Gson gson = new Gson();
            Type listType = new TypeToken<List<MovieApiService.HistoryEpisode>>(){}.getType();
            List<MovieApiService.HistoryEpisode> eps = gson.fromJson(epsJson, listType);
            
            if (eps == null || eps.isEmpty()) {
                hideHistoryUI();
                return;
            }

            // Lấy tập đầu tiên trong lịch sử
            showHistoryUI(eps.get(0));
        } catch (Exception e) {
            hideHistoryUI();
        }
    }

    /**
     * Ẩn cụm lịch sử xem (khi không có lịch sử hoặc bị lỗi).
     */
    private void hideHistoryUI() {
        // Posts even when called on the main thread, so the hiding runs after the current message
        // finishes.
        mainHandler.post(() -> {
            setMotionVisibility(R.id.textContinueEpisode,  View.GONE);
            setMotionVisibility(R.id.viewDot,              View.GONE);
            setMotionVisibility(R.id.textContinuePosition, View.GONE);
            setMotionVisibility(R.id.textContinueDuration, View.GONE);
            setMotionVisibility(R.id.progressContinue,     View.GONE);
        });
    }

    /**
     * Writes the same views and buttons as applyContinueWatchingUI, which leaves them as they are
     * when the movie has no continue data.
     */
    private void showHistoryUI(MovieApiService.HistoryEpisode ep) {
        // Sets the texts and shows each view in both states; the watch button is relabelled for
        // the history episode and made focusable.
        if (textContinueEpisode != null) {
            textContinueEpisode.setText("Tập " + ep.getName());
            setMotionVisibility(R.id.textContinueEpisode, View.VISIBLE);
        }
        setMotionVisibility(R.id.viewDot, View.VISIBLE);
        
        if (textContinuePosition != null) {
            textContinuePosition.setText(formatTime(ep.getCurrentTime()));
            setMotionVisibility(R.id.textContinuePosition, View.VISIBLE);
        }
        if (textContinueDuration != null) {
            textContinueDuration.setText(" / " + formatTime(ep.getDuration()));
            setMotionVisibility(R.id.textContinueDuration, View.VISIBLE);
        }

        if (progressContinue != null) {
            double current = ep.getCurrentTime();
            // A zero or negative duration is replaced by 1 to keep the division defined; 1800 of
            // 5400 gives 33.
            double total   = ep.getDuration() > 0 ? ep.getDuration() : 1;
            int percent    = (int) ((current * 100) / total);
            progressContinue.setProgress(percent);
            setMotionVisibility(R.id.progressContinue, View.VISIBLE);
        }

        if (buttonWatch != null) {
            buttonWatch.setText("Xem tiếp tập " + ep.getName());
            buttonWatch.setFocusable(true);
            buttonWatch.setFocusableInTouchMode(true);
            setMotionVisibility(R.id.buttonWatch, View.VISIBLE);
        }
        if (buttonReload != null) {
            setMotionVisibility(R.id.buttonReload, View.VISIBLE);
        }
    }

    /**
     * Truncates to whole seconds and always pads hours to two digits, unlike the long overload;
     * 3725.9 gives "01:02:05" and 65 gives "01:05".
     */
    private String formatTime(double seconds) {
        int s = (int) seconds;
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        if (h > 0) {
            return String.format(java.util.Locale.getDefault(), "%02d:%02d:%02d", h, m, sec);
        } else {
            return String.format(java.util.Locale.getDefault(), "%02d:%02d", m, sec);
        }
    }

    /**
     * Ẩn/hiện cụm "Tiếp tục xem" dựa trên trạng thái và dữ liệu (history).
     */
    private void toggleHistoryVisibility(boolean visible) {
        // Quan trọng: Nếu chưa có dữ liệu từ updateHistoryUI, ta giữ nó ở GONE
        boolean hasData = textContinueEpisode != null && textContinueEpisode.getText() != null 
                         && !textContinueEpisode.getText().toString().isEmpty();
        
        // Showing needs both the request and existing text, so toggleHistoryVisibility(true)
        // before any history arrived still keeps the line GONE.
        int state = (visible && hasData) ? View.VISIBLE : View.GONE;
        
        setMotionVisibility(R.id.textContinueEpisode,  state);
        setMotionVisibility(R.id.viewDot,              state);
        setMotionVisibility(R.id.textContinuePosition, state);
        setMotionVisibility(R.id.textContinueDuration, state);
        setMotionVisibility(R.id.progressContinue,     state);
    }
}
