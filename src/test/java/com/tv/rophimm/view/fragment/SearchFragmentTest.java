/*
 * Exercises the search screen against StandInServer. setUp launches the app straight onto search.
 * Queries are entered by clicking the on-screen keyboard's keys or by voice through Device.say,
 * and results are read from the screen texts. The tests cover a match (and that the query survives
 * a trip to a detail and back), a query with no match, and a spoken query whose only match is on
 * the actor tab.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.tv.rophimm.Device;
import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Search with the on-screen keyboard and by voice against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        // Each test gets a fresh launch opened on search, so a query never carries over from
        // another test.
        activity = Screens.launch().get();
        Navigation.findNavController(activity, R.id.main_content).navigate(R.id.search);
        Screens.idle();
    }

    @Test
    public void typedQueryFindsMovies() {
        type("ngo");
        assertTrue(Screens.waitFor(() -> Screens.shows("Ngõ Nhỏ")));
        assertTrue(Screens.shows("Kết quả tìm kiếm"));
        assertFalse(Screens.shows("Không có kết quả"));

        // Back from a film's detail: the query is as it was.
        Screens.click("Ngõ Nhỏ");
        assertTrue(Screens.waitFor(() -> Screens.shows("Little Alley")));
        Screens.press(KeyEvent.KEYCODE_BACK);
        assertTrue(Screens.waitFor(() -> Screens.shows("Kết quả tìm kiếm")));
        // The field must still hold "ngo" after BACK, so the screen restores its query instead of
        // starting empty.
        assertEquals("ngo", ((TextView) activity.findViewById(R.id.textSearch)).getText().toString());
    }

    @Test
    public void typedQueryWithNoMatchShowsTheNoResultPanel() {
        type("zzq");
        assertTrue(Screens.waitFor(() -> Screens.shows("Không có kết quả")));
        assertFalse(Screens.shows("Ngõ Nhỏ"));
    }

    @Test
    public void spokenQueryFillsTheQueryAndFindsTheActor() {
        Device.say(activity, "lan chi");
        Screens.idle();
        // The spoken words land in the field exactly as given, lower case included.
        assertEquals("lan chi", ((TextView) activity.findViewById(R.id.textSearch)).getText().toString());

        // no film matches, so the film tab shows the panel; the actor tab has her
        assertTrue(Screens.waitFor(() -> Screens.shows("Không có kết quả")));
        Screens.click("Diễn viên");
        assertTrue(Screens.waitFor(() -> Screens.shows("Lan Chi")));
    }

    /**
     * Types by clicking each character's key label, so only characters that have a key of their
     * own on the on-screen keyboard can be used.
     */
    private static void type(String keys) {
        for (char key : keys.toCharArray()) Screens.click(String.valueOf(key));
    }
}
