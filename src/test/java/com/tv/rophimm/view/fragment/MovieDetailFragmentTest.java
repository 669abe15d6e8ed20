/*
 * Drives the movie detail screen through Robolectric against StandInServer. Each test resets the
 * server and opens the detail for a slug, signed in when a token is first written to the "auth"
 * preferences. It then acts through Screens clicks and D-pad presses. Results are checked in three
 * places: the texts on screen, records read back from the server with the same token, and the
 * intents the activity starts for PlayerActivity. The slug "ngo-nho" has seasons, two servers and
 * episodes, and "mua-he-xanh" has none, so both detail layouts are covered.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.navigation.Navigation;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.api.MovieApiService;
import com.tv.rophimm.model.PlayerData;
import com.tv.rophimm.view.activity.MainActivity;
import com.tv.rophimm.view.activity.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The movie detail against the stand-in: a series, a film, bookmarks, playlists, the player. */
@RunWith(RobolectricTestRunner.class)
public class MovieDetailFragmentTest {

    @Before
    public void setUp() {
        StandInServer.start();
        // Resetting drops what an earlier test wrote to the server, such as a like or a new
        // playlist.
        StandInServer.reset();
        // MovieApiService keeps bookmarks in static fields, which outlive each test's activity.
        // Without clearing them, a movie liked in one test would already read as liked in the
        // next.
        MovieApiService.isBookmarksLoaded = false;
        MovieApiService.bookmarkedMovieIds.clear();
    }

