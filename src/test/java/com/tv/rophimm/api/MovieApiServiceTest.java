/*
 * Tests MovieApiService against a freshly reset StandInServer and holds the helpers that
 * AuthApiServiceTest shares. get and error pass a new Got to the service call and block on its
 * outcome, and connectionsHeld reads the service's private httpClient field and counts the pool's
 * busy connections.
 */
package com.tv.rophimm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import standin.StandInServer;

/** MovieApiService against the stand-in server: the error paths, and a movie's relations. */
@RunWith(RobolectricTestRunner.class)
public class MovieApiServiceTest {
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

    /**
     * The type argument names the expected result, as in MovieApiServiceTest.<Boolean>get(...),
     * where the lambda alone does not fix it.
     */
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

    /** Connections that the service's answers still hold (a response left open holds one). */
    static int connectionsHeld(Object service) throws Exception {
        // Works for any service with an httpClient field holding an OkHttpClient; without that
        // field, NoSuchFieldException is thrown.
        Field client = service.getClass().getDeclaredField("httpClient");
        client.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) client.get(service)).connectionPool();
        // All connections minus the idle ones gives those in use: three pooled with two idle gives
        // 1.
        return pool.connectionCount() - pool.idleConnectionCount();
    }

    @Test
    public void answersWhoseBodyIsNotReadGiveTheirConnectionBack() throws Exception {
        MovieApiServiceTest.<Void>get(g -> api.upviewMovie("1", g));
        MovieApiServiceTest.<Boolean>get(g -> api.toggleWatchlist(1, "2", "token-minh-anh", g));
        MovieApiServiceTest.<Boolean>get(g -> api.createWatchlist("Xem sau", "token-minh-anh", g));
        // Checked after all three calls, so an open response from any of them shows.
        assertEquals(0, connectionsHeld(api));
    }

    @Test
    public void relationsNameTheDirectorsAndAnEmptyArrayNobody() throws Exception {
        MovieApiService.MovieRelationsResponse relations = get(g -> api.getMovieRelations("ngo-nho", g));
        assertEquals("Nguyễn Hà My", relations.getDirectors().get(0).getName());
        relations = get(g -> api.getMovieRelations("chu-meo-phieu-luu", g));
        assertTrue(relations.getDirectors().isEmpty()); // "directors": [] names nobody
    }

    @Test
    public void errorsReachOnError() throws Exception {
        assertEquals("Không tìm thấy tập phim", error(g -> api.getEpisodeEmbed("ngo-nho", "9999", g)));
        assertEquals("Status 401", error(g -> api.getBookmarks("unknown-token", g)));
        // Stopped last; setUp starts it again for the next test.
        StandInServer.stop();                                                     // nothing listens there now
        assertTrue(error(g -> api.getAppHome(g)).startsWith("API call failed: "));
    }
}
