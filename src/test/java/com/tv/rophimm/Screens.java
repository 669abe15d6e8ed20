/*
 * Gives tests and AppStart a user's view of the app under Robolectric. launch starts
 * StandInServer, clears the splash's per-process flag, registers an H.264 decoder and builds
 * MainActivity from the manifest's launcher intent. All reading and acting goes through roots,
 * which takes the window roots from WindowManagerGlobal by reflection and keeps the shown ones:
 * texts and find walk those trees, and click and press act on them. idle, waitFor and drawWindows
 * advance the main looper and draw, so that posted work, network answers and transitions take
 * effect; every action ends with idle so that its result is on screen before the caller reads it.
 */
package com.tv.rophimm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.test.platform.app.InstrumentationRegistry;

import com.tv.rophimm.view.activity.MainActivity;
import com.tv.rophimm.view.fragment.SplashViewModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a user would: starts it from the manifest, reads what is shown, presses keys. */
public final class Screens {
    private Screens() {}

    /** MainActivity, started with the launcher intent that the manifest declares, against the stand-in server. */
    public static ActivityController<MainActivity> launch() {
        // Started before the activity is built, so that the app's first requests have a server to
        // reach.
        standin.StandInServer.start();
        // Cleared before setup, because a static flag left set by an earlier launch would
        // otherwise stay set.
        newProcess();
        videoDecoder();
        // A TV is never in touch mode; under native graphics Robolectric's windows start in it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the activity through create, start, resume and visible; idle then runs the
        // work those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Robolectric has no media decoders: registers an H.264 one (baseline to high profile) that
     * passes its input through, as media3's test utilities do, so that the player's video plays.
     */
    public static void videoDecoder() {
        String name = "stand-in.h264.decoder";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            // Every profile is declared at level 5.1, so a stream in any of the four profiles up
            // to that level matches this codec.
            levels[i].level = CodecProfileLevel.AVCLevel51;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The two numbers are the input and output buffer sizes, 100,000 bytes each; the lambda
        // copies each input buffer to the output unchanged.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /** Each test is a new start of the app: the splash's once-per-process flag starts unset. */
    private static void newProcess() {
        try {
            // Reached by reflection because the field is private; setBoolean(null, ...) works only
            // because the field is static, and a renamed field ends here as IllegalStateException.
            Field flag = SplashViewModel.class.getDeclaredField("hasInitialized");
            flag.setAccessible(true);
            flag.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread, letting background work (network) post its results. */
    public static void idle() {
        // Five rounds of idle and draw with a sleep between them, so that work a background thread
        // posts during one round runs in the next; longer work needs waitFor.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            drawWindows();
            SystemClock.sleep(10);
        }
    }

    /**
     * A 1×1 bitmap, because drawing needs a canvas but nothing drawn is ever read.
     */
    private static final Canvas CANVAS = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    /**
     * Draws every window once, as a device does each frame; Robolectric draws nothing itself, and
     * MotionLayout moves its transitions on while it is drawn.
     */
    public static void drawWindows() {
        for (View root : roots()) {
            // Roots not yet laid out (width 0) are skipped.
            if (root.getWidth() > 0) root.draw(CANVAS);
        }
    }

    /** Waits up to twenty seconds, running the main thread, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, so the wait lasts twenty real seconds however the
        // looper's clock moves; the result is true on the first round the condition holds and
        // false at the deadline.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            drawWindows();
            if (condition.getAsBoolean()) return true;
            SystemClock.sleep(20);
        }
        return false;
    }

    /** Whether a visible text on any window equals or contains the given text. */
    public static boolean shows(String text) {
        // A substring match: shows("Play") is true when a view reads "Play now".
        return texts().stream().anyMatch(t -> t.contains(text));
    }

    /** The texts of every shown view on every window, activity and dialogs alike, top to bottom. */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        // Windows in WindowManagerGlobal's order, each tree walked depth-first in child order.
        for (View root : roots()) collect(root, out);
        return out;
    }

    /** Clicks the shown view with exactly that text (or its clickable parent). */
    public static void click(String text) {
        View found = null;
        for (View root : roots()) {
            View v = find(root, text);
            // A match in a later window replaces an earlier one, so a dialog's view wins over a
            // view with the same text on the activity below.
            if (v != null) found = v;
        }
        if (found == null) throw new AssertionError("no view shows \"" + text + "\"; shown: " + texts());
        while (!found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
        found.performClick();
        idle();
    }

    /**
     * A D-pad key, down and up, sent to the top window as the remote would. An arrow that no view
     * handles moves the focus, as the window's input stage does on a device.
     */
    public static void press(int keyCode) {
        List<View> roots = roots();
        // The last shown root is taken as the top window.
        View top = roots.get(roots.size() - 1);
        boolean handled = top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Focus moves only when the DOWN event was not consumed; the UP event is always sent
        // afterwards.
        if (!handled) moveFocus(top, keyCode);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private static void moveFocus(View root, int keyCode) {
        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            // Keys other than the four arrows never move focus.
            default: return;
        }
        View focused = root.findFocus();
        // With nothing focused, the root's default focus is restored instead.
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null && next != focused && root instanceof ViewGroup) {
            Rect rect = new Rect();
            // The focused view's rect is carried into next's coordinates, so that requestFocus
            // knows where the focus came from.
            focused.getFocusedRect(rect);
            ((ViewGroup) root).offsetDescendantRectToMyCoords(focused, rect);
            ((ViewGroup) root).offsetRectIntoDescendantCoords(next, rect);
            next.requestFocus(direction, rect);
        }
    }

    /** A GET to the stand-in with a user's token, as the app's screens read it; "" when it refuses. */
    public static String standIn(String path, String token) {
        try {
            // The base URL comes from the rophimm.moviesApiUrl system property.
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("rophimm.moviesApiUrl") + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Any IOException gives "", including getInputStream's for an HTTP status of 400 or
            // above.
            return "";
        }
    }

    /** The TV login code shown on the login screen, its six characters read together. */
    public static String tvCode(Activity activity) {
        StringBuilder code = new StringBuilder();
        // Views missing from the current layout are skipped, so on another screen the result is
        // shorter or empty.
        for (int id : new int[]{R.id.textCode1, R.id.textCode2, R.id.textCode3, R.id.textCode4, R.id.textCode5, R.id.textCode6}) {
            TextView view = activity.findViewById(id);
            if (view != null) code.append(view.getText());
        }
        return code.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        try {
            // WindowManagerGlobal is hidden API, so it is reached by reflection; mViews holds
            // every window root that was added, in the order of adding.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Copied, so that dropping hidden roots leaves the window manager's own list
            // untouched.
            List<View> list = new ArrayList<>((List<View>) views.get(instance));
            list.removeIf(v -> !v.isShown());
            return list;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (!view.isShown()) return;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The shown view under view with exactly that text, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) return null;
        // An exact match, unlike shows: contentEquals compares the whole CharSequence.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first; the first match in child order is returned.
                View v = find(group.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
