/*
 * Checks that subtitle choices made in settings are stored and shown again. Clicks set the size,
 * colour, dual subtitles and primary language, and the test reads them back through
 * SettingsManager's PlayerConfig and the raw ro_settings preferences. It then leaves, reopens
 * settings and inspects each option's tick mark. The SettingsManager singleton is cleared by
 * reflection before each test, so getInstance builds it on the current Application.
 */
package com.tv.rophimm.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.data.PlayerConfig;
import com.tv.rophimm.data.SubtitleSize;
import com.tv.rophimm.util.SettingsManager;
import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSettingsFragmentTest {

    /**
     * Without this reset, getInstance would return the instance bound to an earlier test's
     * Application, and the reads below would miss this test's saves.
     */
    @Before
    public void freshSettingsManager() {
        // the singleton keeps the first Application's preferences; each test has a new one
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
    }

    @Test
    public void choicesAreSavedAndShownWhenTheScreenOpensAgain() {
        MainActivity activity = Screens.launch().get();
        Navigation.findNavController(activity, R.id.main_content).navigate(R.id.goToSettings);
        Screens.idle();

        // The option clicks follow straight after opening settings, so these options must be on
        // screen as soon as settings opens.
        Screens.click("Rất lớn");
        Screens.click("Vàng");
        Screens.click("Bật");
        Screens.click("Tiếng Trung"); // the primary list's, the first one shown

        Context context = RuntimeEnvironment.getApplication();
        // The choices are kept as one serialized string under player_config. Only its presence is
        // checked here; the values are read through SettingsManager.
        assertNotNull(context.getSharedPreferences("ro_settings", Context.MODE_PRIVATE).getString("player_config", null));
        PlayerConfig config = SettingsManager.getInstance(context).getPlayerConfig();
        assertEquals(SubtitleSize.VERY_LARGE, config.getSubSize());
        // The colour is stored as a resolved colour int, so it is compared with the resource's
        // value, not its id.
        assertEquals(ContextCompat.getColor(context, R.color.colorYellow), config.getSubColor());
        assertTrue(config.isDualSub());
        // Choosing "Tiếng Trung" stores the code "chi".
        assertEquals("chi", config.getSubLangPrimary());

        // Going back and navigating again builds a new view, so the ticks below come from the
        // stored settings and not from the views clicked earlier.
        activity.findViewById(R.id.buttonBack).performClick();
        Screens.idle();
        Navigation.findNavController(activity, R.id.main_content).navigate(R.id.goToSettings);
        Screens.idle();

        assertTicked(activity.findViewById(R.id.buttonVeryLargeSubtitle), true);
        assertTicked(activity.findViewById(R.id.buttonNormalSubtitle), false);
        assertTicked(activity.findViewById(R.id.buttonYellowSubtitle), true);
        assertTicked(activity.findViewById(R.id.buttonOnBilingual), true);
    }

    /**
     * An option counts as ticked when its textView has a right-hand compound drawable, index 2 of
     * left, top, right, bottom. The label text goes into the failure message.
     */
    private static void assertTicked(View selection, boolean ticked) {
        TextView label = selection.findViewById(R.id.textView);
        if (ticked) assertNotNull(label.getText() + " ticked", label.getCompoundDrawables()[2]);
        else assertNull(label.getText() + " not ticked", label.getCompoundDrawables()[2]);
    }
}
