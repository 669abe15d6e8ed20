/*
 * Runs AuthApiService against StandInServer, which is reset before each test so that its data
 * starts out the same. The tests use MovieApiServiceTest's get, error and connectionsHeld helpers,
 * which wait on a Got callback and inspect the service's OkHttp pool, and the service is shut down
 * after each test.
 */
package com.tv.rophimm.api;

import static com.tv.rophimm.api.MovieApiServiceTest.connectionsHeld;
import static com.tv.rophimm.api.MovieApiServiceTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** AuthApiService against the stand-in server: the error paths. */
@RunWith(RobolectricTestRunner.class)
public class AuthApiServiceTest {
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
    public void savingHistoryGivesItsConnectionBack() throws Exception {
        MovieApiServiceTest.<Void>get(g -> auth.saveHistory("token-minh-anh", 1011, 60, 98 * 60, g));
        // Zero held connections means that saveHistory closed its response.
        assertEquals(0, connectionsHeld(auth));
    }

    @Test
    public void errorsReachOnError() throws Exception {
        assertEquals("Profile API failed with code: 401", error(g -> auth.getUserProfile("unknown-token", g)));
        assertTrue(error(g -> auth.checkTvAuthStatus("ZZZZZZ", g)).startsWith("Status API error: 404"));
        // Stopped after the answered calls, so that only the last one fails to connect; setUp
        // starts the server again for the next test.
        StandInServer.stop();                                                     // nothing listens there now
        assertTrue(error(g -> auth.getPlaylists("token-minh-anh", g)).startsWith("Failed to connect"));
    }
}
