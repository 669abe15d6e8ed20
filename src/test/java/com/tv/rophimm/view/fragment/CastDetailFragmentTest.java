/*
 * Goes from a movie's cast row to an actor screen and checks the actor's details, movie list and
 * related actors. Three DPAD_DOWN presses should collapse the header. A round trip to another
 * actor and back must leave the decor view's global focus listener count unchanged. The movie page
 * is opened through MovieDetailFragmentTest.open, and focusListeners() counts listeners by reading
 * ViewTreeObserver's private list with reflection.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import standin.StandInServer;

/** The actor screen, reached from a movie's cast row, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastDetailFragmentTest {

    @Test
    public void actorShowsInfoMoviesAndRelatedActors() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        MainActivity activity = MovieDetailFragmentTest.open("ngo-nho", null);
        assertTrue(Screens.waitFor(() -> Screens.shows("Minh Thư")));

        Screens.click("Lan Chi");

        // The click on a cast member must land on the castDetail destination of the main
        // NavController.
        assertEquals(R.id.castDetail,
                Navigation.findNavController(activity, R.id.main_content).getCurrentDestination().getId());
        // Texts that Screens knows of are the failure message, so a missing birthday line shows
        // what the screen held instead.
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Sinh nhật: 1990-04-18")));
        for (String text : new String[]{"Tên gốc: Nguyễn Lan Chi", "Giới tính: Nữ",
                "Nữ diễn viên quen thuộc của các phim tình cảm.", "Phim đã tham gia", "Diễn viên liên quan",
                "Hoàng Nam", "Park Ji-won"}) {
            assertTrue(text + " in " + Screens.texts(), Screens.waitFor(() -> Screens.shows(text)));
        }
        RecyclerView movies = activity.findViewById(R.id.recyclerMovies);
        // This actor is expected to have exactly three movies.
        assertEquals(3, movies.getAdapter().getItemCount());

        // Down past Back and the movies to the related actors: the header collapses, and the movies'
        // frame goes with the focus.
        for (int i = 0; i < 3; i++) Screens.press(KeyEvent.KEYCODE_DPAD_DOWN);
        MotionLayout motion = activity.findViewById(R.id.motionLayout);
        assertTrue(Screens.waitFor(() -> motion.getCurrentState() == R.id.collapsed));
        View frame = activity.findViewById(R.id.viewSelectMovie);
        assertTrue(Screens.waitFor(() -> frame.getVisibility() != View.VISIBLE));

        // To another actor and back: the screen's focus listener goes with its view.
        int listeners = focusListeners(activity);
        Screens.click("Hoàng Nam");
        assertTrue(Screens.waitFor(() -> Screens.shows("Sinh nhật: 1986-09-02")));
        Screens.press(KeyEvent.KEYCODE_BACK);
        assertTrue(Screens.waitFor(() -> Screens.shows("Sinh nhật: 1990-04-18")));
        assertEquals(listeners, focusListeners(activity));
    }

    /**
     * Reads the private mOnGlobalFocusListeners list of the decor view's ViewTreeObserver by
     * reflection; a null list counts as 0.
     */
    private static int focusListeners(Activity activity) throws Exception {
        Field listeners = ViewTreeObserver.class.getDeclaredField("mOnGlobalFocusListeners");
        listeners.setAccessible(true);
        List<?> list = (List<?>) listeners.get(activity.getWindow().getDecorView().getViewTreeObserver());
        return list == null ? 0 : list.size();
    }
}
