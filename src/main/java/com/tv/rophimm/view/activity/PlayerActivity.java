package com.tv.rophimm.view.activity;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.PlayerData;

/**
 * The player. Callers open it through one of the createIntent overloads: a movie slug with an
 * episode ("latest" for the one to continue), a whole movie, or a PlayerData. The caller may add
 * EXTRA_FORCE_START_OVER to play from the start.
 */
public class PlayerActivity extends AppCompatActivity {

    public static final String EXTRA_MOVIE_SLUG = "extra_movie_slug";
    public static final String EXTRA_EPISODE = "extra_episode";
    public static final String EXTRA_MOVIE = "extra_movie";
    public static final String EXTRA_PLAYER_DATA = "extra_player_data";
    public static final String EXTRA_FORCE_START_OVER = "extra_force_start_over";

    public static Intent createIntent(Context context, String movieSlug, String episode) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(EXTRA_MOVIE_SLUG, movieSlug);
        intent.putExtra(EXTRA_EPISODE, episode);
        return intent;
    }

    public static Intent createIntent(Context context, Movie movie) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(EXTRA_MOVIE, movie);
        return intent;
    }

    public static Intent createIntent(Context context, PlayerData playerData) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(EXTRA_PLAYER_DATA, playerData);
        return intent;
    }
}
