/*
 * Builds the binding for the fragment_home layout. inflate creates the view tree without attaching
 * it and hands it to bind, which finds each view by id and constructs the binding. The shared
 * views go through the base constructor, and five extra views are looked up afterwards and written
 * to mutable public fields. Because the constructor is private, bind is the only way to get an
 * instance.
 */
package com.tv.rophimm.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.view.RoButton;
import com.tv.rophimm.view.RoIconButton;
import com.tv.rophimm.view.RoTextView;
import com.tv.rophimm.view.RoTrailerPlayerView;

// ========== Binding for fragment_home ==========

public final class FragmentHomeBinding extends AbstractFragmentHomeBinding {

    /**
     * These fields are neither final nor constructor arguments. They stay null until bind assigns
     * them after construction, and they remain null if the layout lacks the id.
     */
    public View viewBottomGradient;
    public View viewFadeTopEdge;
    public View viewFadeBottomEdge;
    public ImageView imageLogo;
    public ImageView imageLogoCenter;

    /**
     * Private, so instances come only from bind, which assigns the extra fields before returning
     * the binding.
     */
    private FragmentHomeBinding(
            @NonNull View root,
            @NonNull ConstraintLayout layoutHome,
            @NonNull FrameLayout layoutOverlayLoading,
            @NonNull RecyclerView recyclerGenres,
            @NonNull DpadRecyclerView dpadRecyclerView,
            @NonNull RoTrailerPlayerView playerViewTrailer,
            @NonNull ImageView imageBackdrop,
            @NonNull ImageView imageTitle,
            @NonNull TextView textTitle,
            @NonNull TextView textTitleEnglish,
            @NonNull TextView textSummary,
            @NonNull RoButton buttonWatch,
            @NonNull RoButton buttonInfo,
            @NonNull RoButton buttonRecommended,
            @NonNull RoButton buttonMovieSeries,
            @NonNull RoButton buttonMovie,
            @NonNull RoButton textGenre,
            @NonNull RoButton textMore,
            @NonNull RoIconButton imageSearch,
            @NonNull RoIconButton imageSettings,
            @NonNull RoButton textLogin,
            @NonNull ShapeableImageView imageUser,
            @NonNull Group groupUser,
            @NonNull LinearLayout layoutLostConnection,
            @NonNull RoButton buttonRetry,
            @NonNull RoTextView textImdbRating,
            @NonNull RoTextView textQuality,
            @NonNull RoTextView textRate,
            @NonNull RoTextView textLT,
            @NonNull RoTextView textTM,
            @NonNull RoTextView textPD,
            @NonNull View viewLeftSolid,
            @NonNull View viewBackdropGradient,
            @NonNull View selectionOverlayView
    ) {
        // Forwards every argument unchanged, in the order the base constructor declares them.
        super(root, layoutHome, layoutOverlayLoading, recyclerGenres,
                dpadRecyclerView, playerViewTrailer, imageBackdrop, imageTitle,
                textTitle, textTitleEnglish, textSummary,
                buttonWatch, buttonInfo, buttonRecommended,
                buttonMovieSeries, buttonMovie, textGenre, textMore,
                imageSearch, imageSettings, textLogin, imageUser, groupUser,
                layoutLostConnection, buttonRetry,
                textImdbRating, textQuality, textRate, textLT, textTM, textPD,
                viewLeftSolid, viewBackdropGradient, selectionOverlayView);
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent) {
        // attachToRoot is false, so parent, which may be null, only supplies layout parameters for
        // the root, and the caller must add the returned root to a container itself.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        return bind(root);
    }

