/*
 * Resolves which episode to play from the launching intent, fetches its embed data from the
 * server, and plays the returned URL in an ExoPlayer with the episode's WebVTT subtitles attached
 * as side-loaded tracks. Every load raises loadCount, and each asynchronous answer goes through
 * onUi, which runs it on the main thread only if no newer load has started and the activity is not
 * destroyed. A half-second tick, posted between onStart and onStop, moves the skip buttons in and
 * out of the episode's intro and outro windows. The playback position is reported to the server's
 * history when playback stops playing, when the activity stops, and before another episode loads.
 * The activity also answers the settings, audio-version and episode-list dialogs, turning their
 * option indexes into track-selection parameters or new loads.
 */
package com.tv.rophimm.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.tv.rophimm.R;
import com.tv.rophimm.api.AuthApiService;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.data.PlayerConfig;
import com.tv.rophimm.model.ContinueWatchingResponse;
import com.tv.rophimm.model.Episode;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.PlayerData;
import com.tv.rophimm.util.PlayerConfigHelper;
import com.tv.rophimm.util.SettingsManager;
import com.tv.rophimm.util.HttpDataSourceHelper;
import com.tv.rophimm.view.RoControlView;
import com.tv.rophimm.view.RoDualCaptionsView;
import com.tv.rophimm.view.RoIntroButton;
import com.tv.rophimm.view.RoPlayerView;
import com.tv.rophimm.view.SeekThumbnailAdapter;
import com.tv.rophimm.view.dialog.AudioTrackDialogFragment;
import com.tv.rophimm.view.dialog.EpisodeListDialogFragment;
import com.tv.rophimm.view.dialog.PlayerAllSettingsDialogFragment;
import com.tv.rophimm.view.dialog.PlayerSettingsHost;
import com.tv.rophimm.view.dialog.SubtitleTrackDialogFragment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The player. Callers open it through one of the createIntent overloads: a movie slug with an
 * episode ("latest": the embed call carries no user, so the server answers with the newest
 * episode), a whole movie, or a PlayerData. The caller may add EXTRA_FORCE_START_OVER to play from
 * the start. It loads the episode from the server, plays its decoded URL with its subtitles in
 * RoPlayerView, and hosts the player's dialogs.
 */
