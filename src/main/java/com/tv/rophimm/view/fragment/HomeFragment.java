/*
 * Runs the TV home screen: a hero area at the top shows the focused movie, and a D-pad list of
 * rows below it holds hot movies, collections, topics and watch history. Row data comes from an
 * activity-scoped HomeViewModel. Focus listeners on the rows store the selected movie in that view
 * model and call bindMovieToHero, which fills the backdrop, a palette-derived tint, the title art,
 * the tags and a delayed, looping trailer. Lifecycle callbacks pause, resume and release the
 * single trailer ExoPlayer, restore the last focused view, and reload history when the stored
 * access token changes between resumes. Header buttons and clicks on rows either navigate or start
 * the player activity.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.rubensousa.dpadrecyclerview.ExtraLayoutSpaceStrategy;
import com.rubensousa.dpadrecyclerview.OnViewHolderSelectedListener;
import com.rubensousa.dpadrecyclerview.ParentAlignment;
import com.tv.rophimm.R;
import com.tv.rophimm.adapter.CollectionAdapter;
import com.tv.rophimm.adapter.GenreAdapter;
import com.tv.rophimm.common.MovieType;
import com.tv.rophimm.model.HomeSection;
import com.tv.rophimm.model.Media;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.util.EpisodeTagHelper;
import com.tv.rophimm.util.ImageUtils;
import com.tv.rophimm.util.HttpDataSourceHelper;
import com.tv.rophimm.view.RoTextView;
import com.tv.rophimm.view.activity.PlayerActivity;
import com.tv.rophimm.view.binding.FragmentHomeBinding;
import com.tv.rophimm.viewmodel.HomeViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HomeFragment extends BaseBindingFragment<FragmentHomeBinding> implements View.OnClickListener {
    /**
     * Layout id given to the constructor and returned by getLayoutResId; the no-argument
     * constructor passes R.layout.fragment_home.
     */
    private final int layoutResId;
    private GenreAdapter genreAdapter;
    private CollectionAdapter homeAdapter;
    private HomeViewModel homeViewModel;
    private HomeFragmentNavigator navigator;
    /**
     * Index of the list row last selected with the D-pad, or -1 before any selection. It lives on
     * the fragment, not the view, so it outlives a destroyed view and is restored when sections
     * arrive again.
     */
    private int selectedDpadPosition = -1;
    /**
     * True until the first onResumeBinding, so that callback skips a reload that would duplicate
     * the load already started in onBindingCreated.
     */
    private boolean isFirstLaunch = true;
    private List<Integer> focusableViewIds;
    /**
     * Id of the view that gets focus on resume; written by saveBindingState and read back in
     * onCreateView.
     */
    private int lastFocusedViewId;
    /**
     * Token seen at the last check; onResume compares the current stored token against it to
     * choose between loading and clearing history.
     */
    private String lastAccessToken = null;
    /**
     * Main-looper handler that schedules the delayed trailer start, so the runnable can touch
     * views and the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending trailer start. It is kept so a new focus change or onPause can cancel it before it
     * runs.
     */
    private Runnable trailerRunnable;
    /**
     * Glide target of the latest backdrop load; kept so the next bindMovieToHero can clear it.
     */
    private CustomTarget<Bitmap> heroTarget;
    /**
     * Listener attached to the trailer player for the current trailer; at most one is registered
     * at a time.
     */
    private Player.Listener trailerListener;

    public HomeFragment() {
        this(R.layout.fragment_home);
    }

    public HomeFragment(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Read after the binding's setup, which sets the default.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the list when the saved bundle has no entry.
            lastFocusedViewId = savedInstanceState.getInt("lastFocusedViewId", R.id.dpadRecyclerView);
        }
        return view;
    }

    @Override
    protected FragmentHomeBinding createBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return FragmentHomeBinding.bind(view);
    }

    public final int getLayoutResId() {
        return layoutResId;
    }

    @Override
    protected void onBindingCreated() {
        FragmentHomeBinding b = getBinding();
        if (b == null) return;

        // Created here rather than in the constructor because its fragment argument is this
        // instance, bound to the current view.
        navigator = new HomeFragmentNavigator(this);
        // Scoped to the activity, so sections, loading state and the selected movie survive this
        // fragment's view being destroyed and recreated.
        homeViewModel = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
        // Ids of the header controls and the list; this list is replaced with an empty one in
        // onStopBinding.
        focusableViewIds = new ArrayList<>(Arrays.asList(R.id.buttonRecommended, R.id.buttonMovieSeries,
                R.id.buttonMovie, R.id.textGenre, R.id.textMore, R.id.imageSearch, R.id.imageSettings,
                R.id.textLogin, R.id.imageUser, R.id.dpadRecyclerView));
        lastFocusedViewId = R.id.dpadRecyclerView;

        // When the activity-scoped view model already holds sections, as after returning from
        // another screen, the loading overlay is dropped at once. Without this it would cover
        // content that needs no loading.
        if (b.layoutOverlayLoading != null && b.layoutHome != null) {
            if (b.layoutOverlayLoading.getParent() == b.layoutHome) {
                List<HomeSection> cachedSections = homeViewModel.getHomeSections().getValue();
                if (cachedSections != null && !cachedSections.isEmpty()) {
                    b.layoutOverlayLoading.setVisibility(View.GONE);
                    b.layoutHome.removeView(b.layoutOverlayLoading);
                }
            }
        }

        genreAdapter = new GenreAdapter();
        // A genre click opens the topic screen with the genre's name as the title and the genre
        // itself as the argument.
        genreAdapter.setOnGenreClickListener(genre -> {
            Bundle args = new Bundle();
            args.putString("title", genre.getName());
            args.putParcelable("genre", genre);
            if (navigator != null) navigator.navigate(R.id.goToTopic, args);
        });

        // The genre strip keeps a fixed size and has no item animator, so its chips are replaced
        // without animating each time a new movie is bound.
        b.recyclerGenres.setHasFixedSize(true);
        b.recyclerGenres.setItemAnimator(null);
        b.recyclerGenres.setAdapter(genreAdapter);

        // Initialize the trailer player
        HttpDataSourceHelper.createHttpDataSourceFactory();
        // One player serves every trailer; bindMovieToHero reuses it by stopping it and clearing
        // its items. It is released in onDestroyView.
        trailerPlayer = new ExoPlayer.Builder(requireContext())
                .build();
        b.playerViewTrailer.setPlayer(trailerPlayer);

        // Setup home adapter
        homeAdapter = new CollectionAdapter(true, this::navigateToMovieDetail);
        
        // Setup hot movie focus listener
        homeAdapter.setHotMovieFocusListener((movie, position, hasFocus) -> {
            if (hasFocus) {
                homeViewModel.setSelectedMovie(movie);
                bindMovieToHero(movie, true, false);
            }
        });
        
        // Setup collection movie focus listener
        homeAdapter.setCollectionMovieFocusListener((movie, position, hasFocus) -> {
            if (hasFocus) {
                homeViewModel.setSelectedMovie(movie);
                bindMovieToHero(movie, false, false);
            }
        });

        //collection topic
        homeAdapter.setOnTopicClickListener(topic -> {
            Bundle args = new Bundle();
            args.putString("title", topic.getName());
            args.putParcelable("topic",  topic);
            if (navigator != null) {
                navigator.navigate(R.id.goToTopic, args);
            }
        });
        
        // Setup history movie focus listener
        homeAdapter.setHistoryMovieFocusListener((movie, position, hasFocus) -> {
            if (hasFocus) {
                homeViewModel.setSelectedMovie(movie);
                bindMovieToHero(movie, false, true);
            }
        });
        b.dpadRecyclerView.setHasFixedSize(true);
        b.dpadRecyclerView.setItemAnimator(null);
        b.dpadRecyclerView.setAdapter(homeAdapter);
        // Keeps up to 10 off-screen row views ready so moving back over recent rows does not
        // rebind them.
        b.dpadRecyclerView.setItemViewCacheSize(10);

        // Lets D-pad focus leave the list at its start and end and at its sides, so the header
        // buttons stay reachable from the rows.
        b.dpadRecyclerView.setFocusOutAllowed(true, true);
        b.dpadRecyclerView.setFocusOutSideAllowed(true, true);
        // Uses a fraction of 0.5 and no edge, which keeps the selected row aligned at the middle
        // of the list's height instead of at an edge.
        b.dpadRecyclerView.setParentAlignment(
                new ParentAlignment(ParentAlignment.Edge.NONE, 0, 0.5f, true, false), false
        );
        
        // Lays out twice the dp_440 dimension in pixels beyond both ends of the visible area, so
        // rows next to the selected one already exist while scrolling.
        b.dpadRecyclerView.setExtraLayoutSpaceStrategy(new ExtraLayoutSpaceStrategy() {
            @Override
            public int calculateStartExtraLayoutSpace(@NonNull RecyclerView.State state) {
                return getResources().getDimensionPixelSize(R.dimen.dp_440) * 2;
            }
            @Override
            public int calculateEndExtraLayoutSpace(@NonNull RecyclerView.State state) {
                return getResources().getDimensionPixelSize(R.dimen.dp_440) * 2;
            }
        });
        b.dpadRecyclerView.addOnViewHolderSelectedListener(new OnViewHolderSelectedListener() {
            // Position from the previous selection, used to tell whether focus moved up (smaller
            // index) or down.
            private int lastPosition = DpadRecyclerView.NO_POSITION;

            @Override
            public void onViewHolderSelected(@NonNull DpadRecyclerView parent,
                                             @Nullable RecyclerView.ViewHolder child, int position, int subPosition) {
                if (child != null) {
                    // Any fade still running on the newly selected row is cancelled, and the row
                    // is made fully opaque, because a deselect may have started fading it out.
                    child.itemView.animate().cancel();
                    child.itemView.setAlpha(1f);
                }

                // Moving up, for example from row 3 to row 2, re-shows the row above by fading it
                // from 0.25 to full alpha over 350 ms.
                if (lastPosition > position && child != null) {
                    child.itemView.setAlpha(0.25f);
                    child.itemView.animate().alpha(1f).setDuration(350).start();
                }

                // Watch and Info belong to the first row's hero state, so they are hidden as soon
                // as selection moves past row 0 and shown again on row 0.
                if (position > 0) {
                    if (b.buttonWatch != null) b.buttonWatch.setVisibility(View.INVISIBLE);
                    if (b.buttonInfo != null) b.buttonInfo.setVisibility(View.INVISIBLE);
                } else {
                    if (b.buttonWatch != null) b.buttonWatch.setVisibility(View.VISIBLE);
                    if (b.buttonInfo != null) b.buttonInfo.setVisibility(View.VISIBLE);
                }

                selectedDpadPosition = position;

                // Asks for more collections once the selection reaches one of the last two rows.
                // With 10 rows, selecting position 8 or 9 triggers the call, and it is made again
                // on each such selection.
                if (homeAdapter != null && position >= homeAdapter.getItemCount() - 2) {
                    if (homeViewModel != null) {
                        homeViewModel.loadMoreCollections();
                    }
                }

                lastPosition = position;
            }

            @Override
            public void onViewHolderSelectedAndAligned(@NonNull DpadRecyclerView parent,
                                                       @NonNull RecyclerView.ViewHolder child, int position, int subPosition) {}

            @Override
            public void onViewHolderDeselected(@NonNull DpadRecyclerView parent, @NonNull RecyclerView.ViewHolder child) {
                // Rows that end up above the new selection fade to 0.01 alpha, leaving them nearly
                // invisible under the hero. Rows below are reset to full alpha.
                int pos = child.getAbsoluteAdapterPosition();
                int selectedPos = parent.getSelectedPosition();

                child.itemView.animate().cancel();

                if (pos < selectedPos) {
                    child.itemView.animate().alpha(0.01f).setDuration(350).start();
                } else {
                    child.itemView.setAlpha(1f);
                }
            }
        });

        // Caps how many alignments and moves the list may queue while a smooth scroll runs, so
        // holding a D-pad key does not pile up scroll steps.
        b.dpadRecyclerView.setSmoothScrollMaxPendingAlignments(2);
        b.dpadRecyclerView.setSmoothScrollMaxPendingMoves(0);

        // Reapplies a selection kept from an earlier view of this fragment; the observer below
        // clamps it again once data is present.
        if (selectedDpadPosition != DpadRecyclerView.NO_POSITION) {
            b.dpadRecyclerView.setSelectedPosition(selectedDpadPosition);
        }

        b.buttonRecommended.setOnClickListener(this);
        b.buttonMovieSeries.setOnClickListener(this);
        b.buttonMovie.setOnClickListener(this);
        b.textGenre.setOnClickListener(this);
        b.textMore.setOnClickListener(this);
        b.imageSearch.setOnClickListener(this);
        b.imageSettings.setOnClickListener(this);
        b.textLogin.setOnClickListener(this);
        b.imageUser.setOnClickListener(this);
        b.buttonWatch.setOnClickListener(this);
        b.buttonInfo.setOnClickListener(this);
        b.buttonRetry.setOnClickListener(this);

        // Observed with the view lifecycle owner, so the callbacks stop when this view is
        // destroyed and bind again to the new view.
        homeViewModel.getHomeSections().observe(getViewLifecycleOwner(), homeSections -> {
            if (homeAdapter == null) return;
            
            // Update adapter with sections
            homeAdapter.updateSections(homeSections != null ? homeSections : new ArrayList<>());
            
            // Restore position after data loaded
            if (b.dpadRecyclerView != null) {
                // A selection is restored only when the list has none yet, and it is clamped to
                // the last row. A saved 7 with 5 rows restores 4; with 0 rows, max(0, -1) gives 0.
                if (selectedDpadPosition >= 0 && b.dpadRecyclerView.getSelectedPosition() == DpadRecyclerView.NO_POSITION) {
                    int totalItems = homeAdapter.getItemCount();
                    int maxPosition = Math.max(0, totalItems - 1); // Ensure non-negative
                    int restorePosition = Math.min(selectedDpadPosition, maxPosition);
                    b.dpadRecyclerView.setSelectedPosition(restorePosition);
                }
            }
            
            // Hide loading overlay after data is loaded
            if (homeSections != null && !homeSections.isEmpty() 
                    && b.layoutOverlayLoading != null 
                    && b.layoutOverlayLoading.getVisibility() == View.VISIBLE) {
                // Posted to the list so the overlay starts fading after the new sections have had
                // a layout pass.
                b.dpadRecyclerView.post(() -> {
                    hideLoadingOverlay(b);
                });
            }
        });

        homeViewModel.getIsLoading().observe(getViewLifecycleOwner(), isLoading -> {
            // Only a true value shows the overlay, at full alpha. Hiding it is left to
            // hideLoadingOverlay, which fades it and removes it.
            if (b.layoutOverlayLoading != null && isLoading != null && isLoading) {
                b.layoutOverlayLoading.setVisibility(View.VISIBLE);
                b.layoutOverlayLoading.setAlpha(1f);
            }
        });

        homeViewModel.getErrorMessage().observe(getViewLifecycleOwner(), error -> {
            // A non-null error shows a toast and swaps the list for the lost-connection layout;
            // the Retry button inside that layout calls retry. A null error puts the list back.
            if (error != null) {
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
                if (b.layoutLostConnection != null) {
                    b.layoutLostConnection.setVisibility(View.VISIBLE);
                }
                if (b.dpadRecyclerView != null) {
                    b.dpadRecyclerView.setVisibility(View.GONE);
                }
                hideLoadingOverlay(b);
            } else {
                if (b.layoutLostConnection != null) {
                    b.layoutLostConnection.setVisibility(View.GONE);
                }
                if (b.dpadRecyclerView != null) {
                    b.dpadRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Initial data load
        homeViewModel.loadData(false, null);
        homeViewModel.loadCollections();
        lastAccessToken = getAccessToken();
        homeViewModel.loadHistory(lastAccessToken, null);
        updateUserUI();
    }

    private void updateUserUI() {
        FragmentHomeBinding b = getBinding();
        Context context = getContext();
        if (context == null) return;
        // Login state comes from the "auth" preferences: a stored access token means logged in.
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String token = prefs.getString("access_token", null);

        if (b.textLogin != null) {
            // The login text and the user group are shown in turn: exactly one of the two is
            // visible.
            b.textLogin.setVisibility(token == null ? View.VISIBLE : View.GONE);
        }

        if (b.groupUser != null) {
            b.groupUser.setVisibility(token != null ? View.VISIBLE : View.GONE);
        }

        boolean isPremium = prefs.getBoolean("user_is_premium", false);
        // The premium style is applied before the logged-out return, so it is set on every call
        // whether or not a token exists.
        applyPremiumStyle(b, isPremium);

        if (token == null) return;

        String avatar = prefs.getString("user_avatar", null);
        if (b.imageUser != null) {
            // The avatar is loaded circle-cropped only for a logged-in user with a non-empty
            // avatar URL. Otherwise the image keeps whatever it already shows.
            if (avatar != null && !avatar.isEmpty()) {
                Glide.with(b.imageUser.getContext())
                        .load(avatar)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .placeholder(R.drawable.ic_placeholder_square)
                        .into(b.imageUser);
            }
        }
    }

    /**
     * Switches the logos, the quality badge, the Watch button, the edge fades and the background
     * color between two drawable and color sets, chosen by the premium flag. Each view is skipped
     * when the binding does not hold it.
     */
    private void applyPremiumStyle(FragmentHomeBinding b, boolean isPremium) {
        if (b == null) return;
        Context context = requireContext();

        if (b.imageLogo != null) {
            b.imageLogo.setImageResource(
                    isPremium ? R.drawable.ic_logo_rox : R.drawable.ic_logo_with_name
            );
        }

        if (b.imageLogoCenter != null) {
            b.imageLogoCenter.setImageResource(
                    isPremium ? R.drawable.ic_logo_rox : R.drawable.ic_logo_with_name
            );
        }

        if (b.textQuality != null) {
            b.textQuality.setBackgroundResource(
                    isPremium ? R.drawable.bg_gradient_quality_rox : R.drawable.bg_gradient_quality
            );
        }

        if (b.buttonWatch != null) {
            if (isPremium) {
                b.buttonWatch.setBackgroundResource(R.drawable.bg_gradient_rox_corners_12dp);
            } else {
                b.buttonWatch.setBackgroundResource(R.drawable.bg_gradient_yellow_corners_12dp);
            }
        }

        if (b.viewFadeBottomEdge != null) {
            b.viewFadeBottomEdge.setBackgroundResource(
                    isPremium ? R.drawable.bg_gradient_fade_bottom_edge_rox : R.drawable.bg_gradient_fade_bottom_edge
            );
        }

        if (b.viewFadeTopEdge != null) {
            b.viewFadeTopEdge.setBackgroundResource(
                    isPremium ? R.drawable.bg_gradient_rox_fade_top_edge : R.drawable.bg_gradient_fade_top_edge
            );
        }

        if (b.viewBottomGradient != null) {
            b.viewBottomGradient.setBackgroundResource(
                    isPremium ? R.drawable.bg_gradient_fade_dpad_x : R.drawable.bg_gradient_fade_dpad
            );
        }

        // The same background color goes on the home layout, the loading overlay and the left
        // solid strip, so the overlay and the hero edge blend with the page.
        int bgColor = ContextCompat.getColor(context,
                isPremium ? R.color.colorBackgroundRox : R.color.colorBackground
        );

        if (b.layoutHome != null) {
            b.layoutHome.setBackgroundColor(bgColor);
        }

        if (b.layoutOverlayLoading != null) {
            b.layoutOverlayLoading.setBackgroundColor(bgColor);
        }

        if (b.viewLeftSolid != null) {
            b.viewLeftSolid.setBackgroundColor(bgColor);
        }

    }

    private String getAccessToken() {
        // Reads the same "auth" token key as updateUserUI; returns null when no user is logged in.
        return getContext()
                .getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("access_token", null);
    }

    /**
     * Creates the view model on demand, so click handlers still get one if they run before
     * onBindingCreated set the field.
     */
    private HomeViewModel getHomeViewModel() {
        if (homeViewModel == null) {
            homeViewModel = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
        }
        return homeViewModel;
    }

    /**
     * Trailer player shared by all hero bindings; null before onBindingCreated and after
     * onDestroyView.
     */
    private ExoPlayer trailerPlayer;

    /**
     * Rebinds the whole hero area for the movie. It resets the trailer and the backdrop first,
     * starts the backdrop image load, schedules the trailer, then fills the text, the tags and,
     * for history, the continue-watching row. isHotMovie controls Watch and Info; isHistory
     * controls the continue details.
     */
    private void bindMovieToHero(Movie movie, boolean isHotMovie, boolean isHistory) {
        FragmentHomeBinding b = getBindingNullable();
        if (b == null || movie == null) return;

        // Stops and clears the previous trailer, and cancels its pending start. Without this, a
        // quick move between movies could start the older movie's trailer over the newer movie's
        // hero.
        if (trailerPlayer != null) {
            trailerPlayer.pause();
            trailerPlayer.stop();
            trailerPlayer.clearMediaItems();
        }
        if (trailerRunnable != null) {
            handler.removeCallbacks(trailerRunnable);
            trailerRunnable = null;
        }
        
        if (b.playerViewTrailer != null) {
            b.playerViewTrailer.setVisibility(View.GONE);
        }
        if (b.imageBackdrop != null) {
            b.imageBackdrop.setVisibility(View.VISIBLE);
        }

        // The poster is preferred and the thumbnail is the fallback; if both are null, the image
        // branch is skipped and a flat tint is applied instead.
        String imageUrl = movie.getPoster() != null ? movie.getPoster() : movie.getThumbnail();
        // Tint used when there is no image and again when a trailer starts, so that the tint from
        // the backdrop image does not stay behind the video.
        int fallbackBgColor = ContextCompat.getColor(requireContext(), R.color.colorBackground90);

        // A load for a movie focused before is dropped, so its image can't arrive over this one.
        if (heroTarget != null) Glide.with(requireContext()).clear(heroTarget);
        if (imageUrl != null && b.imageBackdrop != null) {

            heroTarget = Glide.with(requireContext())
                    .asBitmap()
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_placeholder_landscape)
                    .error(R.drawable.ic_placeholder_landscape)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // On success the bitmap is shown, its palette tints the hero, and the
                            // first loaded hero also fades away the loading overlay.
                            b.imageBackdrop.setImageBitmap(resource);
                            applyPaletteToHero(resource, b);
                            hideLoadingOverlay(b);
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            if (placeholder != null && b.imageBackdrop != null) {
                                b.imageBackdrop.setImageDrawable(placeholder);
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            if (errorDrawable != null && b.imageBackdrop != null) {
                                b.imageBackdrop.setImageDrawable(errorDrawable);
                            }
                            // A failed image still hides the overlay, so a missing backdrop does
                            // not leave the screen stuck on loading.
                            hideLoadingOverlay(b);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            if (placeholder != null && b.imageBackdrop != null) {
                                b.imageBackdrop.setImageDrawable(placeholder);
                            }
                        }
                    });
        } else {
            // With no image URL, the hero gets the fixed background tint and the overlay is
            // hidden, but only when both tint views exist.
            if (b.viewLeftSolid != null && b.viewBackdropGradient != null) {
                int bgColor = ContextCompat.getColor(requireContext(), R.color.colorBackground90);
                applyColorToHero(bgColor, b);
                hideLoadingOverlay(b);
            }
        }

        String trailerUrl = movie.getTrailerUrl();
        if (trailerUrl != null && !trailerUrl.trim().isEmpty()) {
            String url = trailerUrl.toLowerCase(Locale.ROOT);
            // A URL counts as playable when it contains .m3u8, .mp4, .mkv or the word "trailer",
            // checked in lower case; for example ".../Trailer.MP4" matches.
            boolean isMedia = url.contains(".m3u8") || url.contains(".mp4") || url.contains(".mkv") || url.contains("trailer");
            
            if (isMedia && trailerPlayer != null && b.playerViewTrailer != null) {
                // Runs 300 ms after binding. Each new binding removes a pending runnable, so only
                // a movie that keeps focus for 300 ms starts its trailer.
                trailerRunnable = () -> {
                    // HLS is picked only for .m3u8 URLs; anything else, including .mkv, is given
                    // the MP4 MIME type.
                    String mimeType = trailerUrl.toLowerCase().contains(".m3u8") ? MimeTypes.APPLICATION_M3U8 : MimeTypes.VIDEO_MP4;
                    MediaItem item = new MediaItem.Builder()
                            .setUri(trailerUrl)
                            .setMimeType(mimeType)
                            .build();

                    trailerPlayer.setMediaItem(item);
                    // The trailer loops, and its audio track type is explicitly left enabled.
                    trailerPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                    trailerPlayer.setTrackSelectionParameters(
                            trailerPlayer.getTrackSelectionParameters()
                                    .buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                                    .build()
                    );
                    
                    // The player view replaces the backdrop only once playback reaches
                    // STATE_READY. Until then the backdrop image stays visible.
                    // One listener at a time: the previous trailer's goes.
                    if (trailerListener != null) trailerPlayer.removeListener(trailerListener);
                    trailerListener = new Player.Listener() {
                        @Override
                        public void onPlaybackStateChanged(int playbackState) {
                            if (playbackState == Player.STATE_READY) {
                                // Keeps the backdrop laid out but invisible behind the ready
                                // video, and the view references come from the binding captured
                                // when this movie was bound.
                                b.playerViewTrailer.setVisibility(View.VISIBLE);
                                b.imageBackdrop.setVisibility(View.INVISIBLE);
                            }
                        }
                    };
                    trailerPlayer.addListener(trailerListener);
                    
                    trailerPlayer.prepare();
                    trailerPlayer.setPlayWhenReady(true);

                    applyColorToHero(fallbackBgColor, b);
                };
                // Scheduled on the main handler; onPause and the next bindMovieToHero remove it if
                // it has not run yet.
                handler.postDelayed(trailerRunnable, 300);
            } else {
                // A non-playable trailer URL, or a missing player or view, leaves the backdrop
                // visible and the player view invisible.
                if (b.imageBackdrop != null) b.imageBackdrop.setVisibility(View.VISIBLE);
                if (b.playerViewTrailer != null) b.playerViewTrailer.setVisibility(View.INVISIBLE);
            }
        } else {
            if (b.imageBackdrop != null) b.imageBackdrop.setVisibility(View.VISIBLE);
            if (b.playerViewTrailer != null) b.playerViewTrailer.setVisibility(View.INVISIBLE);
        }

        // The genre strip shows the movie's categories; when categories are null, the previous
        // movie's genres stay.
        if (genreAdapter != null && movie.getCategories() != null) {
            genreAdapter.updateGenres(movie.getCategories());
        }

        String imdbRating = movie.getImdbRating();
        if (b.textImdbRating != null) {
            // The IMDb label is colored with the primary color over its own length only, followed
            // by a space and the rating; a blank rating hides the view.
            if (imdbRating != null && !imdbRating.trim().isEmpty()) {
                int labelColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary);
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(getString(R.string.label_imdb));
                sb.setSpan(new ForegroundColorSpan(labelColor), 0, sb.length(), 0);
                sb.append(" ");
                sb.append(imdbRating);
                b.textImdbRating.setText(sb);
                b.textImdbRating.setVisibility(View.VISIBLE);
            } else {
                b.textImdbRating.setVisibility(View.GONE);
            }
        }
        //image name
        String imgName = movie.getImageName();
        // A logo is looked for only when the movie has no image name. It is picked at random among
        // LOGO media with a non-blank URL, so focusing the same movie again can show a different
        // logo.
        if ((movie.getMedias() != null) && (imgName == null) && !movie.getMedias().isEmpty()) {
            List<Media> logos = new ArrayList<>();
            for (Media media : movie.getMedias()) {
                if (media.getType() == Media.Type.LOGO && media.getUrl() != null && !media.getUrl().trim().isEmpty()) {
                    logos.add(media);
                }
            }
            if (!logos.isEmpty()) {
                Media randomLogo = logos.get(new Random().nextInt(logos.size()));
                imgName = ImageUtils.formatTmdbUrl(randomLogo.getUrl(), "w500");
            }
        }

        // The title image and the plain title are shown in turn; the text returns when the image
        // fails to load or when there is no image name.
        if (imgName != null && !imgName.trim().isEmpty() && b.imageTitle != null && b.textTitle != null) {
            b.imageTitle.setVisibility(View.VISIBLE);
            b.textTitle.setVisibility(View.GONE);
            Glide.with(requireContext())
                    .load(imgName)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            b.imageTitle.setVisibility(View.GONE);
                            b.textTitle.setVisibility(View.VISIBLE);
                            // Returning false lets Glide go on and apply its own result or error
                            // handling to the target after the visibility switch.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            b.imageTitle.setVisibility(View.VISIBLE);
                            b.textTitle.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(b.imageTitle);
        } else {
            if (b.imageTitle != null) b.imageTitle.setVisibility(View.GONE);
            if (b.textTitle != null) b.textTitle.setVisibility(View.VISIBLE);
        }

        // Text fields keep their previous value when the movie's field is null; only the views
        // whose else branches hide them are cleared.
        if (b.textTitle != null && movie.getName() != null) {
            b.textTitle.setText(movie.getName());
        }

        if (b.textTitleEnglish != null && movie.getOriginName() != null) {
            b.textTitleEnglish.setText(movie.getOriginName());
        }

        if (b.textQuality != null) {
            String quality = movie.getQuality();
            // Only 2k and 4k, in any case, are shown, in upper case; "4k" becomes "4K". Other
            // values empty and hide the badge.
            if (quality != null && (quality.equalsIgnoreCase("2k") || quality.equalsIgnoreCase("4k"))) {
                b.textQuality.setText(quality.toUpperCase(Locale.ROOT));
                b.textQuality.setVisibility(View.VISIBLE);
            } else {
                b.textQuality.setText("");
                b.textQuality.setVisibility(View.GONE);
            }
        }

        if (b.textRate != null) {
            String rating = movie.getRating();
            if (rating != null && !rating.trim().isEmpty()) {
                b.textRate.setText(rating);
                b.textRate.setVisibility(View.VISIBLE);
            } else {
                b.textRate.setVisibility(View.GONE);
            }
        }

        // The helper decides each tag's text; here only whether each tag is blank matters, which
        // sets the tag view's visibility.
        EpisodeTagHelper.Tags tags = EpisodeTagHelper.getTags(movie);
        setTagVisibility(b.textLT, tags.lt);
        setTagVisibility(b.textTM, tags.tm);
        setTagVisibility(b.textPD, tags.pd);

        if (b.textSummary != null && movie.getDescription() != null) {
            String htmlText = movie.getDescription();
            // Strips anything between angle brackets and trims the result; "<p>Hello</p>" becomes
            // "Hello".
            String cleanedDescription = htmlText.replaceAll("<[^>]*>", "").trim();
            b.textSummary.setText(cleanedDescription);
        }

        if (b.buttonWatch != null) {
            // Watch and Info show only for hot movies, while the list's selection listener also
            // hides them for rows after row 0.
            b.buttonWatch.setVisibility(isHotMovie ? View.VISIBLE : View.INVISIBLE);
        }
        if (b.buttonInfo != null) {
            b.buttonInfo.setVisibility(isHotMovie ? View.VISIBLE : View.INVISIBLE);
        }

        // Continue watching info (chỉ hiển thị ở lịch sử)
        View continueInfo = b.getRoot().findViewById(R.id.flowContinueInfo);
        TextView textContinueEpisode = b.getRoot().findViewById(R.id.textContinueEpisode);
        View viewContinueDot = b.getRoot().findViewById(R.id.viewDot);
        ProgressBar progressContinue = b.getRoot().findViewById(R.id.progressContinue);
        TextView textContinuePosition = b.getRoot().findViewById(R.id.textContinuePosition);
        TextView textContinueDuration = b.getRoot().findViewById(R.id.textContinueDuration);

        // Continue details appear only for history items with a saved position above zero; every
        // other binding hides all six views.
        if (isHistory && movie.getContinuePosition() > 0) {
            // Hiển thị info tiếp tục xem cho lịch sử
            if (continueInfo != null) {
                continueInfo.setVisibility(View.VISIBLE);
            }

            // Tập đang xem
            MovieType movieType = movie.getTypeEnum();
            // The episode and its separator dot show only for series and TV shows that have a
            // non-empty continue episode.
            if ((movieType == MovieType.SERIES || movieType == MovieType.TVSHOWS)
                    && movie.getContinueEpisode() != null && !movie.getContinueEpisode().isEmpty()) {
                if (textContinueEpisode != null) {
                    textContinueEpisode.setText(getString(R.string.format_continue_episode, movie.getContinueEpisode()));
                    textContinueEpisode.setVisibility(View.VISIBLE);
                }
                if (viewContinueDot != null) {
                    viewContinueDot.setVisibility(View.VISIBLE);
                }
            } else {
                if (textContinueEpisode != null) {
                    textContinueEpisode.setVisibility(View.GONE);
                }
                if (viewContinueDot != null) {
                    viewContinueDot.setVisibility(View.GONE);
                }
            }

            // Progress bar
            if (progressContinue != null && movie.getContinueDuration() > 0) {
                progressContinue.setVisibility(View.VISIBLE);
                progressContinue.setProgress((int) ((movie.getContinuePosition() / movie.getContinueDuration()) * 100));
            } else if (progressContinue != null) {
                progressContinue.setVisibility(View.GONE);
            }

            // Text vị trí/thời lượng
            String positionText = formatDuration((long) (movie.getContinuePosition() * 1000));
            String durationText = formatDuration((long) (movie.getContinueDuration() * 1000));

            if (textContinuePosition != null) {
                textContinuePosition.setVisibility(View.VISIBLE);
                textContinuePosition.setText(positionText + " / ");
            }
            if (textContinueDuration != null) {
                textContinueDuration.setVisibility(View.VISIBLE);
                textContinueDuration.setText(getString(R.string.format_continue_duration, durationText));
            }
        } else {
            // Ẩn các thành phần của lịch sử khi không phải lịch sử
            if (continueInfo != null) continueInfo.setVisibility(View.GONE);
            if (textContinueEpisode != null) textContinueEpisode.setVisibility(View.GONE);
            if (viewContinueDot != null) viewContinueDot.setVisibility(View.GONE);
            if (progressContinue != null) progressContinue.setVisibility(View.GONE);
            if (textContinuePosition != null) textContinuePosition.setVisibility(View.GONE);
            if (textContinueDuration != null) textContinueDuration.setVisibility(View.GONE);
        }
    }

    /**
     * Format milliseconds to HH:MM:SS or MM:SS format
     */
    private String formatDuration(long durationMs) {
        // Works on whole seconds and drops the remainder. 3725000 ms gives 3725 s, which is 1 h, 2
        // min and 5 s, so "01:02:05"; 125000 ms gives "02:05" without an hours field.
        long totalSeconds = durationMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Shows the tag only for non-blank text; null or whitespace hides it. A null view is ignored.
     */
    private void setTagVisibility(RoTextView view, String text) {
        if (view == null) return;
        if (text != null && !text.trim().isEmpty()) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void applyPaletteToHero(Bitmap bitmap, FragmentHomeBinding b) {
        // Palette runs its color analysis off the main thread and delivers the result to the
        // callback; the dominant swatch tints the hero, with the background color as fallback.
        Palette.from(bitmap).generate(palette -> {
            if (palette == null) return;
            Palette.Swatch dominantSwatch = palette.getDominantSwatch();
            if (dominantSwatch != null) {
                applyColorToHero(dominantSwatch.getRgb(), b);
            } else {
                int bgColor = ContextCompat.getColor(requireContext(), R.color.colorBackground90);
                applyColorToHero(bgColor, b);
            }
        });
    }

    /**
     * Darkens the base color to 45% per channel, then paints it solid on the left strip and as a
     * fading gradient over the backdrop. Nothing is done unless both views exist.
     */
    private void applyColorToHero(int baseColor, FragmentHomeBinding b) {
        if (b.viewLeftSolid == null || b.viewBackdropGradient == null) return;

        int r = Color.red(baseColor);
        int g = Color.green(baseColor);
        int bl = Color.blue(baseColor);

        float factor = 0.45f;
        // Each channel is scaled and truncated; red 200 becomes 90, and 255 becomes 114.
        int dr = (int) (r * factor);
        int dg = (int) (g * factor);
        int db = (int) (bl * factor);

        int solidColor = Color.argb(0xFF, dr, dg, db);
        b.viewLeftSolid.setBackgroundColor(solidColor);

        // Alpha falls from 255 through 180, 90, 45 and 20 to fully transparent from left to right,
        // so the opaque left edge matches the solid strip beside it.
        int[] colors = new int[]{
                Color.argb(0xFF, dr, dg, db),
                Color.argb(0xB4, dr, dg, db),
                Color.argb(0x5A, dr, dg, db),
                Color.argb(0x2D, dr, dg, db),
                Color.argb(0x14, dr, dg, db),
                Color.TRANSPARENT
        };

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                colors
        );
        // Set as a foreground, so the gradient is drawn over the view's own content instead of
        // replacing its background.
        b.viewBackdropGradient.setForeground(gradient);
    }

    //handle navigate
    private void navigateToMovieDetail(Movie movie) {
        // Returns when the view is gone, since the NavController is found from this view.
        if (getView() == null) return;
        if (movie == null) return;
        Bundle args = new Bundle();
        args.putParcelable("movie", movie);
        NavController navController = Navigation.findNavController(requireView());
        // A navigation failure, for example when the action is not reachable from the current
        // destination, is caught and shown as a toast instead of crashing.
        try {
            navController.navigate(R.id.goToMovieDetail, args);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Không thể mở chi tiết phim", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to NO_ID, which matches no branch, so the click does nothing.
        int id = (v != null) ? v.getId() : View.NO_ID;
        FragmentHomeBinding b = getBinding();
        if (b == null) return;

        if (id == R.id.buttonRecommended) {
            if (b.buttonRecommended != null && navigator != null) {
                Bundle args = new Bundle();
                args.putString("title", b.buttonRecommended.getText().toString());
                navigator.navigate(R.id.gotoHome, args);
            }

        } else if (id == R.id.textGenre) {

            if (navigator != null) navigator.navigate(R.id.goToGenreList);

        } else if (id == R.id.buttonMovieSeries) {
            // Series and Movie both open the topic screen with a slug, a MovieType and a "type"
            // value; they differ only in the slug and the enum.
            if (b.buttonMovieSeries != null && navigator != null) {
                Bundle args = new Bundle();
                args.putString("title", b.buttonMovieSeries.getText().toString());
                args.putString("slug", "series");
                args.putSerializable("movieType", MovieType.SERIES);
                args.putString("type", "type");
                navigator.navigate(R.id.goToTopic, args);
            }

        } else if (id == R.id.buttonMovie) {

            if (b.buttonMovie != null && navigator != null) {
                Bundle args = new Bundle();
                args.putString("title", b.buttonMovie.getText().toString());
                args.putString("slug", "movie");
                args.putSerializable("movieType", MovieType.MOVIE);
                args.putString("type", "type");
                navigator.navigate(R.id.goToTopic, args);
            }

        } else if (id == R.id.textMore) {

            if (navigator != null) navigator.navigate(R.id.goToMenuMore);

        } else if (id == R.id.textLogin) {

            if (navigator != null) navigator.navigate(R.id.goToLogin);

        } else if (id == R.id.imageSettings) {

            if (navigator != null) navigator.navigate(R.id.goToSettings);

        } else if (id == R.id.imageSearch) {

            if (navigator != null) navigator.navigate(R.id.goToSearch);

        } else if (id == R.id.buttonInfo) {
            // Info and Watch act on the last movie stored by a focus listener; they do nothing
            // before any movie has been focused.
            Movie selectedMovie = getHomeViewModel().getSelectedMovie();
            if (selectedMovie != null) {
                navigateToMovieDetail(selectedMovie);
            }

        } else if (id == R.id.buttonWatch) {

            Movie selectedMovie = getHomeViewModel().getSelectedMovie();
            if (selectedMovie != null && selectedMovie.getSlug() != null) {
                // Starts playback by slug, passing "latest" as the third argument, and needs a
                // non-null slug.
                Intent playerIntent = PlayerActivity.createIntent(
                        requireContext(),
                        selectedMovie.getSlug(),
                        "latest"
                );
                startActivity(playerIntent);
            }
        } else if (id == R.id.buttonRetry) {
            // Retry passes the current token so the view model can reload with the user's login
            // state.
            getHomeViewModel().retry(getAccessToken());
        } else if (id == R.id.imageUser) {
            if (navigator != null) navigator.navigate(R.id.goToProfile);
        }
    }

    private void hideLoadingOverlay(FragmentHomeBinding b) {
        // Runs only while the overlay is still a child of the home layout and not fully
        // transparent. After it has been removed, later calls from image loads or observers do
        // nothing.
        if (b.layoutOverlayLoading != null
                && b.layoutHome != null
                && b.layoutOverlayLoading.getParent() == b.layoutHome
                && b.layoutOverlayLoading.getAlpha() > 0f) {
            // Waits 500 ms, fades over 300 ms with an accelerating curve, then removes the overlay
            // from the layout so it cannot block focus or show again.
            b.layoutOverlayLoading
                    .animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setStartDelay(500)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        if (b.layoutHome != null && b.layoutOverlayLoading != null) {
                            b.layoutHome.removeView(b.layoutOverlayLoading);
                        }
                    })
                    .start();
        }
    }

    @Override
    protected void onResumeBinding() {
        if (getView() != null) {
            // Focus is requested in a post so it runs after the view has been laid out; an id that
            // is no longer in the view is skipped.
            View viewToFocus = getView().findViewById(lastFocusedViewId);
            if (viewToFocus != null) {
                viewToFocus.post(() -> viewToFocus.requestFocus());
            }
        }

        // Chỉ load data khi không phải lần đầu vào (tránh load trùng vì đã load trong onBindingCreated)
        if (!isFirstLaunch) {
            if (homeViewModel != null) {
                homeViewModel.loadData(false, null);
            }
        }
        isFirstLaunch = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (trailerPlayer != null) {
            trailerPlayer.pause();
        }
        // Cancels a trailer start that was due while the screen is paused; onResume plays the
        // player but does not reschedule this runnable.
        if (handler != null && trailerRunnable != null) {
            handler.removeCallbacks(trailerRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (trailerPlayer != null) {
            // Resumes whatever trailer the player already holds.
            trailerPlayer.play();
        }
        // Refreshes the login and premium UI, since login or logout may have happened on another
        // screen.
        updateUserUI();
        
        // Reload history if access token changed
        String currentToken = getAccessToken();
        // Four cases: a changed token or a new login loads history with the current token, a
        // logout clears it, and the same token or no token both times changes nothing.
        if (currentToken != null && lastAccessToken != null && !currentToken.equals(lastAccessToken)) {
            // Token changed, reload history
            if (homeViewModel != null) {
                homeViewModel.loadHistory(currentToken, null);
            }
        } else if (currentToken != null && lastAccessToken == null) {
            // User just logged in, load history
            if (homeViewModel != null) {
                homeViewModel.loadHistory(currentToken, null);
            }
        } else if (currentToken == null && lastAccessToken != null) {
            // User logged out, clear history
            if (homeViewModel != null) {
                homeViewModel.clearHistory();
            }
        }
        
        // Stored after the comparison so the next resume compares against this one.
        lastAccessToken = currentToken;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (trailerPlayer != null) {
            trailerPlayer.pause();
        }
    }

    @Override
    protected void onStopBinding() {
        // Replaces the focusable id list with an empty one when the fragment stops.
        focusableViewIds = new ArrayList<>();
    }

    @Override
    public void onDestroyView() {
        if (trailerPlayer != null) {
            // Released with the view that shows it (a pause only pauses it, and onResume plays it
            // again). Nulled after release so the null checks in the other callbacks skip it.
            trailerPlayer.release();
            trailerPlayer = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void saveBindingState(@NonNull Bundle outState) {
        // Saves the id of the first direct child of the home layout that holds focus, or contains
        // the focused view. If none does, the earlier id is kept.
        ConstraintLayout layoutHome = getBinding().layoutHome;
        if (layoutHome != null) {
            int childCount = layoutHome.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = layoutHome.getChildAt(i);
                if (childView.hasFocus()) {
                    lastFocusedViewId = childView.getId();
                    break;
                }
            }
        }
        // Read back in onCreateView when the view is recreated.
        outState.putInt("lastFocusedViewId", lastFocusedViewId);
    }

    @Override
    protected void onStartBinding() {
    }

    @Override
    protected void beforeViewCreatedHook() {
        if (getView() != null) {
            // Posted, so onPostViewCreated runs on a later main-thread pass and only when the view
            // already exists.
            getView().post(this::onPostViewCreated);
        }
    }
}