    @NonNull
    public static FragmentHomeBinding bind(@NonNull View root) {
        // findViewById searches root and all its descendants. A missing id gives null, which is
        // not rejected below, so the problem shows up only later as a null field. A view of
        // another class under an id throws ClassCastException at its assignment here.
        ConstraintLayout layoutHome = root.findViewById(R.id.layoutHome);
        FrameLayout layoutOverlayLoading = root.findViewById(R.id.layoutOverlayLoading);
        RecyclerView recyclerGenres = root.findViewById(R.id.recyclerGenres);
        DpadRecyclerView dpadRecyclerView = root.findViewById(R.id.dpadRecyclerView);
        RoTrailerPlayerView playerViewTrailer = root.findViewById(R.id.playerViewTrailer);
        ImageView imageBackdrop = root.findViewById(R.id.imageBackdrop);
        ImageView imageTitle = root.findViewById(R.id.imageTitle);
        TextView textTitle = root.findViewById(R.id.textTitle);
        TextView textTitleEnglish = root.findViewById(R.id.textTitleEnglish);
        TextView textSummary = root.findViewById(R.id.textSummary);
        RoButton buttonWatch = root.findViewById(R.id.buttonWatch);
        RoButton buttonInfo = root.findViewById(R.id.buttonInfo);
        RoButton buttonRecommended = root.findViewById(R.id.buttonRecommended);
        RoButton buttonMovieSeries = root.findViewById(R.id.buttonMovieSeries);
        RoButton buttonMovie = root.findViewById(R.id.buttonMovie);
        RoButton textGenre = root.findViewById(R.id.textGenre);
        RoButton textMore = root.findViewById(R.id.textMore);
        RoIconButton imageSearch = root.findViewById(R.id.imageSearch);
        RoIconButton imageSettings = root.findViewById(R.id.imageSettings);
        RoButton textLogin = root.findViewById(R.id.textLogin);
        ShapeableImageView imageUser = root.findViewById(R.id.imageUser);
        Group groupUser = root.findViewById(R.id.groupUser);
        LinearLayout layoutLostConnection = root.findViewById(R.id.layoutLostConnection);
        RoButton buttonRetry = root.findViewById(R.id.buttonRetry);
        RoTextView textImdbRating = root.findViewById(R.id.textImdbRating);
        RoTextView textQuality = root.findViewById(R.id.textQuality);
        RoTextView textRate = root.findViewById(R.id.textRate);
        RoTextView textLT = root.findViewById(R.id.textLT);
        RoTextView textTM = root.findViewById(R.id.textTM);
        RoTextView textPD = root.findViewById(R.id.textPD);
        View viewLeftSolid = root.findViewById(R.id.viewLeftSolid);
        View viewBackdropGradient = root.findViewById(R.id.viewBackdropGradient);
        View selectionOverlayView = root.findViewById(R.id.selectionOverlayView);

        // The local names match the constructor's parameter names one to one, which makes it easy
        // to check the argument order against the declaration.
        var binding = new FragmentHomeBinding(
                root, layoutHome, layoutOverlayLoading, recyclerGenres,
                dpadRecyclerView, playerViewTrailer, imageBackdrop, imageTitle,
                textTitle, textTitleEnglish, textSummary,
                buttonWatch, buttonInfo, buttonRecommended,
                buttonMovieSeries, buttonMovie, textGenre, textMore,
                imageSearch, imageSettings, textLogin, imageUser, groupUser,
                layoutLostConnection, buttonRetry,
                textImdbRating, textQuality, textRate, textLT, textTM, textPD,
                viewLeftSolid, viewBackdropGradient, selectionOverlayView
        );

        // Views outside the shared base binding
        binding.viewBottomGradient = root.findViewById(R.id.viewBottomGradient);
        binding.viewFadeTopEdge = root.findViewById(R.id.viewFadeTopEdge);
        binding.viewFadeBottomEdge = root.findViewById(R.id.viewFadeBottomEdge);
        // Each of these is a separate lookup, and either one may be null if its id is missing from
        // the layout.
        binding.imageLogo = root.findViewById(R.id.imageLogo);
        binding.imageLogoCenter = root.findViewById(R.id.imageLogoCenter);

        // Returned only after all five extra fields have been assigned, so a caller never sees
        // them before the lookup.
        return binding;
    }
}
