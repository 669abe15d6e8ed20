package com.tv.rophimm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tv.rophimm.common.MovieType;
import com.tv.rophimm.common.OrderType;
import com.tv.rophimm.common.SubtitleType;
import com.tv.rophimm.model.AppHomeResponse;
import com.tv.rophimm.model.Cast;
import com.tv.rophimm.model.CheckVersionResponse;
import com.tv.rophimm.model.Episode;
import com.tv.rophimm.model.Genre;
import com.tv.rophimm.model.HomepageListsResponse;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.model.MoviePaginationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import standin.StandInServer;

/** MovieApiService against the stand-in server: each endpoint family, then the error paths. */
@RunWith(RobolectricTestRunner.class)
public class MovieApiServiceTest {
    private static final String TOKEN = "token-quoc-bao";
    private MovieApiService api;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        api = new MovieApiService();
    }

    @After
    public void tearDown() {
        api.shutdown();
    }

    static <T> T get(Consumer<Got<T>> call) throws Exception {
        Got<T> got = new Got<>();
        call.accept(got);
        return got.value();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static String error(Consumer<Got> call) throws Exception {
        Got got = new Got();
        call.accept(got);
        return got.error();
    }

    static List<String> names(List<Movie> movies) {
        return movies.stream().map(Movie::getName).collect(Collectors.toList());
    }

    @Test
    public void homeRowsCollectionPagesAndGenres() throws Exception {
        AppHomeResponse home = get(api::getAppHome);
        assertTrue(home.getMovies().isStatus());
        assertEquals("Mùa Hè Xanh", home.getMovies().getResult().get(0).getName()); // the hottest first
        assertEquals(4, home.getTopics().getResult().getItems().size());

        HomepageListsResponse lists = get(g -> api.getHomepageLists(20, 2, g));
        assertEquals(Integer.valueOf(2), lists.getResult().getTotalPages());
        assertEquals("Phim Hàn Quốc", lists.getResult().getCollections().get(0).getName());
        assertEquals(List.of("Thành Phố Mưa", "Học Viện Sao"), names(lists.getResult().getCollections().get(0).getMovies()));

        List<Genre> genres = get(api::getGenres);
        assertEquals("Hành động", genres.get(0).getName());
    }

    @Test
    public void listingsApplyFiltersOrderAndPages() throws Exception {
        MoviePaginationResponse category = get(g -> api.getMoviesByCategory("hanh-dong", 1, OrderType.HOT,
                SubtitleType.NONE, MovieType.MOVIE, g));
        assertEquals(List.of("Thành Phố Mưa", "Bão Cát"), names(category.getMovies()));

        MoviePaginationResponse topic = get(g -> api.getMoviesByTopic("gia-dinh", 1, OrderType.LATEST,
                SubtitleType.LT, MovieType.NONE, g));
        assertEquals(List.of("Chú Mèo Phiêu Lưu"), names(topic.getMovies()));

        MoviePaginationResponse type = get(g -> api.getMoviesByType("movie", 2, OrderType.TOP_VIEW, SubtitleType.NONE, g));
        assertEquals(List.of("Bão Cát"), names(type.getMovies())); // five films, four a page, fewest views last
        assertEquals(2, type.getPage());
        assertEquals(2, type.getTotalPage());

        MoviePaginationResponse language = get(g -> api.getMoviesByLanguage("tmn", 1, OrderType.NONE, MovieType.NONE, g));
        assertEquals(List.of("Người Gác Đèn"), names(language.getMovies()));
    }

    @Test
    public void searchMoviesActorsAndActorDetail() throws Exception {
        MoviePaginationResponse movies = get(g -> api.searchMovies("ngo nho", 1, g));
        assertEquals(List.of("Ngõ Nhỏ"), names(movies.getMovies()));

        List<Cast> casts = get(g -> api.searchCasts("park", 1, g));
        assertEquals("Park Ji-won", casts.get(0).getName());

        MovieApiService.CastDetailResponse actor = get(g -> api.getCastBySlug("lan-chi", g));
        assertEquals("Nữ", actor.getActor().getGenderText());
        assertEquals(List.of("Mùa Hè Xanh", "Thành Phố Mưa", "Ngõ Nhỏ"), names(actor.getMovies()));
        assertTrue(actor.getRelatedActors().stream().anyMatch(c -> c.getName().equals("Park Ji-won")));
    }

    @Test
    public void movieDetailEpisodesAndEncodedEpisodeUrl() throws Exception {
        MovieApiService.MovieDetailResponse detail = get(g -> api.getMovieBySlug("ngo-nho", g));
        Movie movie = detail.getMovie();
        assertEquals("4", movie.getId());
        assertEquals(MovieType.SERIES, movie.getTypeEnum());
        assertEquals(List.of("Hài hước", "Tình cảm"), movie.getCategories().stream().map(Genre::getName).collect(Collectors.toList()));
        assertEquals(List.of("Mùa Hè Xanh", "Bếp Nhà Mình", "Chú Mèo Phiêu Lưu"), names(detail.getRelatedMovies()));
        assertEquals(names(detail.getRelatedMovies()), names(get(g -> api.getRelatedMovies("4", g))));

        MovieApiService.MovieRelationsResponse relations = get(g -> api.getMovieRelations("ngo-nho", g));
        assertEquals("Nguyễn Hà My", relations.getDirectors().get(0).getName());
        assertEquals("Kênh Số 1", relations.getNetworks().get(0).getName());
        relations = get(g -> api.getMovieRelations("chu-meo-phieu-luu", g));
        assertTrue(relations.getDirectors().isEmpty()); // "directors": [] names nobody

        List<Episode> episodes = get(g -> api.getEpisodesByMovieId("4", g));
        assertEquals(10, episodes.size()); // seasons of 3 and 2 episodes on two servers
        assertEquals(20, episodes.get(0).getParsedConfig().getOutroEnd());

        MovieApiService.EpisodeEmbedResponse embed = get(g -> api.getEpisodeEmbed("ngo-nho", "4011", g));
        assertTrue(embed.getDecryptedUrl().endsWith("/media/video/ep-4011.mp4"));
        assertEquals(Integer.valueOf(4012), embed.getNextEpisode().getId());
        assertEquals("Thuyết minh Bắc", embed.getOtherServers().get(0).getServer());

        Void viewed = get(g -> api.upviewMovie("4", g));
        assertEquals(null, viewed);
    }

    @Test
    public void bookmarksAndWatchlistsPerUser() throws Exception {
        assertTrue(get(g -> api.toggleBookmark("3", "movie", TOKEN, g)));
        MovieApiService.BookmarkResponse marks = get(g -> api.getBookmarks(TOKEN, g));
        assertEquals(List.of(3), marks.getMovieIds());
        assertFalse(get(g -> api.toggleBookmark("3", "movie", TOKEN, g)));

        assertTrue(get(g -> api.createWatchlist("Phim hay", TOKEN, g)));
        MovieApiService.CheckWatchlistResponse check = get(g -> api.checkWatchlist("3", TOKEN, g));
        MovieApiService.WatchlistItem list = check.getData().get(0);
        assertEquals("Phim hay", list.getName());
        assertFalse(list.isCheck());
        assertTrue(get(g -> api.toggleWatchlist(list.getId(), "3", TOKEN, g)));
        check = get(g -> api.checkWatchlist("3", TOKEN, g));
        assertTrue(check.getData().get(0).isCheck());
    }

    @Test
    public void versionCheckAgainstLatestVersion() throws Exception {
        CheckVersionResponse old = get(g -> api.checkVersion(1, g));
        assertEquals(Integer.valueOf(0), old.getIsUsingLatest());
        assertTrue(old.getLatestVersion().getLinkDownload().endsWith(".apk"));
        CheckVersionResponse current = get(g -> api.checkVersion(2, g));
        assertEquals(Integer.valueOf(1), current.getIsUsingLatest());
    }

    @Test
    public void errorsReachOnError() throws Exception {
        assertEquals("Không tìm thấy tập phim", error(g -> api.getEpisodeEmbed("ngo-nho", "9999", g)));
        assertEquals("Status 401", error(g -> api.getBookmarks("unknown-token", g)));
        StandInServer.answer("/api/v1/apps/home", 500, "{}");
        assertEquals("API call failed with code: 500", error(g -> api.getAppHome(g)));
        StandInServer.answer("/api/v1/categories", 200, "");
        assertEquals("Empty response", error(g -> api.getGenres(g)));
        StandInServer.answer("/api/v1/movies/by-category/", 200, "{broken");
        assertTrue(error(g -> api.getMoviesByCategory("hanh-dong", 1, OrderType.NONE, SubtitleType.NONE,
                MovieType.NONE, g)).startsWith("Failed to parse movies"));
    }
}
