/*
 * Hosts an ExoPlayer for remote-driven playback: video goes to a SurfaceView inside an
 * aspect-ratio frame, with controls, a skip button, a buffering spinner, error text and subtitles
 * layered over it. setPlayer wires the player to the surface, controller, dual-caption view and an
 * inner listener. That listener keeps the spinner, aspect ratio, error text and cues in step with
 * playback. Cues are kept in lastCueGroup so switching between the single and dual subtitle views
 * re-shows the current lines at once. dispatchKeyEvent sends keys first to a visible controller;
 * otherwise D-pad keys toggle playback and bring up the controls.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.AdOverlayInfo;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.tv.rophimm.R;

import java.util.ArrayList;
import java.util.List;

public class RoPlayerView extends FrameLayout implements AdViewProvider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerListener playerListener = new PlayerListener();

    private SurfaceView surfaceView;
    private AspectRatioFrameLayout contentFrame;
    private SubtitleView subtitleView;
    private RoDualCaptionsView dualCaptionsView;
    private RoControlView controller;
    private RoIntroButton skipButton;
    private CircularProgressIndicator bufferingView;
    private TextView errorMessage;
    private ImageView imageMark;
    private FrameLayout adsContainer;

    private ExoPlayer player;
    /**
     * Auto-hide delay in milliseconds, handed to the controller when showController decides the
     * controls should be visible.
     */
    private int controllerTimeout = 3000;
    private boolean isMovie = true;
    private boolean enableDualSub = false;

    private OnBackClickListener onBackClickListener;
    /**
     * Most recent cues from the player, reapplied when the subtitle mode changes. It starts as an
     * empty group so there is always something to apply.
     */
    private CueGroup lastCueGroup = CueGroup.EMPTY_TIME_ZERO;

    public RoPlayerView(Context context) {
        super(context);
        init(context);
    }

    public RoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Stored here as well as forwarded, because dispatchKeyEvent calls it directly when a visible
     * controller leaves a back press unhandled. Passing null clears it on the controller too.
     */
    public void setOnBackClickListener(OnBackClickListener onBackClickListener) {
        this.onBackClickListener = onBackClickListener;
        RoControlView controlView = this.controller;
        if (controlView != null) {
            controlView.setOnBackClickListener(onBackClickListener != null ? () -> onBackClickListener.onBackClick() : null);
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ro_player_view, this, true);
        contentFrame = findViewById(R.id.exo_content_frame);
        subtitleView = findViewById(R.id.exo_subtitles);
        dualCaptionsView = findViewById(R.id.dualCaptionsView);
        controller = findViewById(R.id.exo_controller);
        skipButton = findViewById(R.id.buttonSkip);
        bufferingView = findViewById(R.id.exo_buffering);
        errorMessage = findViewById(R.id.exo_error_message);
        imageMark = findViewById(R.id.imageMark);
        adsContainer = findViewById(R.id.ads_container);

        // Children such as the controller or skip button get focus first; this view takes focus
        // only when none of them wants it.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        AspectRatioFrameLayout aspectRatioFrameLayout = this.contentFrame;
        if (aspectRatioFrameLayout != null) {
            aspectRatioFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The video surface is built in code and added as the first child of the content frame, so
        // the frame sizes it to the video's aspect ratio.
        SurfaceView surfaceView = new SurfaceView(context);
        this.surfaceView = surfaceView;
        surfaceView.setLayoutParams(layoutParams);
        surfaceView.setClickable(false);
        AspectRatioFrameLayout frame = this.contentFrame;
        if (frame != null) {
            frame.addView(surfaceView, 0);
        }

        // The spinner, error text and dual captions start hidden; player callbacks and
        // applyCueGroupToViews reveal them when needed.
        CircularProgressIndicator circularProgressIndicator = this.bufferingView;
        if (circularProgressIndicator != null) {
            circularProgressIndicator.setVisibility(GONE);
        }
        TextView textView = this.errorMessage;
        if (textView != null) {
            textView.setVisibility(GONE);
        }

        RoControlView roControlView = this.controller;
        if (roControlView != null) {
            roControlView.setVisibilityListener(visibility -> {
            });
        }

        RoDualCaptionsView captionsView = this.dualCaptionsView;
        if (captionsView != null) {
            captionsView.setVisibility(GONE);
        }

        // Clickable and focusable so the view itself can hold focus and receive clicks when no
        // child takes them.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Swapping players first removes the old player's listener and surface so it stops drawing
     * here. Passing the same instance returns early, so the listener is never added twice. A null
     * player leaves the view detached, with the spinner hidden and the single-line subtitles
     * cleared.
     */
    public void setPlayer(ExoPlayer newPlayer) {
        if (this.player == newPlayer) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
            this.player.clearVideoSurfaceView(surfaceView);
        }
        if (this.subtitleView != null) {
            this.subtitleView.setCues(null);
        }
        if (this.dualCaptionsView != null) {
            this.dualCaptionsView.setPlayer(newPlayer);
        }
        this.player = newPlayer;
        if (this.controller != null) {
            this.controller.setPlayer(newPlayer);
        }
        // Runs before the null check so that a null player also hides the spinner.
        updateBuffering();
        if (newPlayer != null) {
            newPlayer.setVideoSurfaceView(surfaceView);
            newPlayer.addListener(playerListener);
            updateAspectRatio();
            showController(false);
            // Reading the current cues is guarded: on a failure or a null result the empty group
            // is used, so the views always receive a non-null group.
            try {
                CueGroup currentCues = newPlayer.getCurrentCues();
                lastCueGroup = currentCues == null ? CueGroup.EMPTY_TIME_ZERO : currentCues;
            } catch (Throwable ignored) {
            }
            applyCueGroupToViews(lastCueGroup);
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * The controls are not shown while the player is idle or ended and not set to play when ready;
     * in that case an already visible controller is re-shown with a 0 timeout instead of
     * controllerTimeout. For example, a paused but ready player still shows the controls with the
     * 3000 ms timeout.
     */
    public void showController(boolean isDpadSeek) {
        RoControlView control = controller;
        if (control == null) {
            return;
        }
        boolean shouldShow = true;
        ExoPlayer p = player;
        if (p != null) {
            int state = p.getPlaybackState();
            if ((state == Player.STATE_IDLE || state == Player.STATE_ENDED) && !p.getPlayWhenReady()) {
                shouldShow = false;
            }
        }
        if (shouldShow || control.isControllerVisible()) {
            control.setShowTimeoutMs(shouldShow ? controllerTimeout : 0);
            control.show();
        }
    }

    /**
     * The ratio is width times pixel aspect ratio over height. For example, 1440x1080 at 1.333
     * gives about 1.78, the same as 1920x1080 at 1.0. An unknown size leaves the ratio at 0, which
     * the frame treats as unset.
     */
    private void updateAspectRatio() {
        ExoPlayer p = player;
        AspectRatioFrameLayout frame = contentFrame;
        if (p == null || frame == null) {
            return;
        }
        VideoSize vs = p.getVideoSize();
        int w = vs.width, h = vs.height;
        float ratio = 0f;
        if (w > 0 && h > 0) {
            ratio = (w * vs.pixelWidthHeightRatio) / h;
        }
        frame.setAspectRatio(ratio);
    }

    private void updateBuffering() {
        View v = bufferingView;
        if (v == null) {
            return;
        }
        // The spinner shows only in STATE_BUFFERING; having no player also hides it.
        boolean isBuffering = player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
        v.setVisibility(isBuffering ? VISIBLE : GONE);
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public RoDualCaptionsView getDualCaptionsView() {
        return dualCaptionsView;
    }

    public RoControlView getController() {
        return controller;
    }

    public RoIntroButton getSkipButton() {
        return skipButton;
    }

    public View getBufferingView() {
        return bufferingView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Reapplying the stored cues moves the current lines to the newly chosen view without waiting
     * for the next onCues.
     */
    public void setEnableDualSub(boolean enable) {
        this.enableDualSub = enable;
        if (dualCaptionsView != null) {
            dualCaptionsView.setEnableDualSub(enable);
        }
        applyCueGroupToViews(lastCueGroup);
    }

    /**
     * Shows one subtitle view and hides the other. In dual mode the single-line view is also
     * emptied so its old text cannot linger.
     */
    private void applyCueGroupToViews(CueGroup cueGroup) {
        if (enableDualSub) {
            if (subtitleView != null) {
                subtitleView.setCues(null);
                subtitleView.setVisibility(GONE);
            }
            if (dualCaptionsView != null) {
                dualCaptionsView.setVisibility(VISIBLE);
                dualCaptionsView.setCues(cueGroup.cues);
            }
        } else {
            if (dualCaptionsView != null) {
                dualCaptionsView.setVisibility(GONE);
            }
            if (subtitleView != null) {
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setCues(cueGroup.cues);
            }
        }
    }

    public void setMovie(boolean movie) {
        this.isMovie = movie;
    }

    public boolean isMovie() {
        return this.isMovie;
    }

    public int getResizeMode() {
        AspectRatioFrameLayout frame = contentFrame;
        // Returns 0 when there is no frame, which is the same value as the RESIZE_MODE_FIT that
        // init sets.
        return frame != null ? frame.getResizeMode() : 0;
    }

    public void setResizeMode(int resizeMode) {
        AspectRatioFrameLayout frame = contentFrame;
        if (frame != null) {
            frame.setResizeMode(resizeMode);
        }
    }

    /**
     * Switches the spinner between the two primary colors.
     */
    public void setRox(boolean rox) {
        CircularProgressIndicator v = bufferingView;
        if (v != null) {
            v.setIndicatorColor(getContext().getColor(rox ? R.color.colorPrimaryRox : R.color.colorPrimary));
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        RoControlView control = controller;
        if (control != null && control.isControllerVisible()) {
            if (control.handleKeyEvent(event)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                OnBackClickListener cb = onBackClickListener;
                if (cb != null) {
                    cb.onBackClick();
                } else {
                    control.hide();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // With the controls hidden, a D-pad or enter key-down is consumed here. While the skip
        // button is visible, keys instead go through normal dispatch so the button can take focus
        // and be pressed, unless focus sits on the controller.
        if (isDpadKey(keyCode) && event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = findFocus();
            RoIntroButton skip = skipButton;
            if (skip != null && skip.getVisibility() == VISIBLE) {
                if (focused == skipButton && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    return super.dispatchKeyEvent(event);
                }
                if (focused != controller) {
                    return super.dispatchKeyEvent(event);
                }
            }
            // Only DPAD_CENTER toggles play and pause; the other D-pad and enter keys just bring
            // up the controls. For example, center on a playing video pauses it and shows the
            // controller.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                ExoPlayer p = player;
                if (p != null) {
                    if (p.isPlaying()) {
                        p.pause();
                    } else {
                        p.play();
                    }
                }
            }
            showController(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
            return true;
        }
        // Back or escape with the controls hidden pauses playback but still returns the normal
        // dispatch result, so the host can go on handling the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_DOWN) {
            ExoPlayer p = player;
            if (p != null) {
                p.pause();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A click toggles the controls, but only once a player is set.
     */
    @Override
    public boolean performClick() {
        if (player != null) {
            RoControlView control = controller;
            if (control != null && control.isControllerVisible()) {
                control.hide();
            } else {
                showController(false);
            }
        }
        return super.performClick();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        SurfaceView sv = surfaceView;
        if (sv != null) {
            sv.setVisibility(visibility);
        }
    }

    /**
     * The controller and skip button are reported as control overlays on top of ads, and ads
     * themselves are placed in adsContainer.
     */
    @Override
    public List<AdOverlayInfo> getAdOverlayInfos() {
        List<AdOverlayInfo> list = new ArrayList<>();
        if (controller != null) {
            list.add(new AdOverlayInfo(controller, AdOverlayInfo.PURPOSE_CONTROLS));
        }
        if (skipButton != null) {
            list.add(new AdOverlayInfo(skipButton, AdOverlayInfo.PURPOSE_CONTROLS));
        }
        return list;
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return adsContainer;
    }

    /**
     * Enter keys count here too, so OK and enter presses bring up the controls the same way D-pad
     * keys do when the controls are hidden.
     */
    private static boolean isDpadKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Receives the player's callbacks once setPlayer registers it, and updates this view's fields
     * and child views directly.
     */
    private class PlayerListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            updateBuffering();
            // The aspect ratio is recomputed on reaching READY as well as on every
            // onVideoSizeChanged.
            if (playbackState == Player.STATE_READY) {
                updateAspectRatio();
            }
            // An error leaves the player idle: its message stays until the player starts again.
            if (errorMessage != null && playbackState != Player.STATE_IDLE) {
                errorMessage.setVisibility(GONE);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            updateAspectRatio();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updateBuffering();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The player's error message is shown as is and stays until a later non-idle state
            // hides it.
            if (errorMessage != null) {
                errorMessage.setText(error.getMessage());
                errorMessage.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            // Stored first so a later setEnableDualSub call can reapply these cues.
            lastCueGroup = cueGroup;
            applyCueGroupToViews(cueGroup);
            // In dual mode the caption view is also given the current playback position after each
            // cue change.
            if (enableDualSub && dualCaptionsView != null && player != null) {
                dualCaptionsView.updateSecondary(player.getCurrentPosition());
            }
        }
    }

    /**
     * Callback for a back press that a visible controller did not handle.
     */
    public interface OnBackClickListener {
        void onBackClick();
    }
}
