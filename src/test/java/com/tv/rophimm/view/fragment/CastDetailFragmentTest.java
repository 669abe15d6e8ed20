package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The actor screen, reached from a movie's cast row, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastDetailFragmentTest {

    @Test
    public void actorShowsInfoMoviesAndRelatedActors() {
        StandInServer.start();
        StandInServer.reset();
        MainActivity activity = MovieDetailFragmentTest.open("ngo-nho", null);
        assertTrue(Screens.waitFor(() -> Screens.shows("Minh Thư")));

        Screens.click("Lan Chi");

        assertEquals(R.id.castDetail,
                Navigation.findNavController(activity, R.id.main_content).getCurrentDestination().getId());
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Sinh nhật: 1990-04-18")));
        for (String text : new String[]{"Tên gốc: Nguyễn Lan Chi", "Giới tính: Nữ",
                "Nữ diễn viên quen thuộc của các phim tình cảm.", "Phim đã tham gia", "Diễn viên liên quan",
                "Hoàng Nam", "Park Ji-won"}) {
            assertTrue(text + " in " + Screens.texts(), Screens.waitFor(() -> Screens.shows(text)));
        }
        RecyclerView movies = activity.findViewById(R.id.recyclerMovies);
        assertEquals(3, movies.getAdapter().getItemCount());
    }
}
