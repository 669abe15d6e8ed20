/*
 * Checks how MainActivity handles deep links by reading the current destination of the
 * main_content NavController after each link. The first test launches through Screens and sends
 * links with newIntent, using Screens.waitFor until the detail screen's text shows. The second
 * builds the activity with the link as its starting intent, and so starts StandInServer itself,
 * since Screens.launch is not used.
 */
package com.tv.rophimm.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.navigation.Navigation;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The deep link content://streaming.example/movie/<id>, at start and while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static int screen(MainActivity activity) {
        // The id of the destination shown now, compared with graph ids such as R.id.splash.
        return Navigation.findNavController(activity, R.id.main_content).getCurrentDestination().getId();
    }

    @Test
    public void movieLinkOpensItsDetailAndOtherLinksAreIgnored() {
        ActivityController<MainActivity> app = Screens.launch();
        // A link whose path is not /movie/ leaves the app on the splash destination.
        app.newIntent(link("content://streaming.example/actor/lan-chi"));
        Screens.idle();
        assertEquals(R.id.splash, screen(app.get()));

        app.newIntent(link("content://streaming.example/movie/ngo-nho"));
        // If the wait times out, the message lists the texts on screen.
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Little Alley")));
        assertEquals(R.id.movieDetail, screen(app.get()));

        // Every pause tells the ViewModel to go home; the user comes back to the same screen.
        app.pause().resume();
        // Runs what the pause and resume posted before the destination is read.
        Screens.idle();
        assertEquals(R.id.movieDetail, screen(app.get()));
    }

    @Test
    public void movieLinkThatStartsTheAppOpensItsDetail() {
        standin.StandInServer.start();
        // Unlike Screens.launch, this clears no splash flag and registers no decoder.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                link("content://streaming.example/movie/mua-he-xanh")).setup().get();

        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Green Summer")));
        assertEquals(R.id.movieDetail, screen(activity));
    }
}
