/*
 * Checks the splash with a stored token and the TV login by code against StandInServer. auth() and
 * nav() are package-level helpers for the "auth" preferences and the main NavController. Tests
 * write tokens with commit() before launch so the splash reads them.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The splash with a stored token, and the TV login by code against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Before
    public void server() {
        StandInServer.start();
        StandInServer.reset();
    }

    static SharedPreferences auth() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    static NavController nav(Activity activity) {
        return Navigation.findNavController(activity, R.id.main_content);
    }

    @Test
    public void splashWithValidTokenStoresProfileAndGoesHome() {
        // A valid token must take the splash to home and store the profile's email and premium
        // flag in "auth".
        auth().edit().putString("access_token", "token-minh-anh").commit();
        MainActivity activity = Screens.launch().get();

        assertTrue(Screens.waitFor(() -> nav(activity).getCurrentDestination() != null
                && nav(activity).getCurrentDestination().getId() == R.id.home));
        assertEquals("minhanh@example.com", auth().getString("user_email", null));
        assertTrue(auth().getBoolean("user_is_premium", false));
    }

    @Test
    public void refusedTokenIsClearedThenLoginByCodeStoresNewTokenAndShowsSuccess() {
        // A token the server refuses must be removed, and the stored user_name with it, before the
        // splash offers Skip.
        auth().edit().putString("access_token", "token-revoked").putString("user_name", "Cũ").commit();
        MainActivity activity = Screens.launch().get();
        assertTrue(Screens.waitFor(() -> Screens.shows("Bỏ qua")));
        assertFalse(auth().contains("access_token"));
        assertFalse(auth().contains("user_name"));

        Screens.click("Đăng nhập");
        ImageView qr = activity.findViewById(R.id.imageQR);
        // Waits for a six-character code and a QR drawable; the code read from the screen is the
        // one confirmTvCode then confirms.
        assertTrue(Screens.waitFor(() -> Screens.tvCode(activity).length() == 6 && qr.getDrawable() != null));
        StandInServer.confirmTvCode(Screens.tvCode(activity), "1");

        // the success dialog shows the user, then refreshes the profile (premium comes only from it)
        assertTrue(Screens.texts().toString(), Screens.waitFor(() -> Screens.shows("Đăng nhập thành công")
                && Screens.shows("Minh Anh") && auth().getBoolean("user_is_premium", false)));
        // The token stored by the code login must be non-empty, and the email below comes from the
        // refreshed profile.
        assertTrue(auth().getString("access_token", "").length() > 0);
        assertEquals("minhanh@example.com", auth().getString("user_email", null));
    }
}
