/*
 * Holds typed references to the home layout's views, and getRoot returns the inflated root. A
 * subclass finds each view and passes all of them, in order, to the protected constructor, which
 * stores them in final fields. Code that uses the binding then reads these public fields directly
 * instead of calling findViewById. Views outside this shared set are left to the subclass.
 */
package com.tv.rophimm.view.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.view.RoButton;
import com.tv.rophimm.view.RoIconButton;
import com.tv.rophimm.view.RoTextView;
import com.tv.rophimm.view.RoTrailerPlayerView;

// ========== Base binding class -- views shared by the home layout ==========

public abstract class AbstractFragmentHomeBinding implements ViewBindingBase {

    /**
     * This is the top view of the inflated layout. It is kept apart from layoutHome and is exposed
     * only through getRoot.
     */
    private final View root;

    // Main layouts
    public final ConstraintLayout layoutHome;
    public final FrameLayout layoutOverlayLoading;
    public final RecyclerView recyclerGenres;
    public final DpadRecyclerView dpadRecyclerView;

    // Trailer
    public final RoTrailerPlayerView playerViewTrailer;

    // Movie description panel
    public final ImageView imageBackdrop;
    public final ImageView imageTitle;
    public final TextView textTitle;
    public final TextView textTitleEnglish;
    public final TextView textSummary;

    // Buttons
    public final RoButton buttonWatch;
    public final RoButton buttonInfo;
    public final RoButton buttonRecommended;
    public final RoButton buttonMovieSeries;
    public final RoButton buttonMovie;
    /**
     * Named like text views but typed RoButton, so the view found under these ids must be an
     * RoButton, or the subclass's typed lookup throws ClassCastException.
     */
    public final RoButton textGenre;
    public final RoButton textMore;

    // Search / Settings
    public final RoIconButton imageSearch;
    public final RoIconButton imageSettings;
    public final RoButton textLogin;
    public final ShapeableImageView imageUser;
    /**
     * This is a ConstraintLayout Group, so setting its visibility applies to every view the layout
     * lists as a member.
     */
    public final Group groupUser;

    // Error state
    public final LinearLayout layoutLostConnection;
    public final RoButton buttonRetry;

    // Chips (tag items)
    public final RoTextView textImdbRating;
    public final RoTextView textQuality;
    public final RoTextView textRate;
    public final RoTextView textLT;
    public final RoTextView textTM;
    public final RoTextView textPD;

    // Decorative views
    public final View viewLeftSolid;
    public final View viewBackdropGradient;
    public final View selectionOverlayView;

    /**
     * Protected, so only a subclass can build it. Many parameters share a type, such as the
     * RoButton and RoTextView runs, so if the caller swaps two of them the code still compiles but
     * binds the wrong view to a field.
     */
    protected AbstractFragmentHomeBinding(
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
        // Each reference is stored as it is passed in. @NonNull is only an annotation and is not
        // checked here, so a null argument ends up in its field.
        this.root = root;
        this.layoutHome = layoutHome;
        this.layoutOverlayLoading = layoutOverlayLoading;
        this.recyclerGenres = recyclerGenres;
        this.dpadRecyclerView = dpadRecyclerView;
        this.playerViewTrailer = playerViewTrailer;
        this.imageBackdrop = imageBackdrop;
        this.imageTitle = imageTitle;
        this.textTitle = textTitle;
        this.textTitleEnglish = textTitleEnglish;
        this.textSummary = textSummary;
        this.buttonWatch = buttonWatch;
        this.buttonInfo = buttonInfo;
        this.buttonRecommended = buttonRecommended;
        this.buttonMovieSeries = buttonMovieSeries;
        this.buttonMovie = buttonMovie;
        this.textGenre = textGenre;
        this.textMore = textMore;
        this.imageSearch = imageSearch;
        this.imageSettings = imageSettings;
        this.textLogin = textLogin;
        this.imageUser = imageUser;
        this.groupUser = groupUser;
        this.layoutLostConnection = layoutLostConnection;
        this.buttonRetry = buttonRetry;
        this.textImdbRating = textImdbRating;
        this.textQuality = textQuality;
        this.textRate = textRate;
        this.textLT = textLT;
        this.textTM = textTM;
        this.textPD = textPD;
        this.viewLeftSolid = viewLeftSolid;
        this.viewBackdropGradient = viewBackdropGradient;
        this.selectionOverlayView = selectionOverlayView;
    }

    /**
     * Returns the same root view on every call, fixed when the binding was built.
     */
    @NonNull
    @Override
    public View getRoot() {
        return root;
    }
}
