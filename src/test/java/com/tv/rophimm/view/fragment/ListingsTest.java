/*
 * Launches MainActivity against StandInServer and drives topic listings opened by navigation,
 * home's topic row and "more" menu, the genre list, and a logged-in user's favourites and
 * playlists. It checks what each screen shows. launch() keeps the activity and its main
 * NavController in fields the tests navigate with. pressOn() moves focus and presses OK as the
 * remote does, and movieNames() reads titles from the grid's bound holders.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.common.MovieType;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Topic listings, the genre picker, the "more" menu, favourites and playlists against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListingsTest {
    private MainActivity activity;
    /**
     * Main NavController, set by launch(); tests must call launch() before using it.
     */
    private NavController nav;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
    }

    private void launch() {
        activity = Screens.launch().get();
        nav = Navigation.findNavController(activity, R.id.main_content);
    }

    @Test
    public void typeListingWithOrderFilterAndSecondPage() {
        launch();
        // These keys are the arguments passed to the topic destination: a type listing with slug
        // "movie" and MovieType.MOVIE.
        Bundle args = new Bundle();
        args.putString("title", "Phim lẻ");
        args.putString("slug", "movie");
        args.putSerializable("movieType", MovieType.MOVIE);
        args.putString("type", "type");
        nav.navigate(R.id.goToTopic, args);
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Bão Cát")));

        DpadRecyclerView grid = activity.findViewById(R.id.recyclerContent);
        // the focused grid asks for page 2 at once: its answer comes before the filter is changed
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getItemCount() == 5));
        pressOn("Lượt xem");
        // most viewed first; the reload focuses the grid, and focus in the last row asks for page 2
        List<String> byViews = List.of("Thành Phố Mưa", "Mùa Hè Xanh", "Chú Mèo Phiêu Lưu", "Người Gác Đèn", "Bão Cát");
        // The grid's names are the failure message; the names must match this order exactly, and
        // unbound holders show up as null.
        assertTrue(movieNames(grid).toString(), Screens.waitFor(() -> movieNames(grid).equals(byViews)));
    }

    @Test
    public void anEmptyTopicShowsNoResultInsteadOfTheGrid() {
        launch();
        // Skip leaves the splash for home, where the topic entry to click is shown.
        Screens.click("Bỏ qua");
        assertTrue(Screens.waitFor(() -> Screens.shows("Kinh điển")));

        Screens.click("Kinh điển");
        assertTrue(Screens.waitFor(() -> nav.getCurrentDestination().getId() == R.id.topic
                && Screens.shows("Không có kết quả")));
        // The empty-result text replaces the grid, so the grid must not be shown.
        assertFalse(activity.findViewById(R.id.recyclerContent).isShown());
    }

    @Test
    public void genrePickOpensItsListing() {
        launch();
        nav.navigate(R.id.goToGenreList);
        assertTrue(Screens.waitFor(() -> Screens.shows("Hành động")));

        Screens.click("Hành động");
        assertTrue(Screens.waitFor(() -> nav.getCurrentDestination().getId() == R.id.topic
                && Screens.shows("Học Viện Sao")));
        // The picked genre's name is expected to stay on screen on its listing.
        assertTrue(Screens.shows("Hành động"));
    }

    @Test
    public void theMoreMenuOpensTheDubbedListing() {
        launch();
        Screens.click("Bỏ qua");
        assertTrue(Screens.waitFor(() -> Screens.shows("Xem thêm")));
        Screens.click("Xem thêm");                                                // home's menu

        Screens.click("Phim lồng tiếng");
        assertTrue(Screens.waitFor(() -> nav.getCurrentDestination().getId() == R.id.topic
                && Screens.shows("Thành Phố Mưa") && Screens.shows("Học Viện Sao") && Screens.shows("Chú Mèo Phiêu Lưu")));
        assertFalse(Screens.shows("Mùa Hè Xanh"));                                 // subtitled and voice-over only
    }

    @Test
    public void favouritesAndPlaylistsOfALoggedInUser() {
        // Starts logged in through ProfileFragmentTest.loggedIn, then navigates to the profile.
        activity = ProfileFragmentTest.loggedIn("token-minh-anh");
        Navigation.findNavController(activity, R.id.main_content).navigate(R.id.goToProfile);
        Screens.idle();

        Screens.click("Yêu thích");                                               // the profile menu
        assertTrue(Screens.waitFor(() -> Screens.shows("Ngõ Nhỏ") && Screens.shows("Mùa Hè Xanh")));
        Screens.click("Diễn viên");
        assertTrue(Screens.waitFor(() -> Screens.shows("Lan Chi")));

        Screens.click("Danh sách");                                               // Manage profile's tab
        assertTrue(Screens.waitFor(() -> Screens.shows("Xem cuối tuần") && Screens.shows("Học Viện Sao")));
        DpadRecyclerView playlists = activity.findViewById(R.id.recyclerPlaylist);
        // Selecting the second playlist must show its movies in place of the first playlist's.
        playlists.setSelectedPosition(1);
        assertTrue(Screens.waitFor(() -> Screens.shows("Chú Mèo Phiêu Lưu") && !Screens.shows("Học Viện Sao")));
    }

    /** Moves the focus onto the view showing the text and presses OK, as the remote does. */
    private void pressOn(String text) {
        View view = Screens.find(activity.getWindow().getDecorView(), text);
        while (!view.isFocusable()) view = (View) view.getParent();
        view.requestFocus();
        Screens.press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static List<String> movieNames(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            // Holders that are not bound give null, so an equality check against a full list of
            // names fails until every position is laid out.
            names.add(holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.textMovieName)).getText().toString());
        }
        return names;
    }
}
