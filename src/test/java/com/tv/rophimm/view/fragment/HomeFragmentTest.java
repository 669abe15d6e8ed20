/*
 * Launches MainActivity to the home screen against StandInServer, either logged in with a stored
 * token or as a guest who presses Skip on the splash. It checks the section rows, the hero filled
 * from the focused movie, the focus frame, paging of collections, the lost-connection state with
 * retry, and where the menu buttons lead. home() stores any token before launching, and tearDown
 * closes the app controller when one was set. The menu test installs a NavController whose
 * Recording navigators only create destinations, so each click is checked by destination id
 * without building the target fragments.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.ui.PlayerView;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.Navigator;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.model.HomeSection;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.view.activity.MainActivity;
import com.tv.rophimm.view.activity.PlayerActivity;
import com.tv.rophimm.viewmodel.HomeViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The home screen against the stand-in server: rows, hero, paging, lost connection, menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Set by home() or directly by a test; tearDown closes it only when non-null.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    @After
    public void tearDown() {
        if (app != null) app.pause().stop().destroy();
    }

    /** Starts the app as a user: logged in with that token (splash goes home), or Skip on the splash. */
    private MainActivity home(String token) {
        if (token != null) {
            // commit() writes synchronously, so the token is stored before the splash starts and
            // reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE)
                    .edit().putString("access_token", token).commit();
        }
        app = Screens.launch();
        // the splash offers Skip on the process's first run only
        if (token == null && Screens.shows("Bỏ qua")) Screens.click("Bỏ qua");
        return app.get();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int rows(MainActivity a) {
        return ((RecyclerView) a.findViewById(R.id.dpadRecyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void rowsComeFromTheStandIn() {
        MainActivity a = home("token-minh-anh");

        // Waits both for the continue-watching row and for the loading overlay to leave the
        // hierarchy, so the section list below is read after loading ends.
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Tiếp tục xem")
                && a.findViewById(R.id.layoutOverlayLoading) == null));
        // hot row, topics, continue watching, then the first page of collections (4 a page)
        List<String> titles = new ArrayList<>();
        for (HomeSection section : new ViewModelProvider(a).get(HomeViewModel.class).getHomeSections().getValue()) {
            titles.add(section.getTitle());
        }
        assertEquals(Arrays.asList("Phim Hot", "Bạn đang quan tâm gì?", "Tiếp tục xem", "Phim mới cập nhật",
                "Top phim bộ", "Phim lẻ đáng xem", "Cả nhà cùng xem"), titles);
        // 7 rows: three fixed rows plus four collections from the first page, one per title above.
        assertEquals(7, rows(a));
        assertTrue(Screens.shows("Mùa hè rực rỡ"));
    }

    @Test
    public void focusedMovieFillsTheHero() {
        MainActivity a = home("token-minh-anh");
        assertTrue(Screens.waitFor(() -> Screens.shows("Tiếp tục xem")));

        // the first hot movie has the focus: the most-watched one, with its trailer
        assertTrue(Screens.waitFor(() -> "Green Summer".equals(text(a, R.id.textTitleEnglish))));
        assertEquals("IMDb 7.4", text(a, R.id.textImdbRating));
        assertEquals("4K", text(a, R.id.textQuality));
        assertEquals("Hai người bạn cũ gặp lại nhau trong một mùa hè ở làng biển.", text(a, R.id.textSummary));
        PlayerView trailer = a.findViewById(R.id.playerViewTrailer).findViewById(R.id.playerView);
        assertTrue(Screens.waitFor(() -> trailer.getPlayer().getCurrentMediaItem() != null));
        assertTrue(trailer.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString()
                .endsWith("/media/video/trailer-mua-he-xanh.mp4"));
        // The continue info stays GONE while a hot-row movie has focus; it is expected VISIBLE
        // once focus reaches the continue-watching row below.
        assertEquals(View.GONE, a.findViewById(R.id.flowContinueInfo).getVisibility());
        app.pause().resume();                                                     // away and back: trailers still play
        Screens.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Screens.waitFor(() -> trailer.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString()
                .endsWith("/media/video/trailer-ngo-nho.mp4")));
        Screens.press(KeyEvent.KEYCODE_DPAD_LEFT);

        // down past the topics to the continue-watching row: its first movie and where it stopped
        Screens.press(KeyEvent.KEYCODE_DPAD_DOWN);
        Screens.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Screens.waitFor(() -> "Ngõ Nhỏ".equals(text(a, R.id.textTitle))));
        assertEquals(View.VISIBLE, a.findViewById(R.id.flowContinueInfo).getVisibility());
        // Position and duration are shown in mm:ss across two views, the position with a trailing
        // " / ".
        assertEquals("00:08 / ", text(a, R.id.textContinuePosition));
        assertEquals("00:20", text(a, R.id.textContinueDuration));
        assertEquals(42, ((ProgressBar) a.findViewById(R.id.progressContinue)).getProgress());
    }

    @Test
    public void theFocusedCardSitsUnderItsRowsFrameToTheRowsEnd() {
        MainActivity a = home(null);
        assertTrue(Screens.waitFor(() -> "Green Summer".equals(text(a, R.id.textTitleEnglish))));

        for (int i = 0; i < 5; i++) Screens.press(KeyEvent.KEYCODE_DPAD_RIGHT);     // the hot row's last movie
        assertTrue(Screens.waitFor(() -> "Sandstorm".equals(text(a, R.id.textTitleEnglish))));
        View frame = a.findViewById(R.id.selectionOverlayView);
        // The frame must share the focused card's left screen x and be shown, so it has followed
        // the focus all the way to the row's last card.
        assertTrue(Screens.waitFor(() -> x(a.getWindow().getDecorView().findFocus()) == x(frame) && frame.isShown()));
    }

    /**
     * Left edge of the view in screen coordinates, from getLocationOnScreen.
     */
    private static int x(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0];
    }

    @Test
    public void nearingTheEndLoadsTheNextPage() {
        MainActivity a = home(null);
        assertTrue(Screens.waitFor(() -> Screens.shows("Phim mới cập nhật")));
        // A guest sees 6 rows, one fewer than the logged-in user's 7 above.
        assertEquals(6, rows(a));

        // Five DPAD_DOWN presses move focus toward the last row; the next collections page must
        // then add a seventh row.
        for (int i = 0; i < 5; i++) Screens.press(KeyEvent.KEYCODE_DPAD_DOWN);

        assertTrue(Screens.waitFor(() -> rows(a) == 7));
        assertTrue(Screens.waitFor(() -> Screens.shows("Phim Hàn Quốc")));
    }

    @Test
    public void serverDownShowsLostConnectionAndRetryRestoresTheRows() {
        app = Screens.launch();
        // The server stops after launch but before Skip, so home's first load is made with no
        // server.
        StandInServer.stop();                                                     // the server goes down
        Screens.click("Bỏ qua");
        MainActivity a = app.get();

        assertTrue(Screens.waitFor(() -> Screens.shows("Mất kết nối")));
        assertEquals(View.GONE, a.findViewById(R.id.dpadRecyclerView).getVisibility());

        StandInServer.start();                                                    // and comes back
        Screens.click("Thử lại");

        assertTrue(Screens.waitFor(() -> !Screens.shows("Mất kết nối") && Screens.shows("Phim mới cập nhật")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.dpadRecyclerView).getVisibility());
        // Retry must restore the same 6 guest rows.
        assertTrue(Screens.waitFor(() -> rows(a) == 6));
    }

    /** Records navigation without creating the destinations' fragments. */
    private static final class Recording extends Navigator<NavDestination> {
        /**
         * The navigator type this instance is registered under; every destination it creates
         * carries that name.
         */
        private final String name;

        Recording(String name) {
            this.name = name;
        }

        @NonNull
        @Override
        public NavDestination createDestination() {
            return new NavDestination(name);
        }
    }

    @Test
    public void menuButtonsWatchAndInfoLeadToTheirDestinations() {
        MainActivity a = home(null);
        assertTrue(Screens.waitFor(() -> "Green Summer".equals(text(a, R.id.textTitleEnglish))));
        // A fresh controller using Recording for both "fragment" and "dialog" and set on the home
        // layout, so clicks move through nav_main without creating any fragment.
        NavController nav = new NavController(a);
        nav.getNavigatorProvider().addNavigator("fragment", new Recording("fragment"));
        nav.getNavigatorProvider().addNavigator("dialog", new Recording("dialog"));
        nav.setGraph(R.navigation.nav_main);
        Navigation.setViewNavController(a.findViewById(R.id.layoutHome), nav);

        int[][] buttons = {
                {R.id.buttonRecommended, R.id.home}, {R.id.buttonMovieSeries, R.id.topic},
                {R.id.buttonMovie, R.id.topic}, {R.id.textGenre, R.id.genre}, {R.id.textMore, R.id.menuMore},
                {R.id.textLogin, R.id.login}, {R.id.imageSettings, R.id.settings}, {R.id.imageSearch, R.id.search},
                {R.id.imageUser, R.id.profile}, {R.id.buttonInfo, R.id.movieDetail}};
        for (int[] b : buttons) {
            // Going back home before each click gives every button the same starting destination.
            nav.navigate(R.id.gotoHome);
            a.findViewById(b[0]).performClick();
            // The button's resource name is the failure message, so a wrong destination names the
            // button that caused it.
            assertEquals(a.getResources().getResourceEntryName(b[0]), b[1], nav.getCurrentDestination().getId());
        }
        // The last click in the loop was buttonInfo, so the current entry holds the focused hot
        // movie passed as "movie".
        Movie info = nav.getCurrentBackStackEntry().getArguments().getParcelable("movie");
        assertEquals("mua-he-xanh", info.getSlug());

        a.findViewById(R.id.buttonWatch).performClick();
        // Watch starts PlayerActivity instead of navigating; shadowOf reads the Intent that
        // Robolectric recorded.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("mua-he-xanh", started.getStringExtra(PlayerActivity.EXTRA_MOVIE_SLUG));
    }
}
