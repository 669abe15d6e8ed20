/*
 * Drives PlayerActivity under Robolectric against StandInServer. It checks the media URL,
 * subtitles and titles the activity loads, the skip-intro and next-episode controls, the episode
 * list, audio, subtitle and settings dialogs, the error view, the saved watch position and the
 * message for an unknown episode. Each test opens the activity through open(), which builds and
 * sets up the controller, takes the ExoPlayer from the RoPlayerView and returns only once that
 * player reports STATE_READY. tearDown then pauses, stops and destroys whichever controller is
 * left. Static helpers read the current URI and the selected text language back from the player.
 */
package com.tv.rophimm.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.tv.rophimm.R;
import com.tv.rophimm.Screens;
import com.tv.rophimm.data.PlayerConfig;
import com.tv.rophimm.model.PlayerData;
import com.tv.rophimm.util.SettingsManager;
import com.tv.rophimm.view.RoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The Robolectric application; SettingsManager and the "auth" preferences are reached through
     * it, so whatever a test stores here is what the activity it then builds reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Server root returned by StandInServer.start(); every expected media and subtitle URL is this
     * prefix plus a path, so the assertions follow whatever address start() gives.
     */
    private String base;
    /**
     * Set by open() or directly by a test; tearDown closes it only when non-null, which is why the
     * position test nulls it after closing it itself.
     */
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() {
        base = StandInServer.start();
        StandInServer.reset();
        Screens.videoDecoder();
        // Saving a fresh PlayerConfig means each test starts from default player settings unless
        // it saves its own before calling open().
        SettingsManager.getInstance(context).savePlayerConfig(new PlayerConfig());
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void opensTheEpisodeWithItsDecodedUrlAndSubtitles() {
        // These settings must be saved before open(): the activity picks its starting text track
        // at load, and the assertion below expects English, the saved primary language.
        PlayerConfig settings = new PlayerConfig();
        settings.setSubLangPrimary("eng");
        SettingsManager.getInstance(context).savePlayerConfig(settings);
        ExoPlayer player = open(PlayerActivity.createIntent(context, "ngo-nho", "latest"));

        MediaItem.LocalConfiguration item = player.getCurrentMediaItem().localConfiguration;
        assertEquals(base + "/media/video/ep-4022.mp4", item.uri.toString());
        List<String> subtitles = new ArrayList<>();
        // Collects the subtitle URIs in the media item's own order, so the list equality below
        // checks order as well as content: Vietnamese first, then English.
        for (MediaItem.SubtitleConfiguration s : item.subtitleConfigurations) subtitles.add(s.uri.toString());
        assertEquals(List.of(base + "/media/sub/4022/vie.vtt", base + "/media/sub/4022/eng.vtt"), subtitles);
        assertEquals("en", selectedTextLanguage(player));                         // the settings' language
        assertEquals("Ngõ Nhỏ", text(R.id.textTitle));
        assertEquals("Phần 2 · Tập 2", text(R.id.textSeasonAndEpisode));
    }

    @Test
    public void skipsTheIntroAndPlaysTheNextEpisode() {
        ExoPlayer player = open(episode("4011"));
        player.seekTo(2500);                                                      // intro: 2 s to 5 s
        assertTrue(Screens.waitFor(() -> Screens.shows("Bỏ qua giới thiệu")));

        Screens.click("Bỏ qua giới thiệu");
        // The skip button must land at or after 5000 ms, the end of the intro window named at the
        // seek above.
        assertTrue(player.getCurrentPosition() >= 5000);

        // Episode ids step by one here: next-episode moves ep-4011 to ep-4012, and the outro
        // prompt then moves ep-4012 to ep-4013.
        controller.get().findViewById(R.id.buttonNextEpisode).performClick();
        assertTrue(Screens.waitFor(() -> uri(player).endsWith("/ep-4012.mp4")));

        player.seekTo(15_500);                                                    // outro: 15 s to 20 s
        assertTrue(Screens.waitFor(() -> Screens.shows("Tập tiếp theo")));
        Screens.click("Tập tiếp theo");
        assertTrue(Screens.waitFor(() -> uri(player).endsWith("/ep-4013.mp4")));
    }

    @Test
    public void theEpisodeListPlaysTheChosenEpisode() {
        ExoPlayer player = open(episode("4011"));
        controller.get().findViewById(R.id.buttonEpisodeList).performClick();
        Screens.idle();
        assertTrue(Screens.waitFor(() -> Screens.shows("Tập 3")));

        Screens.click("Tập 3");
        assertTrue(Screens.waitFor(() -> uri(player).endsWith("/ep-4013.mp4")));
    }

    @Test
    public void theAudioDialogSwitchesToAnotherVersionAtTheSamePosition() {
        ExoPlayer player = open(episode("4011"));
        // The seek comes before the dialog opens; the final check expects the other version,
        // ep-4111, to resume at or after this 8000 ms.
        player.seekTo(8000);
        controller.get().findViewById(R.id.buttonAudioTrack).performClick();
        Screens.idle();

        Screens.click("Thuyết minh Bắc");
        assertTrue(Screens.waitFor(() -> uri(player).endsWith("/ep-4111.mp4")));
        assertTrue(player.getCurrentPosition() >= 8000);
    }

    @Test
    public void theSubtitleDialogPicksTheTrackAndDualSubtitles() {
        ExoPlayer player = open(episode("4011"));
        controller.get().findViewById(R.id.buttonSubtitleTrack).performClick();
        Screens.idle();

        Screens.click("English");
        assertTrue(Screens.waitFor(() -> "en".equals(selectedTextLanguage(player))));
        Screens.click("Bật");
        assertTrue(controller.get().getPlayerConfig().isDualSub());
        assertTrue(playerView().getDualCaptionsView().isShown());
        // find() searches only the open dialog's secondary-subtitle list, so the same label in the
        // primary list is not matched; the label itself is not clickable, so the loop climbs to
        // the clickable row that holds it.
        View second = Screens.find(dialog().findViewById(R.id.recyclerSecondarySub), "Tiếng Việt");
        while (!second.isClickable()) second = (View) second.getParent();
        second.performClick();                                                    // the second line's language
        assertEquals("vie", controller.get().getPlayerConfig().getSubLangSecondary());
    }

    @Test
    public void aPlaybackErrorStaysShown() {
        ExoPlayer player = open(episode("4011"));
        // A URL the server has no file for is set straight on the player; once the player reports
        // an error, the activity's error message view must be on screen.
        player.setMediaItem(MediaItem.fromUri(base + "/media/none"));             // the server has no such file
        player.prepare();
        assertTrue(Screens.waitFor(() -> player.getPlayerError() != null));
        assertTrue(controller.get().findViewById(R.id.exo_error_message).isShown());
    }

    @Test
    public void theSettingsDialogSetsQualitySpeedAndSubtitleColour() {
        ExoPlayer player = open(episode("4011"));
        controller.get().findViewById(R.id.buttonPlayerSetting).performClick();
        Screens.idle();

        Screens.click("SD (32p)");
        Screens.idle();
        // Exactly one track-selection override means the quality choice pinned a single track on
        // the player.
        assertEquals(1, player.getTrackSelectionParameters().overrides.size());
        Screens.click("Tốc độ");
        Screens.click("1.5x");
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0.001f);
        Screens.click("Phụ đề");
        Screens.click("Vàng");
        // The colour is compared as a colour int resolved from the app's resources, not as a
        // resource id.
        assertEquals(ContextCompat.getColor(context, R.color.colorYellow), controller.get().getPlayerConfig().getSubColor());
    }

    @Test
    public void aLoggedInUsersPositionReachesTheHistoriesAndPlayResumesThere() throws Exception {
        // A stored access token makes this run a logged-in user, whose position is sent to the
        // histories endpoint.
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("access_token", "token-quoc-bao").apply();
        ExoPlayer player = open(episode("4011"));
        player.seekTo(12_000);
        Screens.idle();
        // The history check below expects the position to reach the server once the activity
        // closes; controller is nulled so tearDown does not close it a second time.
        controller.pause().stop().destroy();
        controller = null;

        // The position is sent in seconds: 12_000 ms appears as "currentTime":12. followed by any
        // fraction.
        assertTrue(Screens.waitFor(() -> Screens.standIn("/api/v1/histories/continue-watching/4011", "token-quoc-bao").contains("\"currentTime\":12.")));
        player = open(episode("4011"));
        // Reopening the same episode must resume at or past 12 s, which comes from the history the
        // server now holds.
        assertTrue(player.getCurrentPosition() >= 12_000);
    }

    @Test
    public void anUnknownEpisodeShowsTheServersMessage() {
        // Built directly rather than through open(), so the test does not require the player to
        // become ready for an episode id the server does not know.
        controller = Robolectric.buildActivity(PlayerActivity.class, PlayerActivity.createIntent(context, "ngo-nho", "999")).setup();
        assertTrue(Screens.waitFor(() -> Screens.shows("Không tìm thấy tập phim")));
    }

    private ExoPlayer open(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        ExoPlayer player = playerView().getPlayer();
        assertTrue(Screens.waitFor(() -> player.getPlaybackState() == Player.STATE_READY));
        return player;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Returns the view of the first DialogFragment that has one, and fails the test with an
     * AssertionError when no dialog is showing.
     */
    private View dialog() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no dialog");
    }

    private RoPlayerView playerView() {
        return controller.get().findViewById(R.id.playerView);
    }

    private Intent episode(String id) {
        PlayerData data = new PlayerData();
        data.setMovieSlug("ngo-nho");
        data.setEpisodeId(id);
        return PlayerActivity.createIntent(context, data);
    }

    private static String uri(ExoPlayer player) {
        MediaItem item = player.getCurrentMediaItem();
        // Returns "" rather than null while no item is set, so the endsWith checks inside waitFor
        // conditions cannot throw.
        return item == null ? "" : item.localConfiguration.uri.toString();
    }

    /**
     * Returns the language of the first selected track in the first selected text group, or null
     * when no text track is selected.
     */
    private static String selectedTextLanguage(ExoPlayer player) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) {
                for (int i = 0; i < group.length; i++) if (group.isTrackSelected(i)) return group.getTrackFormat(i).language;
            }
        }
        return null;
    }
}
