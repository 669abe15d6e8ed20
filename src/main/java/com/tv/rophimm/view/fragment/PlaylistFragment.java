/*
 * Shows the signed-in user's playlists in one D-pad list and the movies of the focused playlist in
 * a second list. onViewCreated tints the background, builds both adapters over the fields
 * playlists and currentMovies, and then loadPlaylists requests data with the token stored in the
 * "auth" preferences. The result refills playlists and shows the first playlist's movies. After
 * that, moving the selection onto a playlist row calls updateMovies for that row. Both lists are
 * changed in place and followed by notifyDataSetChanged, so the adapters are never rebuilt.
 * onDestroy shuts down the API service created in onViewCreated.
 */
package com.tv.rophimm.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.rubensousa.dpadrecyclerview.OnViewHolderSelectedListener;
import com.tv.rophimm.R;
import com.tv.rophimm.adapter.MovieItemAdapter;
import com.tv.rophimm.adapter.PlaylistAdapter;
import com.tv.rophimm.api.AuthApiService;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment {

    private DpadRecyclerView recyclerPlaylist;
    private DpadRecyclerView recyclerMovies;
    private PlaylistAdapter playlistAdapter;
    private MovieItemAdapter movieItemAdapter;
    private AuthApiService apiService;
    private static final String TAG = "PlaylistFragment";
    /**
     * Backing data for the playlist adapter; it is only cleared and refilled, never reassigned, so
     * the list passed to the adapter is the list later changed.
     */
    private List<Playlist> playlists = new ArrayList<>();
    /**
     * Backing data for the movie adapter, holding the movies of the currently selected playlist.
     */
    private List<Movie> currentMovies = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Đổi màu nền
        SharedPreferences sharedPref = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
        boolean isPremium = sharedPref.getBoolean("user_is_premium", false);

        if (isPremium) {
            view.setBackgroundResource(R.color.colorBackgroundRox);
        } else {
            view.setBackgroundResource(R.color.colorBackground);
        }

        apiService = new AuthApiService();
        recyclerPlaylist = view.findViewById(R.id.recyclerPlaylist);
        recyclerMovies = view.findViewById(R.id.recyclerMovies);
        if (recyclerPlaylist != null) {
            playlistAdapter = new PlaylistAdapter(playlists, playlist -> {
            });
            recyclerPlaylist.setAdapter(playlistAdapter);

            recyclerPlaylist.addOnViewHolderSelectedListener(new OnViewHolderSelectedListener() {
                @Override
                public void onViewHolderSelected(@NonNull DpadRecyclerView parent, @NonNull RecyclerView.ViewHolder child, int position, int subPosition) {
                    // The bound check keeps playlists.get from throwing when a reported position
                    // lies outside the loaded data, for example position 3 when only 2 playlists
                    // are loaded.
                    if (position >= 0 && position < playlists.size()) {
                        updateMovies(playlists.get(position));
                    }
                }
                @Override
                public void onViewHolderSelectedAndAligned(@NonNull DpadRecyclerView parent, @NonNull RecyclerView.ViewHolder child, int position, int subPosition) {
                    // Choose not deal with this event
                }
                @Override
                public void onViewHolderDeselected(@NonNull DpadRecyclerView parent, @NonNull RecyclerView.ViewHolder child) {
                    // Choose not deal with this event
                }
            });
        }

        if (recyclerMovies != null) {
            // A movie click opens the detail screen with the movie's slug and type as the "slug"
            // and "type" arguments; navigation failures are logged, not thrown.
            movieItemAdapter = new MovieItemAdapter(currentMovies, true, MovieItemAdapter.STYLE_FAVORITE, movie -> {
                // KHI CLICK VÀO PHIM -> MỞ CHI TIẾT
                try {
                    NavController navController = Navigation.findNavController(view);
                    Bundle args = new Bundle();
                    args.putString("slug", movie.getSlug());
                    args.putString("type", movie.getType());
                    navController.navigate(R.id.goToMovieDetail, args);
                } catch (Exception e) {
                    Log.e(TAG, "Nav error: " + e.getMessage());
                }
            });

            recyclerMovies.setAdapter(movieItemAdapter);
        }
        // A missing token yields null, which loadPlaylists treats as signed out.
        String token = sharedPref.getString("access_token", null);
        loadPlaylists(token);
    }
    /**
     * A null playlist, or one with no movie list, leaves the movie list empty instead of keeping
     * the previous playlist's movies.
     */
    private void updateMovies(Playlist playlist) {
        currentMovies.clear();
        if (playlist != null && playlist.getMovies() != null) {
            currentMovies.addAll(playlist.getMovies());
        }
        if (movieItemAdapter != null) {
            movieItemAdapter.notifyDataSetChanged();
        }
    }
    private void loadPlaylists(String token) {
        // Without a token no request is made: the user only sees a sign-in toast and both lists
        // stay empty.
        if (token == null) {
            Toast.makeText(requireContext(), "Bạn chưa đăng nhập", Toast.LENGTH_SHORT).show();
            return;
        }

        apiService.getPlaylists(token, new AuthApiService.PlaylistCallback() {
            @Override
            public void onSuccess(List<Playlist> result) {
                // If the fragment is no longer attached there is no activity to post to, so the
                // result is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    playlists.clear();
                    playlists.addAll(result);
                    if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
                    // The first playlist's movies are shown at once, so the movie list is filled
                    // before the user moves focus; with zero playlists the movie list keeps what
                    // it had.
                    if (!playlists.isEmpty()) {
                        updateMovies(playlists.get(0));
                    }
                });
            }

            @Override
            public void onError(String message) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    Log.e(TAG, "Lỗi load playlist: " + message);
                    Toast.makeText(requireContext(), "Lỗi tải playlist", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // apiService is only created in onViewCreated, hence the null check for a fragment
        // destroyed before its view was made.
        if (apiService != null) apiService.shutdown();
    }
}