public class PlayerActivity extends BaseActivity implements PlayerSettingsHost,
        AudioTrackDialogFragment.AudioTrackHost, EpisodeListDialogFragment.Host {

    /**
     * Intent keys; onCreate reads EXTRA_PLAYER_DATA first, then EXTRA_MOVIE, and only then the
     * plain slug and episode strings.
     */
    public static final String EXTRA_MOVIE_SLUG = "extra_movie_slug";
    public static final String EXTRA_EPISODE = "extra_episode";
    public static final String EXTRA_MOVIE = "extra_movie";
    public static final String EXTRA_PLAYER_DATA = "extra_player_data";
    /**
     * When true, loadEpisode gets 0 instead of -1, so the continue-watching lookup on the server
     * is skipped.
     */
    public static final String EXTRA_FORCE_START_OVER = "extra_force_start_over";

    /** Same order as PlayerAllSettingsDialogFragment.SPEEDS, which highlights by index. */
    private static final float[] SPEEDS = new float[]{0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * Period of the tick runnable, so entering or leaving a skip window is noticed at most about
     * half a second late.
     */
    private static final long TICK_MS = 500;

    /**
     * Which skip window the playhead is in; NONE hides both skip buttons.
     */
    private enum Skip { NONE, INTRO, OUTRO }

    /**
     * Main-looper handler that runs the tick; onDestroy clears every callback and message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MovieApiService movieApi = new MovieApiService();
    private final AuthApiService authApi = new AuthApiService();
    /**
     * One HTTP factory serves both the media source factory and the WebVTT fetches, so both use
     * the same request settings.
     */
    private final HttpDataSource.Factory http = HttpDataSourceHelper.createHttpDataSourceFactory();

    private RoPlayerView playerView;
    private RoControlView controller;
    private ExoPlayer player;
    private PlayerConfig config;

    private String movieSlug;
    /**
     * Latest accepted embed answer; null until the first episode loads, which onEpisodeLoaded uses
     * to tell the first load from later ones.
     */
    private MovieApiService.EpisodeEmbedResponse embed;
    private Episode.EpisodeConfig episodeConfig;
    /**
     * Replaced on each load; the subtitle dialog's indexes are 1 plus positions in this list.
     */
    private List<Episode.Subtitle> subtitles = new ArrayList<>();
    /**
     * Filled once per activity by loadEpisodeList; stays empty until that answer arrives or if it
     * fails.
     */
    private final List<Episode> allEpisodes = new ArrayList<>();
    /**
     * Parallel to videoGroups: entry k of both is the group and track behind quality option k + 1,
     * since option 0 is auto.
     */
    private final List<Tracks.Group> videoGroups = new ArrayList<>();
    private final List<Integer> videoTrackIndexes = new ArrayList<>();
    /** Raised by every load, so answers for an earlier episode are dropped. */
    private int loadCount;
    /**
     * URL of the cues shown as the second line, so repeated track changes don't fetch the same
     * file again; cleared on each load.
     */
    private String secondarySubUrl;
    private Skip skip = Skip.NONE;

    /**
     * A null or empty episode becomes "latest" in onCreate.
     */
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

    @Override
    public int getLayoutResId() {
        return R.layout.activity_player;
    }

    /**
     * Re-posts itself every TICK_MS while the activity is started; onStart posts the first run and
     * onStop removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateSkip();
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView = findViewById(R.id.playerView);
        controller = playerView.getController();
        config = SettingsManager.getInstance(this).getPlayerConfig();

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .build();
        // Seeds the preferred text language from settings so the matching side-loaded subtitle is
        // chosen once the tracks appear.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredTextLanguage(config.getSubLangPrimary())
                .build());
        // A stored speed of zero or less is ignored, leaving the player's default speed.
        if (config.getPlaybackSpeed() > 0) player.setPlaybackSpeed(config.getPlaybackSpeed());
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Fires on pause, stall or end alike, so the history follows every stop during
                // playback, not only leaving the screen.
                if (!isPlaying) saveHistory();
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                // A track change can change the playing language, so the second line is chosen
                // again; loadSecondaryCues returns early when the chosen file is unchanged.
                if (config.isDualSub()) loadSecondaryCues();
            }
        });
        playerView.setPlayer(player);
        // Passes the stored premium flag from the auth preferences, false when it was never
        // stored.
        playerView.setRox(getSharedPreferences("auth", MODE_PRIVATE).getBoolean("user_is_premium", false));
        playerView.setOnBackClickListener(this::finish);
        playerView.requestFocus();

        controller.setOnSettingsClickListener(v -> PlayerAllSettingsDialogFragment.show(getSupportFragmentManager()));
        controller.setOnAudioTrackClickListener(v -> AudioTrackDialogFragment.show(getSupportFragmentManager()));
        controller.setOnSubtitleTrackClickListener(v -> SubtitleTrackDialogFragment.show(getSupportFragmentManager()));
        controller.setOnEpisodeListClickListener(v -> EpisodeListDialogFragment.show(getSupportFragmentManager()));
        controller.setOnNextEpisodeClickListener(v -> playNextEpisode());
        // Empty thumbnail adapter until loadThumbnails delivers cues for the episode.
        controller.setSeekAdapter(new SeekThumbnailAdapter(null));
        playerView.getSkipButton().setOnClickListener(v -> onSkipClick());
        controller.getButtonControlSkip().setOnClickListener(v -> onSkipClick());
        // skip is still NONE here, so both skip buttons start hidden.
        showSkip();
        applyConfigToViews();

        Intent intent = getIntent();
        PlayerData data = intent.getParcelableExtra(EXTRA_PLAYER_DATA);
        Movie movie = intent.getParcelableExtra(EXTRA_MOVIE);
        String episode;
        // PlayerData wins over a Movie, which wins over the slug and episode strings; a Movie
        // always asks for the latest episode.
        if (data != null) {
            movieSlug = data.getMovieSlug();
            episode = data.getEpisodeId();
        } else if (movie != null) {
            movieSlug = movie.getSlug();
            episode = "latest";
        } else {
            movieSlug = intent.getStringExtra(EXTRA_MOVIE_SLUG);
            episode = intent.getStringExtra(EXTRA_EPISODE);
        }
        if (episode == null || episode.isEmpty()) episode = "latest";
        // 0 forces the start; -1 lets onEpisodeLoaded ask the server for the saved position.
        loadEpisode(episode, intent.getBooleanExtra(EXTRA_FORCE_START_OVER, false) ? 0 : -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.post(tick);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(tick);
        // Pausing before saving makes the reported position the one where playback stopped.
        player.pause();
        saveHistory();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the tick before releasing the player it reads; onUi actions go through
        // runOnUiThread instead, and their isDestroyed check keeps them off the released player.
        handler.removeCallbacksAndMessages(null);
        playerView.setPlayer(null);
        player.release();
        super.onDestroy();
    }

    // ---- loading -------------------------------------------------------------------------------

    /**
     * Loads an episode of the movie and plays it from startMs; -1 continues where the logged-in
     * user stopped (from the server's history), or from the start.
     */
    private void loadEpisode(String episodeId, long startMs) {
        // Raising the counter first makes every answer still in flight for an earlier episode fail
        // onUi's check.
        final int load = ++loadCount;
        // Saves the outgoing episode's position while embed still points at it.
        saveHistory();
        movieApi.getEpisodeEmbed(movieSlug, episodeId, new MovieApiService.ApiCallback<MovieApiService.EpisodeEmbedResponse>() {
            @Override
            public void onSuccess(MovieApiService.EpisodeEmbedResponse result) {
                onUi(load, () -> onEpisodeLoaded(load, result, startMs));
            }

            @Override
            public void onError(String error) {
                onUi(load, () -> showError(error));
            }
        });
    }

    /**
     * Applies an accepted embed answer: picks the media URL, resets the per-episode state, updates
     * the controller, and then decides where playback starts.
     */
    private void onEpisodeLoaded(int load, MovieApiService.EpisodeEmbedResponse result, long startMs) {
        Episode episode = result.getEpisode();
        String url = result.getDecryptedUrl();
        // Falls back to the episode's own link when the embed answer has no usable URL.
        if ((url == null || url.isEmpty()) && episode != null) url = episode.getLink();
        // Without an episode or any URL the error view is shown and the state of the previous
        // episode is kept.
        if (episode == null || url == null || url.isEmpty()) {
            showError("Không tải được tập phim");
            return;
        }
        boolean firstLoad = embed == null;
        embed = result;
        episodeConfig = episode.getParsedConfig();
        subtitles = new ArrayList<>();
        // Subtitles listed on the episode win; the parsed config's list is used only when the
        // episode's list is null or empty.
        if (episode.getSubtitles() != null && !episode.getSubtitles().isEmpty()) {
            subtitles.addAll(episode.getSubtitles());
        } else if (episodeConfig != null && episodeConfig.getSubtitles() != null) {
            subtitles.addAll(episodeConfig.getSubtitles());
        }
        // Cleared so loadSecondaryCues fetches again for this episode instead of skipping a URL
        // equal to the previous one.
        secondarySubUrl = null;

        Movie movie = result.getMovie();
        controller.setTitle(movie != null && movie.getName() != null ? movie.getName() : episode.getName());
        controller.setSeasonAndEpisode(seasonAndEpisode(movie, episode));
        controller.getButtonNextEpisode().setVisibility(result.getNextEpisode() != null ? View.VISIBLE : View.GONE);
        // Drops the previous episode's thumbnails until the new ones arrive.
        controller.setSeekAdapter(new SeekThumbnailAdapter(null));
        loadThumbnails(load);
        // Only the first load counts a view and fetches the episode list; later episodes of the
        // same movie keep both.
        if (firstLoad && movie != null && movie.getId() != null) {
            movieApi.upviewMovie(movie.getId(), null);
            loadEpisodeList(movie.getId());
        }

        final String mediaUrl = url;
        String token = accessToken();
        // No history lookup when a start was given, no user is logged in, or the episode has no
        // id; a -1 start becomes 0 here.
        if (startMs >= 0 || token.isEmpty() || episode.getId() == null) {
            play(mediaUrl, Math.max(0, startMs));
            return;
        }
        authApi.getContinueWatching(token, episode.getId(), new MovieApiService.ApiCallback<ContinueWatchingResponse>() {
            @Override
            public void onSuccess(ContinueWatchingResponse cw) {
                // The server time is in seconds, so 83.5 becomes 83500 ms; a null answer starts at
                // 0.
                long at = cw != null ? (long) (cw.getCurrentTime() * 1000) : 0;
                onUi(load, () -> play(mediaUrl, at));
            }

            @Override
            public void onError(String error) {
                // A failed lookup still plays, from the start.
                onUi(load, () -> play(mediaUrl, 0));
            }
        });
    }

    private void play(String url, long startMs) {
        List<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
        for (int i = 0; i < subtitles.size(); i++) {
            Episode.Subtitle s = subtitles.get(i);
            // Entries without a URL are skipped, but setId keeps each subtitle's position in
            // subtitles, so ids stay distinct.
            if (s.getUrl() == null || s.getUrl().isEmpty()) continue;
            subs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(s.getUrl()))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(s.getLanguage())
                    .setLabel(subtitleLabel(s))
                    .setId("sub" + i)
                    // The first one plays when none is in the language of the settings.
                    .setSelectionFlags(subs.isEmpty() ? C.SELECTION_FLAG_DEFAULT : 0)
                    .build());
        }
        MediaItem item = new MediaItem.Builder().setUri(url).setSubtitleConfigurations(subs).build();
        // Reset before the new item so skip buttons from the previous episode vanish at once; the
        // next tick finds the new window.
        skip = Skip.NONE;
        showSkip();
        // Replaces any current item, so the previous episode stops playing.
        player.setMediaItem(item, startMs);
        player.prepare();
        player.play();
        playerView.showController(false);
    }

    private void loadEpisodeList(String movieId) {
        // On error allEpisodes stays empty, and getAllEpisodesForList then offers only the playing
        // episode.
        movieApi.getEpisodesByMovieId(movieId, new MovieApiService.ApiCallback<List<Episode>>() {
            @Override
            public void onSuccess(List<Episode> result) {
                // The list is changed only on the main thread, where the dialog reads it; this
                // answer is not tied to a load count.
                runOnUiThread(() -> {
                    allEpisodes.clear();
                    if (result != null) allEpisodes.addAll(result);
                });
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void loadThumbnails(int load) {
        String thumbs = episodeConfig != null ? episodeConfig.getThumbs() : null;
        // Episodes without a thumbnail track keep the empty adapter set in onEpisodeLoaded.
        if (thumbs == null || thumbs.isEmpty()) return;
        // Each thumbnail cue becomes an item: its start is the seek time and its trimmed text the
        // image reference.
        fetchVtt(load, thumbs, cues -> {
            List<SeekThumbnailAdapter.ThumbItem> items = new ArrayList<>();
            for (RoDualCaptionsView.SecondaryCue cue : cues) {
                items.add(new SeekThumbnailAdapter.ThumbItem(cue.startMs, cue.text.trim()));
            }
            controller.setSeekAdapter(new SeekThumbnailAdapter(items));
        });
    }

    /** The second line of dual subtitles: the settings' second language, else another track. */
    private void loadSecondaryCues() {
        // The loop doesn't stop, so the last subtitle in the settings' second language wins.
        Episode.Subtitle second = null;
        String primary = currentTextLanguage();
        for (Episode.Subtitle s : subtitles) {
            if (sameLanguage(s.getLanguage(), config.getSubLangSecondary())) second = s;
        }
        // Fallback: the first subtitle whose language differs from the playing one; with no text
        // track playing, primary is null, sameLanguage is false, and the very first subtitle is
        // taken.
        for (Episode.Subtitle s : subtitles) {
            if (second == null && !sameLanguage(s.getLanguage(), primary)) second = s;
        }
        RoDualCaptionsView dual = playerView.getDualCaptionsView();
        // Nothing to show: the second line is emptied and the remembered URL cleared so a later
        // choice fetches again.
        if (second == null || second.getUrl() == null) {
            secondarySubUrl = null;
            dual.setSecondaryCues(new ArrayList<>());
            return;
        }
        if (second.getUrl().equals(secondarySubUrl)) return;
        secondarySubUrl = second.getUrl();
        // Tagged with the current loadCount so cues for an episode that has since been replaced
        // are dropped.
        fetchVtt(loadCount, secondarySubUrl, cues -> {
            dual.setSecondaryCues(cues);
            // Aligns the second line with the playhead at once instead of waiting for the next
            // position update.
            dual.updateSecondary(player.getCurrentPosition());
        });
    }

    /** Fetches a WebVTT file and hands its cues to the main thread, unless another load came since. */
    private void fetchVtt(int load, String url, Consumer<List<RoDualCaptionsView.SecondaryCue>> done) {
        // Blocking read on a plain background thread; an open or read failure yields nothing and
        // done never runs.
        new Thread(() -> {
            DataSource source = http.createDataSource();
            try {
                source.open(new DataSpec(Uri.parse(url)));
                String body = new String(DataSourceUtil.readToEnd(source), StandardCharsets.UTF_8);
                List<RoDualCaptionsView.SecondaryCue> cues = parseVtt(body);
                onUi(load, () -> done.accept(cues));
            } catch (IOException ignored) {
            } finally {
                // Closes the source on success and failure alike.
                DataSourceUtil.closeQuietly(source);
            }
        }).start();
    }

    private void onUi(int load, Runnable action) {
        runOnUiThread(() -> {
            // Runs on the main thread, where loadCount is changed, so the comparison sees the
            // latest load.
            if (load == loadCount && !isDestroyed()) action.run();
        });
    }

    // ---- controls ------------------------------------------------------------------------------

    private void playNextEpisode() {
        // Starts at -1 so the next episode resumes from history when a user is logged in.
        Episode next = embed != null ? embed.getNextEpisode() : null;
        if (next != null && next.getId() != null) {
            loadEpisode(String.valueOf(next.getId()), -1);
        }
    }

    /** Shows the skip buttons over the episode's intro and outro (their times are in seconds). */
    private void updateSkip() {
        Skip now = Skip.NONE;
        long pos = player.getCurrentPosition();
        Episode.EpisodeConfig c = episodeConfig;
        int state = player.getPlaybackState();
        // Idle and ended states never show a skip, so an unprepared or finished player hides the
        // buttons.
        if (c != null && state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
            // Config times are seconds: with intro 30 to 90, positions 30000 through 89999 ms give
            // INTRO; the intro wins where windows overlap.
            if (c.hasIntro() && pos >= c.getIntroStart() * 1000 && pos < c.getIntroEnd() * 1000) {
                now = Skip.INTRO;
            } else if (c.hasOutro() && pos >= c.getOutroStart() * 1000
                    && (c.getOutroEnd() == 0 || pos < c.getOutroEnd() * 1000)) {
                now = Skip.OUTRO;
            }
        }
        // showSkip runs only on a change of window, or when the controller was shown or hidden,
        // which moves the button between overlay and controls.
        if (now != skip) {
            skip = now;
            showSkip();
        } else if (skip != Skip.NONE) {
            int visibility = controller.isControllerVisible() ? View.GONE : View.VISIBLE;
            if (playerView.getSkipButton().getVisibility() != visibility) showSkip();
        }
    }

    private void showSkip() {
        // noNext tells the buttons that the outro skip has no next episode to go to.
        boolean noNext = embed == null || embed.getNextEpisode() == null;
        RoIntroButton overPlayer = playerView.getSkipButton();
        RoIntroButton inControls = controller.getButtonControlSkip();
        for (RoIntroButton button : new RoIntroButton[]{overPlayer, inControls}) {
            if (skip != Skip.NONE) button.setState(skip == Skip.OUTRO, noNext);
            // The outro start is passed in milliseconds.
            if (skip == Skip.OUTRO && episodeConfig != null) button.setOutroStartMs(episodeConfig.getOutroStart() * 1000);
        }
        // The in-controls button shows whenever there is a window, whether or not the controller
        // is visible.
        inControls.setVisibility(skip != Skip.NONE ? View.VISIBLE : View.GONE);
        // Over the video (controls hidden) the skip button takes the focus, so OK presses it.
        boolean over = skip != Skip.NONE && !controller.isControllerVisible();
        // Focus goes back to the player view only if the overlay button held it, so focus
        // elsewhere is left alone.
        boolean hadFocus = overPlayer.isFocused();
        overPlayer.setVisibility(over ? View.VISIBLE : View.GONE);
        if (over) {
            overPlayer.requestFocus();
        } else if (hadFocus) {
            playerView.requestFocus();
        }
    }

    private void onSkipClick() {
        Episode.EpisodeConfig c = episodeConfig;
        if (c == null) return;
        if (skip == Skip.INTRO) {
            // Jumps to the intro end, so the next tick leaves INTRO.
            player.seekTo(c.getIntroEnd() * 1000);
        } else if (skip == Skip.OUTRO) {
            // In the outro with a next episode, the button loads that episode instead of seeking.
            if (embed != null && embed.getNextEpisode() != null) {
                playNextEpisode();
                return;
            }
            // Otherwise it seeks to the outro end, or to the duration when the outro runs to the
            // end; an unknown duration, which is negative, becomes 0.
            player.seekTo(c.getOutroEnd() > 0 ? c.getOutroEnd() * 1000 : Math.max(0, player.getDuration()));
        }
        // Re-evaluates at once so the button changes without waiting for the tick.
        updateSkip();
    }

    private void showError(String message) {
        // Does nothing if the layout has no view with that id.
        TextView error = findViewById(R.id.exo_error_message);
        if (error == null) return;
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /** Reports the position (in seconds) to the server's history, for a logged-in user. */
    private void saveHistory() {
        String token = accessToken();
        Episode episode = embed != null ? embed.getEpisode() : null;
        long duration = player.getDuration();
        // Needs a token, an episode id and a known positive duration; C.TIME_UNSET covers a player
        // with no media loaded yet.
        if (token.isEmpty() || episode == null || episode.getId() == null || duration == C.TIME_UNSET || duration <= 0) {
            return;
        }
        // Both values are sent in seconds: 125500 ms is sent as 125.5.
        authApi.saveHistory(token, episode.getId(), player.getCurrentPosition() / 1000.0, duration / 1000.0, null);
    }

    /**
     * An empty string means logged out; callers test isEmpty rather than null.
     */
    private String accessToken() {
        SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
        String token = prefs.getString("access_token", null);
        return token != null ? token : "";
    }

    /**
     * Null hides the label: films get none, and so does an episode with no season and no name;
     * with no season only the episode part is built, else the season part comes first.
     */
    private static String seasonAndEpisode(Movie movie, Episode episode) {
        if (movie != null && "movie".equals(movie.getType())) return null;
        String name = episode.getName() != null ? episode.getName() : "";
        if (episode.getSeasonNumber() == null) return name.isEmpty() ? null : "Tập " + name;
        return "Phần " + episode.getSeasonNumber() + (name.isEmpty() ? "" : " · Tập " + name);
    }

    // ---- subtitles -----------------------------------------------------------------------------

    public List<String> getSubtitleOptionsForDialog() {
        List<String> options = new ArrayList<>();
        // With no subtitles the dialog gets no options at all; otherwise option 0 turns subtitles
        // off.
        if (subtitles.isEmpty()) return options;
        options.add("Tắt phụ đề");
        for (Episode.Subtitle s : subtitles) options.add(subtitleLabel(s));
        return options;
    }

    /** The language of the dialog's option at index (1 + the subtitle's index). */
    public String getSubtitleLanguageForDialog(int index) {
        // Callers pass 1 or more; option 0, the off option, has no language.
        return subtitles.get(index - 1).getLanguage();
    }

    /** 0 when no subtitle plays, else 1 + the index of the playing one. */
    public int getCurrentSubtitleTrackIndex() {
        // With no text track playing, or one whose language isn't in subtitles, indexOfLanguage
        // gives -1 and this returns 0, the off option.
        return 1 + indexOfLanguage(currentTextLanguage());
    }

    public int getPreferredSubtitleIndexFromSettings() {
        // The same mapping for the settings' first language: 0 when no subtitle matches it.
        return 1 + indexOfLanguage(config.getSubLangPrimary());
    }

    public void setSubtitleTrackByIndex(int index) {
        // Index 0, or anything past the list, disables text tracks; otherwise text is enabled and
        // the preferred language switches to that subtitle's language.
        boolean off = index <= 0 || index > subtitles.size();
        TrackSelectionParameters.Builder params = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, off);
        if (!off) params.setPreferredTextLanguage(subtitles.get(index - 1).getLanguage());
        player.setTrackSelectionParameters(params.build());
    }

    @Override
    public PlayerConfig getPlayerConfig() {
        return config;
    }

    @Override
    public void applySubtitleConfig(@NonNull PlayerConfig config) {
        // Applied to the views before saving, so the new style shows immediately.
        this.config = config;
        applyConfigToViews();
        SettingsManager.getInstance(this).savePlayerConfig(config);
    }

    private void applyConfigToViews() {
        PlayerConfigHelper.applyToSubtitleView(playerView.getSubtitleView(), config, this);
        playerView.getDualCaptionsView().applyConfig(config, this);
        playerView.setEnableDualSub(config.isDualSub());
        // Turning dual subtitles on loads the second line right away instead of waiting for a
        // track change.
        if (config.isDualSub()) loadSecondaryCues();
    }

    private String currentTextLanguage() {
        // Returns the language of the first selected track in the first selected text group; null
        // when subtitles are off or not loaded yet.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT || !group.isSelected()) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) return group.getTrackFormat(i).language;
            }
        }
        return null;
    }

    private int indexOfLanguage(String language) {
        for (int i = 0; i < subtitles.size(); i++) {
            if (sameLanguage(subtitles.get(i).getLanguage(), language)) return i;
        }
        return -1;
    }

    /**
     * Compares normalized codes, so different spellings of one language match; a null on either
     * side never matches.
     */
    private static boolean sameLanguage(String a, String b) {
        if (a == null || b == null) return false;
        String na = Util.normalizeLanguageCode(a), nb = Util.normalizeLanguageCode(b);
        return na != null && na.equals(nb);
    }

    private static String subtitleLabel(Episode.Subtitle s) {
        // Prefers the label, then the language, then an empty string.
        if (s.getLabel() != null && !s.getLabel().isEmpty()) return s.getLabel();
        return s.getLanguage() != null ? s.getLanguage() : "";
    }

    // ---- PlayerSettingsHost --------------------------------------------------------------------

    @NonNull
    @Override
    public List<String> getQualityOptions() {
        // Rebuilt on every call so setQualityIndex uses the same order as the options just shown;
        // it must run before setQualityIndex.
        videoGroups.clear();
        videoTrackIndexes.clear();
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.label_quality_auto));
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                // Unsupported tracks are left out of both the options and the parallel lists.
                if (!group.isTrackSupported(i)) continue;
                videoGroups.add(group);
                videoTrackIndexes.add(i);
                options.add(qualityLabel(group.getTrackFormat(i)));
            }
        }
        return options;
    }

    private String qualityLabel(Format format) {
        // Height 1080 gives the full HD label followed by " (1080p)"; a height of 0 or less gets
        // the SD label and no suffix.
        int h = format.height;
        int res;
        if (h >= 4320) res = R.string.label_quality_8k;
        else if (h >= 2160) res = R.string.label_quality_4k;
        else if (h >= 1440) res = R.string.label_quality_2k;
        else if (h >= 1080) res = R.string.label_quality_fhd;
        else if (h >= 720) res = R.string.label_quality_hd;
        else res = R.string.label_quality_sd;
        return getString(res) + (h > 0 ? " (" + h + "p)" : "");
    }

    @Override
    public void setQualityIndex(int index) {
        TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon();
        // Option 0, or an index past the lists, clears the video override and returns to adaptive
        // selection.
        if (index > 0 && index <= videoGroups.size()) {
            params.setOverrideForType(new TrackSelectionOverride(
                    videoGroups.get(index - 1).getMediaTrackGroup(), videoTrackIndexes.get(index - 1)));
        } else {
            params.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
        }
        player.setTrackSelectionParameters(params.build());
    }

    @NonNull
    @Override
    public List<String> getSpeedOptions() {
        List<String> options = new ArrayList<>();
        for (float speed : SPEEDS) {
            // Gives 0.5x, 0.75x, 1.25x, 1.5x and 2x: 2.0 prints as "2.0x", and the replace makes
            // it "2x".
            options.add(speed == 1.0f ? getString(R.string.label_normal) : (speed + "x").replace(".0x", "x"));
        }
        return options;
    }

    @Override
    public void setSpeedIndex(int index) {
        // Out-of-range indexes are ignored; the chosen speed is stored so onCreate applies it next
        // time.
        if (index < 0 || index >= SPEEDS.length) return;
        player.setPlaybackSpeed(SPEEDS[index]);
        config.setPlaybackSpeed(SPEEDS[index]);
        SettingsManager.getInstance(this).savePlayerConfig(config);
    }

    @NonNull
    @Override
    public List<String> getSubtitleSizeOptions() {
        return strings(R.string.label_very_small, R.string.label_small, R.string.label_normal,
                R.string.label_large, R.string.label_very_large, R.string.label_super_large);
    }

    @NonNull
    @Override
    public List<String> getSubtitlePositionOptions() {
        return strings(R.string.label_very_low, R.string.label_low, R.string.label_normal,
                R.string.label_high, R.string.label_very_high);
    }

    private List<String> strings(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(getString(id));
        return out;
    }

    // ---- AudioTrackHost: the episode's versions (servers: subtitled, voice-over, dubbed) --------

    @Override
    public List<String> getAudioTrackOptions() {
        // Option 0 is the playing episode's server, followed by each other server in the embed
        // answer.
        List<String> options = new ArrayList<>();
        if (embed == null || embed.getEpisode() == null) return options;
        options.add(serverName(embed.getEpisode().getServer()));
        for (MovieApiService.OtherServer other : embed.getOtherServers()) options.add(serverName(other.getServer()));
        return options;
    }

    @Override
    public int getCurrentAudioTrackIndex() {
        // The playing version is always option 0, since getAudioTrackOptions puts it first.
        return 0;
    }

    @Override
    public void onAudioTrackSelected(int index) {
        // Option 0 is the playing version, so nothing reloads; other indexes map to
        // getOtherServers at index - 1.
        if (embed == null || index <= 0 || index > embed.getOtherServers().size()) return;
        MovieApiService.OtherServer other = embed.getOtherServers().get(index - 1);
        // Passing the current position skips the history lookup and keeps the viewer's place in
        // the other version.
        loadEpisode(String.valueOf(other.getId()), player.getCurrentPosition());
    }

    private String serverName(String server) {
        return server != null && !server.isEmpty() ? server : "Mặc định";
    }

    // ---- EpisodeListDialogFragment.Host --------------------------------------------------------

    @Override
    public List<Episode> getAllEpisodesForList() {
        // Until the full list arrives the dialog gets only the playing episode.
        if (allEpisodes.isEmpty() && embed != null && embed.getEpisode() != null) {
            List<Episode> current = new ArrayList<>();
            current.add(embed.getEpisode());
            return current;
        }
        return allEpisodes;
    }

    @Override
    public int getCurrentSeasonNumberForList() {
        Episode episode = embed != null ? embed.getEpisode() : null;
        // 0 when there is no episode or it has no season number.
        return episode != null && episode.getSeasonNumber() != null ? episode.getSeasonNumber() : 0;
    }

    @Override
    public String getCurrentServerForList() {
        return embed != null && embed.getEpisode() != null ? embed.getEpisode().getServer() : null;
    }

    @Override
    public String getMoviePosterForList() {
        Movie movie = embed != null ? embed.getMovie() : null;
        if (movie == null) return null;
        // Prefers the thumbnail image and falls back to the poster when the thumbnail is null or
        // empty.
        return movie.getThumbnail() != null && !movie.getThumbnail().isEmpty() ? movie.getThumbnail() : movie.getPoster();
    }

    @Override
    public Integer getCurrentEpisodeIdForList() {
        return embed != null && embed.getEpisode() != null ? embed.getEpisode().getId() : null;
    }

    @Override
    public void onEpisodeChosen(Episode episode) {
        if (episode != null && episode.getId() != null) {
            // -1 lets a chosen episode resume from history.
            loadEpisode(String.valueOf(episode.getId()), -1);
        }
    }

    // ---- WebVTT --------------------------------------------------------------------------------

    /** The cues of a WebVTT file: start, end and text (tags dropped); thumbnails carry a URL. */
    static List<RoDualCaptionsView.SecondaryCue> parseVtt(String body) {
        List<RoDualCaptionsView.SecondaryCue> cues = new ArrayList<>();
        // Carriage returns are removed and the body split on blank lines; a block without an arrow
        // line, such as the header, adds no cue.
        for (String block : body.replace("\r", "").split("\n\\s*\n")) {
            String[] lines = block.split("\n");
            for (int i = 0; i < lines.length; i++) {
                int arrow = lines[i].indexOf("-->");
                if (arrow < 0) continue;
                // Only the text before the arrow is the start; vttTime reads just the first word
                // after it, so cue settings are ignored.
                long start = vttTime(lines[i].substring(0, arrow));
                long end = vttTime(lines[i].substring(arrow + 3));
                StringBuilder text = new StringBuilder();
                // Every line after the timing line becomes text, joined with newlines and with
                // tags removed.
                for (int j = i + 1; j < lines.length; j++) {
                    if (text.length() > 0) text.append('\n');
                    text.append(lines[j].replaceAll("<[^>]*>", ""));
                }
                // A cue whose start or end can't be read is dropped.
                if (start >= 0 && end >= 0) cues.add(new RoDualCaptionsView.SecondaryCue(start, end, text.toString()));
                // Only the first arrow line of a block counts, so a block yields one cue at most.
                break;
            }
        }
        return cues;
    }

    /** "01:02:03.450" or "02:03.450" in milliseconds; -1 if it can't be read. */
    private static long vttTime(String text) {
        // 01:02:03.450 gives 3450 + 2 × 60000 + 1 × 3600000 = 3723450 ms; without hours only the
        // last two parts are read.
        String[] words = text.trim().split("\\s+");
        String[] parts = words[0].split(":");
        try {
            long ms = Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
            if (parts.length > 1) ms += Long.parseLong(parts[parts.length - 2]) * 60_000;
            if (parts.length > 2) ms += Long.parseLong(parts[parts.length - 3]) * 3_600_000;
            return ms;
        } catch (NumberFormatException e) {
            // Unreadable text, including an empty string, gives -1, which parseVtt uses to drop
            // the cue.
            return -1;
        }
    }
}