    /** Starts the app (signed in with the token, if any) and opens the movie's detail. */
    static MainActivity open(String slug, String token) {
        // A null token leaves the preferences as they are, so the app starts signed out. commit
        // writes synchronously, so the token is stored before the launch below.
        if (token != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE)
                    .edit().putString("access_token", token).commit();
        }
        // The detail is reached by navigating to goToMovieDetail with the slug argument from
        // whatever screen the launch shows. The idle lets that navigation run before the caller
        // looks.
        MainActivity activity = Screens.launch().get();
        Bundle args = new Bundle();
        args.putString("slug", slug);
        Navigation.findNavController(activity, R.id.main_content).navigate(R.id.goToMovieDetail, args);
        Screens.idle();
        return activity;
    }

    @Test
    public void seriesShowsSeasonsServersEpisodesCastAndRelated() {
        MainActivity activity = open("ngo-nho", null);

        // Seeing the third episode label means the detail and its episodes have arrived, so the
        // labels after it can be checked.
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Tập 3")));
        for (String text : new String[]{"Little Alley", "IMDB 7.8", "Hoàn tất (5/5)", "Đạo diễn: Nguyễn Hà My",
                "Phim Trường Sen, Kênh Số 1", "Diễn viên: Hoàng Nam, Lan Chi, Minh Thư", "Phần 1", "Vietsub #1",
                "Thuyết minh Bắc", "Tập 1"}) {
            assertTrue(text + " in " + Screens.texts(), Screens.waitFor(() -> Screens.shows(text)));
        }

        // Clicking the current season and then "Phần 2" switches seasons. Requiring "Tập 3" to be
        // gone shows the episode row was replaced by the second season's, which has only two
        // episodes, and not added to.
        Screens.click("Phần 1");
        Screens.click("Phần 2");
        assertTrue(Screens.waitFor(() -> Screens.shows("Phần 2") && Screens.shows("Tập 2") && !Screens.shows("Tập 3")));

        // Down from the season to the cards, the cast and the related movies: the header collapses.
        for (int i = 0; i < 3; i++) Screens.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // The collapsed state is waited for rather than read at once, since the transition may
        // still be running after the presses.
        MotionLayout motion = activity.findViewById(R.id.motionLayout);
        assertTrue(Screens.waitFor(() -> motion.getCurrentState() == R.id.collapsed));
        assertTrue(Screens.texts().toString(), Screens.shows("Có thể bạn sẽ thích") && Screens.shows("Bếp Nhà Mình"));
        // The related cards stand side by side, each the size of a grid card.
        ViewGroup related = activity.findViewById(R.id.recyclerRelate);
        // This needs at least two related cards. Equal tops mean the row runs horizontally, and
        // the second card's right edge inside the list's width means two cards fit side by side.
        assertTrue(related.getChildCount() > 1 && related.getChildAt(1).getTop() == related.getChildAt(0).getTop()
                && related.getChildAt(1).getRight() <= related.getWidth());
    }

    @Test
    public void filmShowsItsInfoAndNoEpisodesRow() {
        open("mua-he-xanh", null);

        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("1h 38m")));
        for (String text : new String[]{"Green Summer", "Đạo diễn: Đỗ Quang Vinh", "Phim Trường Sen",
                "Diễn viên: Lan Chi, Hoàng Nam", "Xem phim", "Thích"}) {
            assertTrue(text + " in " + Screens.texts(), Screens.waitFor(() -> Screens.shows(text)));
        }
        // A film has no seasons, so the season chip must be absent. This runs after the labels
        // above have appeared, so it cannot pass merely because the screen has not loaded yet.
        assertFalse(Screens.shows("Phần 1"));
    }

    @Test
    public void likeIsRecordedByTheStandIn() throws Exception {
        open("mua-he-xanh", "token-quoc-bao");
        assertTrue(Screens.waitFor(() -> Screens.shows("1h 38m")));

        Screens.click("Thích");

        // The label changing is not enough on its own: the server's bookmark list for the same
        // token is read back and must hold movie id 1.
        assertTrue(Screens.waitFor(() -> Screens.shows("Đã thích")));
        assertTrue(Screens.standIn("/api/v1/users/bookmarks", "token-quoc-bao").contains("\"movieIds\":[1]"));
    }

    @Test
    public void addToPlaylistAndCreateOneAreRecordedByTheStandIn() throws Exception {
        MainActivity activity = open("ngo-nho", "token-minh-anh");
        assertTrue(Screens.waitFor(() -> Screens.shows("Tập 3")));

        Screens.click("Thêm vào");
        // The picker lists the user's existing playlist with its item count. Choosing it closes
        // the picker, and the server's check for movie 4 must show that playlist ticked.
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Xem cuối tuần (2)")));
        Screens.click("Xem cuối tuần (2)");
        assertTrue(Screens.waitFor(() -> !Screens.shows("Xem cuối tuần")));
        assertTrue(Screens.standIn("/api/v1/watchlist/checkWatchlist/4", "token-minh-anh")
                .contains("\"name\":\"Xem cuối tuần\",\"check\":true"));

        Screens.click("Thêm vào");
        assertTrue(Screens.waitFor(() -> Screens.shows("Tạo danh sách mới")));
        Screens.click("Tạo danh sách mới ");
        // The new name goes into the first EditText of the newest dialog. After "Tạo", the name
        // must both show in the picker and be known to the server for movie 4.
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Phim hay");
        Screens.click("Tạo");
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Phim hay")));
        assertTrue(Screens.standIn("/api/v1/watchlist/checkWatchlist/4", "token-minh-anh").contains("\"name\":\"Phim hay\""));

        // BACK closes the picker and keeps the screen, with its continue-watching buttons.
        Screens.press(KeyEvent.KEYCODE_BACK);
        assertFalse(Screens.shows("Phim hay"));
        // The destination is still movieDetail, so BACK was taken by the picker and did not pop
        // the screen. The continue-watching buttons come from this user's history on the server.
        assertEquals(R.id.movieDetail, Navigation.findNavController(activity, R.id.main_content).getCurrentDestination().getId());
        assertTrue(Screens.texts().toString(), Screens.shows("Xem tiếp tập 2") && Screens.shows("Xem lại từ đầu"));
    }

    @Test
    public void leavingBeforeThePlaylistAnswersKeepsTheAppRunning() {
        MainActivity activity = open("ngo-nho", "token-minh-anh");
        assertTrue(Screens.waitFor(() -> Screens.shows("Tập 3")));
        Screens.click("Thêm vào");
        assertTrue(Screens.waitFor(() -> Screens.shows("Xem cuối tuần (2)")));

        // The playlist row is clicked directly. Its label is found and its parents are climbed
        // until one is clickable, because the row, not its label, takes the click.
        View row = Screens.find(activity.getWindow().getDecorView(), "Xem cuối tuần (2)");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        Navigation.findNavController(activity, R.id.main_content).popBackStack(); // before the answer comes
        // The request sent before leaving must still reach the server. The closing idle then runs
        // the late answer with the detail screen gone, so a crash there fails this test.
        assertTrue(Screens.waitFor(() -> Screens.standIn("/api/v1/watchlist/checkWatchlist/4", "token-minh-anh")
                .contains("\"name\":\"Xem cuối tuần\",\"check\":true")));
        Screens.idle();
    }

    @Test
    public void watchReloadAndAnEpisodeStartThePlayer() {
        MainActivity activity = open("ngo-nho", "token-minh-anh");
        // The stand-in's history of this user stops in episode 2 at 8.5 of 20 seconds.
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Xem tiếp tập 2")
                && Screens.shows("Tập 3")));
        // The history position of 8.5 seconds shows as 00:08, and the length of 20 seconds as
        // 00:20.
        assertTrue(Screens.shows("00:08") && Screens.shows(" / 00:20"));

        Screens.click("Xem tiếp tập 2");
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("ngo-nho", watch.getStringExtra(PlayerActivity.EXTRA_MOVIE_SLUG));
        // Continue-watching passes the slug with the episode "latest" and without the
        // force-start-over flag. "Xem lại từ đầu" sends the same kind of intent with that flag
        // set.
        assertEquals("latest", watch.getStringExtra(PlayerActivity.EXTRA_EPISODE));
        assertFalse(watch.getBooleanExtra(PlayerActivity.EXTRA_FORCE_START_OVER, false));

        Screens.click("Xem lại từ đầu");
        assertTrue(shadowOf(activity).getNextStartedActivity()
                .getBooleanExtra(PlayerActivity.EXTRA_FORCE_START_OVER, false));

        Screens.click("Tập 1");
        // Picking an episode sends a PlayerData parcel instead. Episode 1 of the first server has
        // id 4011.
        PlayerData episode = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(PlayerActivity.EXTRA_PLAYER_DATA);
        assertEquals("ngo-nho", episode.getMovieSlug());
        assertEquals("4011", episode.getEpisodeId());
    }

    @Test
    public void aServerPickedWithTheRemoteShowsItsEpisodes() {
        MainActivity activity = open("ngo-nho", null);
        MotionLayout motion = activity.findViewById(R.id.motionLayout);
        // The header has its focus, and the rows below may take it.
        assertTrue(Screens.waitFor(() -> Screens.shows("Tập 3") && motion.getCurrentState() == R.id.expanded
                && activity.findViewById(R.id.buttonWatch).isFocused() && activity.findViewById(R.id.recyclerContent).isFocusable()));

        // From the header down to the season, right past the first server to the second, OK on it:
        // the focus stays on the chosen server, and its episodes show.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            Screens.press(key);
        }
        // The focused view must be the second server's label, and it must be selected. OK moved
        // the selection to it without pulling the focus away to the episodes.
        View focused = activity.getWindow().getDecorView().findFocus();
        assertEquals("Thuyết minh Bắc", ((TextView) focused).getText().toString());
        assertTrue(focused.isSelected());

        Screens.click("Tập 1");
        PlayerData episode = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(PlayerActivity.EXTRA_PLAYER_DATA);
        // The id 4111, not the first server's 4011, shows that the episode row now lists the
        // second server's episodes.
        assertEquals("4111", episode.getEpisodeId());
    }

    /**
     * Searches depth-first, in child order, for the first EditText under the view. It returns null
     * when there is none, so a dialog without a field ends the caller's setText with a
     * NullPointerException.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
