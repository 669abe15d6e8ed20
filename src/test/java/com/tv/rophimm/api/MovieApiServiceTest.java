package com.tv.rophimm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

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
        StandInServer.stop();                                                     // nothing listens there now
        assertTrue(error(g -> api.getAppHome(g)).startsWith("API call failed: "));
    }
}
