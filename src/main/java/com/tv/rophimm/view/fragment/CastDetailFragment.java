/*
 * Shows an actor's detail screen. The actor passed in the arguments is displayed at once, then the
 * full record is fetched by slug and two D-pad lists are filled: films featuring the actor and
 * related actors. onViewCreated must bind views before setupAdapters, which uses the recyclers,
 * and must parse the arguments before display and fetch. A global focus listener switches the
 * MotionLayout between its expanded state (films focused) and collapsed state (related actors
 * focused), while selection frames follow focus. Section visibility is written into both
 * constraint sets once the fetch finishes or fails.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.adapter.CastAdapter;
import com.tv.rophimm.adapter.MovieItemAdapter;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.Cast;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.view.RoBackButton;

import java.util.ArrayList;
import java.util.List;

public class CastDetailFragment extends Fragment {

    private static final String TAG = "CastDetailFragment";

    // ===== Data =====
    private Cast cast;
    /**
     * Handed to MovieItemAdapter in setupAdapters; fetchCastDetail clears and refills it before
     * notifying that adapter.
     */
    private final List<Movie> relatedMovies = new ArrayList<>();
    private final List<Cast> relatedCasts = new ArrayList<>();

    // ===== Views =====
    private MotionLayout motionLayout;
    private ImageView imageCast;
    private TextView textCastName;
    private TextView textCastOverview;
    private TextView textCastInfo;
    private TextView textTitleMovies;
    private TextView textInvolveCast;
    private RoBackButton buttonBack;

    private DpadRecyclerView recyclerMovies;
    private DpadRecyclerView recyclerCast;

    private ImageView imageBackdropCast;

    // Selection overlay views (per-section)
    private View viewSelectMovie;
    private View viewSelectCast;
    /** Added to the window's tree observer with the view, and removed with it. */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener;

    // ===== Adapters =====
    private MovieItemAdapter movieAdapter;
    private CastAdapter castAdapter;

    // ===== API =====
    private final MovieApiService apiService = new MovieApiService();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cast_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // Apply ROX theme if premium
        SharedPreferences prefs = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
        boolean isPremium = prefs.getBoolean("user_is_premium", false);
        // Premium users get alternate backgrounds on the backdrop tint, the MotionLayout root and
        // the gradient; others keep the layout's defaults.
        if (isPremium) {
            View viewBackdropOpacity = view.findViewById(R.id.viewBackdropOpacity);
            if (viewBackdropOpacity != null) viewBackdropOpacity.setBackgroundResource(R.color.colorBackgroundRox90);
            if (motionLayout != null) motionLayout.setBackgroundResource(R.color.colorBackgroundRox);
            View viewGradient = view.findViewById(R.id.viewGradient);
            if (viewGradient != null) viewGradient.setBackgroundResource(R.drawable.bg_gradient_rox);
        }

        // setupAdapters needs the recyclers bound above, and displayCastInfo and fetchCastDetail
        // both read the cast set by parseCastArgument.
        setupAdapters();
        parseCastArgument();
        displayCastInfo();
        fetchCastDetail();
    }

    private void bindViews(@NonNull View view) {
        motionLayout = view.findViewById(R.id.motionLayout);
        imageBackdropCast = view.findViewById(R.id.imageBackdropCast);
        imageCast = view.findViewById(R.id.imageCast);
        textCastName = view.findViewById(R.id.textCastName);
        textCastOverview = view.findViewById(R.id.textCastOverview);
        textCastInfo = view.findViewById(R.id.textCastInfo);
        textTitleMovies = view.findViewById(R.id.textTitleMovies);
        textInvolveCast = view.findViewById(R.id.textInvolveCast);
        buttonBack = view.findViewById(R.id.buttonBack);

        recyclerMovies = view.findViewById(R.id.recyclerMovies);
        recyclerCast = view.findViewById(R.id.recyclerCast);

        viewSelectMovie = view.findViewById(R.id.viewSelectMovie);
        viewSelectCast = view.findViewById(R.id.viewSelectCast);

        if (buttonBack != null) {
            // Pops back only while the fragment still has a view.
            buttonBack.setOnClickListener(v -> {
                if (getView() != null) {
                    Navigation.findNavController(getView()).popBackStack();
                }
            });
        }

        // initial overlay state
        if (viewSelectMovie != null) viewSelectMovie.setVisibility(View.INVISIBLE);
        if (viewSelectCast != null) viewSelectCast.setVisibility(View.INVISIBLE);
    }

    private void setupAdapters() {
        // Movie adapter
        movieAdapter = new MovieItemAdapter(relatedMovies, false, 0,
                movie -> {
                    if (movie != null && getView() != null) {
                        try {
                            Bundle args = new Bundle();
                            // Only the slug is passed to the film detail destination. Navigation
                            // errors are logged rather than thrown.
                            args.putString("slug", movie.getSlug());

                            Navigation.findNavController(requireView())
                                    .navigate(R.id.goToMovieDetail, args);

                        } catch (Exception e) {
                            Log.e(TAG, "Navigate to movie detail failed", e);
                        }
                    }
                });

        movieAdapter.setOnMovieFocusListener((movie, pos, hasFocus) -> {
            // On focus gain the frame shows at once. On loss the check is posted, so moving
            // between two films, which drops focus on one item before the next gains it, does not
            // hide the frame. It hides only if the whole list no longer holds focus once pending
            // focus changes have run.
            final View overlay = viewSelectMovie;
            if (overlay == null) return;
            if (hasFocus) {
                overlay.setVisibility(View.VISIBLE);
            } else {
                overlay.post(() -> {
                    if (recyclerMovies != null && !recyclerMovies.hasFocus()) {
                        viewSelectMovie.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        // No item animator, so notifyDataSetChanged refreshes rows without change animations.
        recyclerMovies.setItemAnimator(null);
        recyclerMovies.setAdapter(movieAdapter);

        // Cast adapter (related actors)
        castAdapter = new CastAdapter(relatedCasts,
                clickedCast -> {
                    // Opens another instance of this screen for the clicked related actor.
                    if (clickedCast != null && getView() != null) {
                        navigateToCastDetail(clickedCast);
                    }
                });

        recyclerCast.setItemAnimator(null);
        recyclerCast.setAdapter(castAdapter);

        setupDpadRecycler(recyclerMovies);
        setupDpadRecycler(recyclerCast);

        // Toggle expanded / collapsed based on which list has focus
        if (getView() != null) {
            // Focus entering the related-actor list collapses the layout and hides the film frame;
            // focus entering the film list expands it. Focus anywhere else, such as the back
            // button, leaves the state unchanged.
            focusListener = (oldFocus, newFocus) -> {
                if (motionLayout == null || newFocus == null) return;
                if (isDescendantOf(newFocus, recyclerCast)) {
                    motionLayout.transitionToState(R.id.collapsed);
                    if (viewSelectMovie != null) viewSelectMovie.setVisibility(View.INVISIBLE);
                } else if (isDescendantOf(newFocus, recyclerMovies)) {
                    motionLayout.transitionToState(R.id.expanded);
                }
            };
            getView().getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the listener registered in setupAdapters, which captures this fragment's views
        // and motion layout.
        requireActivity().getWindow().getDecorView().getViewTreeObserver()
                .removeOnGlobalFocusChangeListener(focusListener);
        super.onDestroyView();
    }

    /**
     * Walks up the parent chain until a parent is not a View. For example, a film card inside a
     * row inside recyclerMovies matches on the second step. A view counts as its own descendant.
     */
    private boolean isDescendantOf(@Nullable View view, @Nullable View ancestor) {
        if (view == null || ancestor == null) return false;
        if (view == ancestor) return true;
        while (view.getParent() instanceof View) {
            view = (View) view.getParent();
            if (view == ancestor) return true;
        }
        return false;
    }

    /**
     * Limits queued smooth scrolls for D-pad navigation.
     */
    private void setupDpadRecycler(@Nullable DpadRecyclerView dpadRecycler) {
        if (dpadRecycler == null) return;

        // Allow at most two pending alignments while scrolling.
        dpadRecycler.setSmoothScrollMaxPendingAlignments(2);

        // Prevent rapid queued moves when holding directional keys
        dpadRecycler.setSmoothScrollMaxPendingMoves(0);
    }

    private void parseCastArgument() {
        Bundle args = getArguments();
        if (args == null) return;

        // A full Cast parcelable takes precedence; otherwise a minimal Cast is built from the
        // slug, plus the name if given. Without either, cast stays unchanged, and display and
        // fetch do nothing when it is null.
        cast = args.getParcelable("cast");
        if (cast == null) {
            String slug = args.getString("slug");
            String name = args.getString("name");

            if (slug != null) {
                cast = new Cast();
                cast.setSlug(slug);
                if (name != null) cast.setName(name);
            }
        }

        if (cast != null) {
            Log.d(TAG, "Received cast: " + cast.getName() + ", slug=" + cast.getSlug());
        }
    }

    private void displayCastInfo() {
        // Runs twice per load: first with the argument data, which may hold only a slug and name,
        // then with the fetched record.
        if (cast == null) return;

        if (textCastName != null) {
            textCastName.setText(cast.getName());
        }

        if (textCastOverview != null) {
            String bio = cast.getBiography();
            // A missing or empty biography clears the text.
            textCastOverview.setText(bio != null && !bio.isEmpty() ? bio : "");
        }

        if (textCastInfo != null) {
            textCastInfo.setText(buildInfoText(cast));
        }

        // Load avatar image
        String avatarUrl = cast.getAvatarUrl();
        if (imageCast != null) {
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(this)
                        .load(avatarUrl)
                        .placeholder(R.drawable.ic_placeholder_square)
                        .error(R.drawable.ic_placeholder_square)
                        .centerCrop()
                        .into(imageCast);
            } else {
                imageCast.setImageResource(R.drawable.ic_placeholder_square);
            }
        }

        // Load backdrop from the avatar
        if (imageBackdropCast != null) {
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(this)
                        .load(avatarUrl)
                        .centerCrop()
                        .into(imageBackdropCast);
            } else {
                imageBackdropCast.setImageResource(R.drawable.bg_gradient);
            }
        }
    }

    /**
     * Fetch cast detail from API by slug
     */
    private void fetchCastDetail() {
        // Without a slug, updateSectionsVisibility is never called, so the lists stay empty and
        // the sections keep the layout's own visibility.
        if (cast == null || cast.getSlug() == null || cast.getSlug().isEmpty()) {
            Log.w(TAG, "No slug available, cannot fetch detail");
            return;
        }

        apiService.getCastBySlug(cast.getSlug(), new MovieApiService.ApiCallback<MovieApiService.CastDetailResponse>() {
            @Override
            public void onSuccess(MovieApiService.CastDetailResponse response) {
                // Results are dropped if the fragment is no longer attached; otherwise the update
                // is posted to the UI thread, where adapters and views must be touched.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // Update cast info with full data
                    if (response.getActor() != null) {
                        // A null actor keeps the argument data on screen, but the lists are still
                        // replaced.
                        cast = response.getActor();
                        displayCastInfo();
                    }

                    // Populate movies list
                    relatedMovies.clear();
                    if (response.getMovies() != null && !response.getMovies().isEmpty()) {
                        relatedMovies.addAll(response.getMovies());
                    }
                    movieAdapter.notifyDataSetChanged();

                    // Populate related actors list
                    relatedCasts.clear();
                    if (response.getRelatedActors() != null && !response.getRelatedActors().isEmpty()) {
                        relatedCasts.addAll(response.getRelatedActors());
                    }
                    castAdapter.notifyDataSetChanged();

                    // Runs after both lists are final, since it reads their sizes.
                    updateSectionsVisibility();
                });
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "getCastBySlug error: " + error);
                if (getActivity() == null) return;
                // On failure the lists stay as they are (empty on a first load), so this hides
                // both sliders and shows the empty-films message.
                getActivity().runOnUiThread(() -> updateSectionsVisibility());
            }
        });
    }

    /**
     * Toggle visibility of movie/cast sections based on available data
     */
    private void updateSectionsVisibility() {
        boolean hasMovies = !relatedMovies.isEmpty();
        boolean hasCasts = !relatedCasts.isEmpty();

        Log.d(TAG, "updateSectionsVisibility: movies=" + relatedMovies.size() +
                ", casts=" + relatedCasts.size());

        if (motionLayout != null) {
            // Update visibility for both expanded and collapsed states
            for (int stateId : new int[]{R.id.expanded, R.id.collapsed}) {
                ConstraintSet cs = motionLayout.getConstraintSet(stateId);
                if (cs != null) {
                    // Movie slider - hide if no movies
                    cs.setVisibility(R.id.recyclerMovies,
                            hasMovies ? View.VISIBLE : View.GONE);
                    // The films title stays visible either way; only the list and the empty
                    // message swap.
                    cs.setVisibility(R.id.textTitleMovies, View.VISIBLE);
                    // The movie frame follows the focus (the movie adapter's focus listener), so
                    // the sets leave its visibility alone.
                    cs.setVisibilityMode(R.id.viewSelectMovie, ConstraintSet.VISIBILITY_MODE_IGNORE);

                    // Empty message - show only if no movies
                    cs.setVisibility(R.id.textEmptyMovies,
                            hasMovies ? View.GONE : View.VISIBLE);

                    // Cast slider - hide if no related casts
                    cs.setVisibility(R.id.recyclerCast,
                            hasCasts ? View.VISIBLE : View.GONE);
                    cs.setVisibility(R.id.textInvolveCast,
                            hasCasts ? View.VISIBLE : View.GONE);
                    // Unlike the film frame, the actor frame's visibility is fixed by data, not by
                    // focus.
                    cs.setVisibility(R.id.viewSelectCast,
                            hasCasts ? View.VISIBLE : View.GONE);

                    motionLayout.updateState(stateId, cs);
                }
            }
        }
    }

    /**
     * Build info text with gray values using Span
     */
    private SpannableStringBuilder buildInfoText(Cast cast) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Each present field adds a plain label followed by its value in gray. Absent or empty
        // fields are skipped, so an actor with no extra data yields empty text.
        int grayColor = requireContext().getColor(R.color.colorTextGray);

        // Original name
        if (cast.getOriginalName() != null && !cast.getOriginalName().isEmpty()) {
            sb.append("Tên gốc: ");
            int start = sb.length();
            sb.append(cast.getOriginalName());
            // EXCLUSIVE_EXCLUSIVE keeps the newline appended next from inheriting the gray span.
            // For example, if the builder holds 9 characters and a 5-character value is added, the
            // span covers indices 9 to 14.
            sb.setSpan(new ForegroundColorSpan(grayColor), start, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");
        }

        // Gender
        if (cast.getGender() != null && !cast.getGender().isEmpty()) {
            sb.append("Giới tính: ");
            int start = sb.length();
            sb.append(cast.getGenderText());
            sb.setSpan(new ForegroundColorSpan(grayColor), start, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");
        }

        // Birthday
        if (cast.getBirthday() != null && !cast.getBirthday().isEmpty()) {
            // Birthday is the last field, so no trailing newline is added.
            sb.append("Sinh nhật: ");
            int start = sb.length();
            sb.append(cast.getBirthday());
            sb.setSpan(new ForegroundColorSpan(grayColor), start, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    /**
     * Navigate to cast detail for related actor
     */
    private void navigateToCastDetail(Cast relatedCast) {
        if (getView() == null) return;

        try {
            NavController navController = Navigation.findNavController(getView());
            Bundle args = new Bundle();
            // Sends the whole Cast under the key parseCastArgument reads first, so the new screen
            // can show it before its own fetch finishes.
            args.putParcelable("cast", relatedCast);
            navController.navigate(R.id.goToCastDetail, args);
        } catch (Exception e) {
            Log.e(TAG, "Navigate to cast detail failed", e);
        }
    }
}
