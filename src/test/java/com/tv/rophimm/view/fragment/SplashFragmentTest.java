/*
 * Launches the app with no stored token and checks that it opens on the splash and, once settled,
 * offers both logging in and skipping.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.navigation.Navigation;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashFragmentTest {

    @Test
    public void firstRunWithoutTokenOffersLoginAndSkip() {
        MainActivity activity = Screens.launch().get();

        // The destination is read at once, before any wait, so it must be the launch's first
        // destination.
        assertEquals(R.id.splash, Navigation.findNavController(activity, R.id.main_content).getCurrentDestination().getId());
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Đăng nhập") && Screens.shows("Bỏ qua")));
    }
}
