/*
 * Runs the app as a scripted session and prints what the user would see after each step. start
 * launches MainActivity through Screens, then for each step calls Screens, Device, StandInServer
 * or the activity controller, then settles, updates the open activities and prints. The activities
 * deque keeps one controller per open activity, and followActivities keeps it in step with the
 * application's queue of started activities. settle and pass run Device's step and advance the
 * main looper in 20 ms slices while drawing windows. print keeps the last intent and toast it
 * reported so that each one is printed only once.
 */
package com.tv.rophimm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.tv.rophimm.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import standin.StandInServer;

/**
 * The app's start (see README): launches RoApp and MainActivity under Robolectric, against the
 * stand-in server of stubs/, and prints what the screen shows. -Dsteps="a;b;..." acts as a user,
 * printing the screen after each step:
 *   click:TEXT   clicks what shows TEXT       key:NAME   a D-pad key (UP, DOWN, LEFT, RIGHT,
 *   wait:MS      lets MS milliseconds pass               DPAD_CENTER, BACK ...; KEYCODE_ may be left out)
 *   link:URI     opens a deep link           voice:TEXT presses the search screen's microphone and
 *                                                         says TEXT (the device's recognizer is Robolectric's)
 *   phone:USERID confirms the TV login code on screen for that user of stubs/server/data.json,
 *                as the user's phone does after scanning the QR code
 * It also prints the activity the app opens ([opens ...]), each new toast ([toast ...]) and the
 * app's end ([the app has finished]); the TV's package installer and DownloadManager are played
 * by Device. An activity of the app itself (the player) opens over the one below, as on the
 * device, and gets the steps until it finishes (Back); the one below then comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Controllers of the open activities, top first; MainActivity's is pushed first and never
     * popped, so peek() always finds a controller.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = Screens.launch();
        activities.push(app);
        // Kept so that print can report MainActivity finishing even while another activity is on
        // top.
        activity = app.get();
        settle();
        print("start");
        // With no property the string is empty, its split gives one blank step that is skipped,
        // and only the start screen is printed.
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (step.isBlank()) continue;
            String[] s = step.trim().split(":", 2);
            switch (s[0]) {
                case "click": Screens.click(s[1]); break;
                case "key": Screens.press(keyCode(s[1])); break;
                case "wait": pass(Long.parseLong(s[1])); break;
                // Reads the six code characters from MainActivity's login screen and has
                // StandInServer confirm them for user id s[1].
                case "phone": StandInServer.confirmTvCode(Screens.tvCode(app.get()), s[1]); break;
                // Goes to the running MainActivity as a new intent, not as a new activity.
                case "link": app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(s[1]))); break;
                case "voice": Device.say(app.get(), s[1]); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            settle();
            // Runs after settle, so activities the step started are opened, and a finished player
            // is unwound, before the screen is printed.
            followActivities();
            print(step.trim());
        }
    }

    /** Opens what the app started over the top activity; a finished top one closes, the one below comes back. */
    private void followActivities() throws Exception {
        // The first loop takes a started intent only while it names a class of this package other
        // than the top activity's; an intent for another package or with no component stays
        // queued, which ends the loop and leaves it for print.
        Application application = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(application).peekNextStartedActivity()) != null
                && next.getComponent() != null && next.getComponent().getPackageName().equals(application.getPackageName())
                && !next.getComponent().getClassName().equals(activities.peek().get().getClass().getName())) {
            // Consumes the peeked intent so that the next pass sees the one after it.
            shadowOf(application).getNextStartedActivity();
            ActivityController<? extends Activity> below = activities.peek();
            below.pause().stop();
            // Hidden so that Screens.roots, which drops windows that are not shown, reads and
            // presses only the new top activity.
            below.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activities.push(Robolectric.buildActivity(type, next).setup());
            settle();
        }
        // size > 1 keeps MainActivity even when it finishes; print reports that case instead.
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> closed = activities.pop();
            closed.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
            closed.pause().stop().destroy();
            ActivityController<? extends Activity> back = activities.peek();
            back.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
            back.restart().resume();
            settle();
        }
    }

    /** UP, DOWN, LEFT, RIGHT are the D-pad's arrows; any other name is a KeyEvent.KEYCODE_ name. */
    private static int keyCode(String name) {
        // For example, UP becomes DPAD_UP and then KEYCODE_DPAD_UP, BACK becomes KEYCODE_BACK, and
        // KEYCODE_ENTER is kept as it is.
        if (name.matches("UP|DOWN|LEFT|RIGHT")) name = "DPAD_" + name;
        return KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
    }

    /** Lets the app's network answers and animations arrive for a second and a half. */
    private static void settle() throws InterruptedException {
        Device.act(); // the TV's part: its package installer, the downloads moving on
        pass(1500);
    }

    /** Lets that much time pass, the app's clock in step with the wall clock (playback, timers). */
    private static void pass(long ms) throws InterruptedException {
        // Advances in 20 ms slices and rounds up: wait:30 runs slices at t=0 and t=20, so 40 ms
        // pass; zero or a negative value runs none.
        for (long t = 0; t < ms; t += 20) {
            // idleFor moves the looper's clock and runs what falls due, and the sleep then lets
            // real time and background threads catch up by the same amount.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Screens.drawWindows();
            Thread.sleep(20);
        }
    }

    private static MainActivity activity;
    /**
     * The last intent and toast reported, compared by identity so the same one is not printed
     * again after later steps.
     */
    private static Intent lastOpened;
    private static Toast lastToast;

    private static void print(String step) {
        System.out.println("=== screen after " + step + " ===");
        Screens.texts().forEach(t -> System.out.println("  " + t));
        // peek does not consume, so an intent left queued, such as one for the package installer,
        // is seen again after every step; lastOpened stops it from repeating.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (opened != null && opened != lastOpened) {
            lastOpened = opened;
            System.out.println("  [opens " + opened + (opened.getData() != null ? " " + opened.getDataString() : "") + "]");
        }
        // Printed after every step once MainActivity is finishing.
        if (activity.isFinishing()) System.out.println("  [the app has finished]");
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("  [toast " + ShadowToast.getTextOfLatestToast() + "]");
        }
    }
}
