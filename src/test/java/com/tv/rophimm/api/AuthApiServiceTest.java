package com.tv.rophimm.api;

import static com.tv.rophimm.api.MovieApiServiceTest.error;
import static com.tv.rophimm.api.MovieApiServiceTest.get;
import static com.tv.rophimm.api.MovieApiServiceTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tv.rophimm.model.AuthTvInfoResponse;
import com.tv.rophimm.model.AuthTvRequestResponse;
import com.tv.rophimm.model.AuthTvStatusResponse;
import com.tv.rophimm.model.CastPaginationResponse;
import com.tv.rophimm.model.ContinueWatchingResponse;
import com.tv.rophimm.model.History;
import com.tv.rophimm.model.MoviePaginationResponse;
import com.tv.rophimm.model.Playlist;
import com.tv.rophimm.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

/** AuthApiService against the stand-in server: each endpoint family, then the error paths. */
@RunWith(RobolectricTestRunner.class)
public class AuthApiServiceTest {
    private static final String PREMIUM = "token-minh-anh", PLAIN = "token-quoc-bao";
    private AuthApiService auth;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        auth = new AuthApiService();
    }

    @After
    public void tearDown() {
        auth.shutdown();
    }

    @Test
    public void tvCodeStaysPendingUntilConfirmedThenGivesTokenAndUser() throws Exception {
        AuthTvRequestResponse request = get(g -> auth.requestTvAuth("Test TV", g));
        String code = request.getCode();
        assertEquals(6, code.length());
        assertTrue(request.getQrPayload().contains(code));
        assertTrue(((AuthTvStatusResponse) get(g -> auth.checkTvAuthStatus(code, g))).isPending());
        AuthTvInfoResponse info = get(g -> auth.checkTvAuthInfo(code, g));
        assertEquals("Test TV", info.getDeviceName());

        StandInServer.confirmTvCode(code, "1");
        AuthTvStatusResponse status = get(g -> auth.checkTvAuthStatus(code, g));
        assertTrue(status.isConfirmed());
        assertEquals("1", status.getUser().getId());

        User user = get(g -> auth.getUserProfile(status.getAccessToken(), g));
        assertEquals("Minh Anh", user.getName());
        assertTrue(user.isPremium());
        assertEquals(1500, user.getBalanceCoin());
        assertEquals("/media/img/avatar-1.png", user.getAvatar());
    }

    @Test
    public void bookmarkedMoviesActorsAndPlaylists() throws Exception {
        MoviePaginationResponse movies = get(g -> auth.getBookmarksMovies(1, 21, PREMIUM, g));
        assertEquals(List.of("Mùa Hè Xanh", "Ngõ Nhỏ"), names(movies.getMovies())); // the last bookmarked first
        assertEquals(1, movies.getTotalPage());
        CastPaginationResponse actors = get(g -> auth.getBookmarksActors(1, 21, PREMIUM, g));
        assertEquals("Lan Chi", actors.getCasts().get(0).getName());

        List<Playlist> playlists = get(g -> auth.getPlaylists(PREMIUM, g));
        assertEquals("Xem cuối tuần", playlists.get(0).getName());
        assertEquals(List.of("Mùa Hè Xanh", "Học Viện Sao"), names(playlists.get(0).getMovies()));
    }

    @Test
    public void historySavedThenListedAndContinued() throws Exception {
        Void saved = get(g -> auth.saveHistory(PLAIN, 5011, 7.5, 20, g));
        assertEquals(null, saved);

        List<History> histories = get(g -> auth.getHistoriesData(PLAIN, g));
        assertEquals("Học Viện Sao", histories.get(0).getMovie().getName());
        assertEquals("1", histories.get(0).getEpisodes().get(0).getName());
        assertEquals(7.5f, Float.parseFloat(histories.get(0).getEpisodes().get(0).getCurrentTime()), 0f);

        ContinueWatchingResponse position = get(g -> auth.getContinueWatching(PLAIN, 5011, g));
        assertEquals(7.5, position.getCurrentTime(), 0);

        MovieApiService movies = new MovieApiService();
        List<MovieApiService.MovieHistory> movieHistory = get(g -> movies.getMovieHistory("5", PLAIN, g));
        assertTrue(movieHistory.get(0).getEpisodesData().contains("\"episodeId\":5011"));
        movies.shutdown();
    }

    @Test
    public void errorsReachOnError() throws Exception {
        assertEquals("Profile API failed with code: 401", error(g -> auth.getUserProfile("unknown-token", g)));
        assertTrue(error(g -> auth.checkTvAuthStatus("ZZZZZZ", g)).startsWith("Status API error: 404"));
        StandInServer.answer("/api/v1/watchlist/with-movie", 500, "{}");
        assertEquals("API call failed with code: 500", error(g -> auth.getPlaylists(PREMIUM, g)));
        StandInServer.answer("/api/v1/users/bookmarks/movie", 200, "");
        assertEquals("Empty response", error(g -> auth.getBookmarksMovies(1, 21, PREMIUM, g)));
        StandInServer.answer("/api/v1/histories", 200, "{\"data\": 5}");
        assertTrue(error(g -> auth.getHistoriesData(PREMIUM, g)).startsWith("Failed to parse history response"));
    }
}
