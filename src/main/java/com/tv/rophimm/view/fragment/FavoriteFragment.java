/*
 * Shows the user's bookmarked movies and bookmarked cast in two grids that the two tabs switch
 * between. Each grid loads page by page from the bookmarks API, using the access token stored in
 * the "auth" preferences. Each list has its own page counter, total page count and loading flag.
 * Focusing an item in the last row of seven requests the next page, and a successful reply
 * replaces the counter with the server's page number. A tab click shows its grid and loads page 1
 * only when that list is empty and idle. Item clicks open detail destinations keyed by slug.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.adapter.CastAdapter;
import com.tv.rophimm.adapter.MovieItemAdapter;
import com.tv.rophimm.api.AuthApiService;
import com.tv.rophimm.model.Cast;
import com.tv.rophimm.model.CastPaginationResponse;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.MoviePaginationResponse;
import com.tv.rophimm.view.RoFilterTab;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends Fragment {

    private RoFilterTab selectionFilm;
    private RoFilterTab selectionCast;
    private DpadRecyclerView recyclerMovies;
    private DpadRecyclerView recyclerCast;
    private MovieItemAdapter movieAdapter;
    private CastAdapter castAdapter;
    /**
     * The adapters are built over these same list objects, so the loaders change them in place and
     * then notify the adapter, never swapping in a new list.
     */
    private List<Movie> movieItems = new ArrayList<>();
    private List<Cast> castItems = new ArrayList<>();
    private AuthApiService apiService;
    private String accessToken;
    
    /**
     * Total page starts at 1, so a focus event cannot request page 2 until the first reply reports
     * the real page count.
     */
    private int moviePage = 1;
    private int movieTotalPage = 1;
    /**
     * Set in loadMovies and cleared on the UI thread by either callback; it stops the focus and
     * tab handlers from starting overlapping requests.
     */
    private boolean isMovieLoading = false;
    
    /**
     * The cast list keeps the same page, total and loading state as movies, on its own fields.
     */
    private int castPage = 1;
    private int castTotalPage = 1;
    private boolean isCastLoading = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null token means no login has been stored; loadMovies and loadCasts then return
        // without a request and both grids stay empty.
        SharedPreferences prefs = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
        accessToken = prefs.getString("access_token", null);
        // One service for the fragment's life, shut down in onDestroy.
        if (apiService == null) apiService = new AuthApiService();

        selectionFilm = view.findViewById(R.id.selectionFilm);
        selectionCast = view.findViewById(R.id.selectionCast);
        recyclerMovies = view.findViewById(R.id.recyclerMovies);
        recyclerCast = view.findViewById(R.id.recyclerCast);

        // Khởi tạo adapters
        movieAdapter = new MovieItemAdapter(movieItems, true, MovieItemAdapter.STYLE_FAVORITE, this::onMovieClick);
        // Cast clicks go to onCastClick, which also passes the name.
        castAdapter = new CastAdapter(castItems, this::onCastClick);

        if (recyclerMovies != null) {
            recyclerMovies.setAdapter(movieAdapter);
            // Seven columns match the totalItemCount - 7 threshold below, so focus anywhere in the
            // last row triggers the next page.
            recyclerMovies.setSpanCount(7);
            recyclerMovies.addOnViewFocusedListener((holder, itemView) -> {
                // Focus events with no holder, or whose holder has no adapter position, are
                // ignored.
                if (holder == null) return;
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                
                int totalItemCount = movieAdapter.getItemCount();
                // Example: after page 1 returns 21 items with total page 3, focusing position 14
                // sets moviePage to 2 and loads it. isMovieLoading stops a second trigger while
                // that request runs.
                if (position >= totalItemCount - 7 && !isMovieLoading && moviePage < movieTotalPage) {
                    // The counter moves ahead before the request. A successful reply then
                    // overwrites it with the page number the server returns; a failed one moves
                    // it back, so the page is asked for again.
                    moviePage++;
                    loadMovies();
                }
            });
        }

        if (recyclerCast != null) {
            recyclerCast.setAdapter(castAdapter);
            recyclerCast.setSpanCount(7);
            recyclerCast.addOnViewFocusedListener((holder, itemView) -> {
                if (holder == null) return;
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                
                int totalItemCount = castAdapter.getItemCount();
                // Same rule for cast: 21 items means positions 14 to 20 start the next page.
                if (position >= totalItemCount - 7 && !isCastLoading && castPage < castTotalPage) {
                    // As with movies, the counter moves ahead here, and the error callback moves
                    // it back.
                    castPage++;
                    loadCasts();
                }
            });
        }

        // Both listeners, and the initial performClick, are set only when both tabs exist;
        // otherwise nothing is ever loaded.
        if (selectionFilm != null && selectionCast != null) {
            selectionFilm.setOnClickListener(v -> {
                // Setting both tabs on every click keeps exactly one of them marked as selected.
                selectionFilm.setSelection(true);
                selectionCast.setSelection(false);
                if (recyclerMovies != null) recyclerMovies.setVisibility(View.VISIBLE);
                if (recyclerCast != null) recyclerCast.setVisibility(View.GONE);
                // Only an empty, idle list is loaded, so returning to a tab keeps its loaded
                // pages.
                if (movieItems.isEmpty() && !isMovieLoading) {
                    // Page 1 makes the success callback clear the list before adding the reply.
                    moviePage = 1;
                    loadMovies();
                }
            });

            selectionCast.setOnClickListener(v -> {
                selectionFilm.setSelection(false);
                selectionCast.setSelection(true);
                if (recyclerMovies != null) recyclerMovies.setVisibility(View.GONE);
                if (recyclerCast != null) recyclerCast.setVisibility(View.VISIBLE);
                // Same empty-and-idle rule for the cast tab, starting again from page 1.
                if (castItems.isEmpty() && !isCastLoading) {
                    castPage = 1;
                    loadCasts();
                }
            });

            // Mặc định chọn tab Phim
            selectionFilm.performClick();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (apiService != null) {
            // The service is shut down here rather than when the view is destroyed, so it outlives
            // view recreation; the null check in onViewCreated reuses it.
            apiService.shutdown();
        }
    }

    private void loadMovies() {
        // Without a token, the loading flag is never set and the counter stays where the caller
        // left it.
        if (accessToken == null) return;
        isMovieLoading = true;
        // 21 items per page fill three rows of seven columns.
        apiService.getBookmarksMovies(moviePage, 21, accessToken, new AuthApiService.BookmarksMovieCallback() {
            @Override
            public void onSuccess(MoviePaginationResponse response) {
                // Results are applied on the UI thread, where the list and adapter are touched. A
                // reply that arrives when the fragment has no activity is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        isMovieLoading = false;
                        if (response.getMovies() != null) {
                            // Page 1 replaces the list, so a reload from a tab does not duplicate
                            // items; later pages append.
                            if (moviePage == 1) movieItems.clear();
                            movieItems.addAll(response.getMovies());
                            movieAdapter.notifyDataSetChanged();
                            movieTotalPage = response.getTotalPage();
                            // The server's page number overwrites the local counter, which was
                            // moved ahead before the request.
                            moviePage = response.getPage();
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        isMovieLoading = false;
                        // Moving back lets the next qualifying focus request the same page again.
                        moviePage--;
                    });
                }
            }
        });
    }

    private void loadCasts() {
        if (accessToken == null) return;
        isCastLoading = true;
        apiService.getBookmarksActors(castPage, 21, accessToken, new AuthApiService.BookmarksActorCallback() {
            @Override
            public void onSuccess(CastPaginationResponse response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        isCastLoading = false;
                        if (response.getCasts() != null) {
                            // Page 1 replaces the cast list; later pages append.
                            if (castPage == 1) castItems.clear();
                            castItems.addAll(response.getCasts());
                            castAdapter.notifyDataSetChanged();
                            castTotalPage = response.getTotalPage();
                            castPage = response.getPage();
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        isCastLoading = false;
                        // The cast counter moves back so the failed page is requested again on a
                        // later focus.
                        castPage--;
                    });
                }
            }
        });
    }

    private void onMovieClick(Movie movie) {
        // A null item is ignored and opens nothing.
        if (movie == null) return;

        try {
            Bundle args = new Bundle();
            // The movie detail destination receives only the slug.
            args.putString("slug", movie.getSlug());

            // NavController.navigate throws when the action is not reachable from the current
            // destination; the exception is caught and printed so a click cannot crash the screen.
            Navigation.findNavController(requireView()).navigate(
                    R.id.goToMovieDetail, args);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCastClick(Cast cast) {
        if (cast == null) return;

        try {
            Bundle args = new Bundle();
            args.putString("slug", cast.getSlug());
            // The cast destination gets the name as well as the slug.
            args.putString("name", cast.getName());

            Navigation.findNavController(requireView()).navigate(
                    R.id.goToCastDetail, args);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
