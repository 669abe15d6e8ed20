/*
 * Walks the settings screen from home. The test skips the splash, reaches settings through home's
 * settings button, opens the introduce tab and goes back to home. It then opens settings again and
 * exits, which must finish the activity.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The settings screen opened from home: its introduce tab, back, and exit app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void standIn() {
        StandInServer.start();
        StandInServer.reset();
    }

    @Test
    public void introduceTabBackAndExitApp() {
        MainActivity activity = Screens.launch().get();
        Screens.click("Bỏ qua");
        NavController nav = Navigation.findNavController(activity, R.id.main_content);
        // Skipping leads home, and the destination is polled until it gets there.
        assertTrue(Screens.waitFor(() -> nav.getCurrentDestination().getId() == R.id.home));
        activity.findViewById(R.id.imageSettings).requestFocus();     // home's settings button shows
        Screens.click("Cài đặt");                                     // its word while focused

        Screens.click("Giới thiệu");
        assertTrue(Screens.waitFor(() -> Screens.shows("Ứng dụng xem phim trên TV")));
        activity.findViewById(R.id.buttonBack).performClick();
        Screens.idle();
        // The back button returns one step, to home, not to the splash.
        assertEquals(R.id.home, nav.getCurrentDestination().getId());

        activity.findViewById(R.id.imageSettings).requestFocus();
        Screens.click("Cài đặt");
        Screens.click("Thoát ứng dụng");
        // Exiting finishes MainActivity rather than navigating anywhere.
        assertTrue(activity.isFinishing());
    }
}
