/*
 * Tests the profile screens for signed-in users against StandInServer. loggedIn stores a token
 * through LoginFragmentTest's auth preferences, launches the app and waits until the splash
 * reaches home; the tests then navigate to the profile. One test logs out and expects an empty
 * auth store and the login screen. The other two open the account tab and compare the shown texts
 * for a premium and a plain account.
 */
package com.tv.rophimm.view.fragment;

import static com.tv.rophimm.view.fragment.LoginFragmentTest.auth;
import static com.tv.rophimm.view.fragment.LoginFragmentTest.nav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The profile menu's log out, and the account tab for a premium and a plain user. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Before
    public void server() {
        StandInServer.start();
        StandInServer.reset();
    }

    /** Starts the app with the user's token and waits until the splash has stored the profile and gone home. */
    static MainActivity loggedIn(String token) {
        // The token is stored before launch so the splash takes the signed-in path. The null check
        // covers the moment before the graph has a destination.
        auth().edit().putString("access_token", token).commit();
        MainActivity activity = Screens.launch().get();
        assertTrue(Screens.waitFor(() -> nav(activity).getCurrentDestination() != null
                && nav(activity).getCurrentDestination().getId() == R.id.home));
        return activity;
    }

    @Test
    public void logoutClearsSessionAndOpensLogin() {
        MainActivity activity = loggedIn("token-quoc-bao");
        nav(activity).navigate(R.id.goToProfile);
        Screens.idle();

        Screens.click("Đăng xuất");

        // Logging out must clear every key of the auth preferences, not just the token, and land
        // on login.
        assertTrue(auth().getAll().isEmpty());
        assertEquals(R.id.login, nav(activity).getCurrentDestination().getId());
    }

    /**
     * Idling after each step lets the tab's content be laid out before the caller reads the texts.
     */
    private static void openAccountTab(MainActivity activity) {
        nav(activity).navigate(R.id.goToProfile);
        Screens.idle();
        Screens.click("Tài khoản");
        Screens.idle();
    }

    @Test
    public void accountOfPremiumUserShowsRoxLines() {
        openAccountTab(loggedIn("token-minh-anh"));

        for (String text : new String[]{"Minh Anh", "minhanh@example.com", "1.5k",
                "Tài khoản ROX: minhanh@example.com", "Hạn sử dụng gói: 23:59 31/12/2027"}) {
            // These checks read the texts once, without waiting, and need an exact whole-text
            // match, so they rely on openAccountTab's idles.
            assertTrue(text + " in " + Screens.texts(), Screens.texts().contains(text));
        }
    }

    @Test
    public void accountOfPlainUserHasNoRoxLines() {
        openAccountTab(loggedIn("token-quoc-bao"));

        assertTrue(Screens.texts().toString(), Screens.texts().containsAll(java.util.List.of("Quốc Bảo", "quocbao@example.com", "0")));
        // No text may contain "ROX" or "Hạn sử dụng", so the premium lines must be absent, not
        // just shown with empty values.
        assertTrue(Screens.texts().stream().noneMatch(t -> t.contains("ROX") || t.contains("Hạn sử dụng")));
    }
}
