package com.tv.rophimm.view.fragment;

import android.os.Bundle;
import androidx.navigation.Navigation;
import com.google.gson.Gson;
import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.model.Movie;
import com.tv.rophimm.view.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchDetailTest {
    @Test
    public void smoke() {
        MainActivity activity = Screens.launch().get();
        Movie m = new Gson().fromJson("{\"id\":\"4\",\"slug\":\"ngo-nho\",\"name\":\"Ngõ Nhỏ\",\"type\":\"series\",\"imdbRating\":\"7.8\",\"quality\":\"4K\",\"episodeCurrent\":\"Hoàn tất\",\"episodeTime\":\"45\",\"description\":\"<p>abc <b>x</b></p>\",\"categories\":[{\"name\":\"Hài\"}],\"actors\":[{\"name\":\"Lan Chi\",\"slug\":\"lan-chi\"}]}", Movie.class);
        Bundle b = new Bundle();
        b.putParcelable("movie", m);
        Navigation.findNavController(activity, R.id.main_content).navigate(R.id.goToMovieDetail, b);
        Screens.idle();
        Screens.waitFor(() -> false);
        System.out.println("TEXTS " + Screens.texts());
    }
}
