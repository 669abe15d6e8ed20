/*
 * A TV-style player overlay that inflates its own control layout, stays GONE until show() is
 * called, and drives the ExoPlayer passed to setPlayer. One main-thread Handler runs three delayed
 * tasks: an auto-hide after showTimeoutMs, a timeline refresh loop that keeps going only while the
 * overlay is visible, and an idle exit from thumbnail seek mode. Button clicks are forwarded to
 * listeners the host registers. handleKeyEvent, which the host must feed with its key events,
 * switches between normal control and a dpad seek mode built on a DpadRecyclerView of thumbnails.
 * With no thumbnails, left/right seek 10 seconds instead.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import com.rubensousa.dpadrecyclerview.DpadRecyclerView;
import com.tv.rophimm.R;

public class RoControlView extends ConstraintLayout {
    /**
     * Stays null until set; the back click lambda reads it at click time, so a null listener makes
     * back clicks do nothing.
     */
    private OnBackClickListener onBackClickListener;
    private View.OnClickListener onSettingsClick;

    /**
     * Because the click wiring in init reads the field lazily, this can be called before or after
     * construction finishes and replacing it needs no rewiring.
     */
    public void setOnBackClickListener(OnBackClickListener listener) {
        this.onBackClickListener = listener;
    }

    public void setOnSettingsClickListener(View.OnClickListener listener) {
        this.onSettingsClick = listener;
    }

    // Các component UI
    private RoButton buttonSetting;
    /**
     * These views are looked up in init and can be null when the layout lacks the id, so every use
     * below checks for null first.
     */
    private RoButton buttonAudioTrack;
    private RoButton buttonSubtitleTrack;
    private RoButton buttonEpisodeList;
    private RoButton buttonNextEpisode;
    private RoIntroButton buttonControlSkip;
    private View imageBack;
    private AppCompatImageButton buttonPlayPause;
    private TextView textPlayPause;
    private TextView textPosition;
    private TextView textDuration;
    private RoTimeBar timeBar;
    private TextView textTitle;
    private TextView textSeasonEpisode;

    /**
     * The four track and episode listeners work like the back listener: each button's lambda reads
     * its field on every click, so setting one later takes effect at once.
     */
    public void setOnAudioTrackClickListener(OnClickListener listener) { this.onAudioTrackClick = listener; }

    public void setOnSubtitleTrackClickListener(OnClickListener listener) { this.onSubtitleTrackClick = listener; }

    public void setOnEpisodeListClickListener(OnClickListener listener) { this.onEpisodeListClick = listener; }

    public void setOnNextEpisodeClickListener(OnClickListener listener) { this.onNextEpisodeClick = listener; }

    // Dpad-seek overlay
    private DpadRecyclerView dpadSeek;
    /**
     * Shown and hidden together with dpadSeek by enterDpadSeekMode and exitDpadSeekMode.
     */
    private View dpadOverlay;

    // State
    private boolean isVisible = false;
    private OnClickListener onAudioTrackClick;
    private OnClickListener onSubtitleTrackClick;
    private OnClickListener onEpisodeListClick;
    private OnClickListener onNextEpisodeClick;
    /**
     * Shared delay for both auto-hide and the seek idle exit; each post is guarded by
     * showTimeoutMs > 0, so zero or a negative value disables both timers.
     */
    private int showTimeoutMs = 3000; // 3 giây
    /**
     * True only between enterDpadSeekMode and exitDpadSeekMode; it stops auto-hide and routes keys
     * to the seek branch of handleKeyEvent.
     */
    private boolean inDpadSeekMode = false;

    // Thumbnails
    private SeekThumbnailAdapter seekAdapter;

    // Player reference
    private ExoPlayer player;

    // Handlers
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Returns early while seek mode is on, so a hide that was already queued cannot close the
     * overlay mid-seek; exitDpadSeekMode posts it again.
     */
    private final Runnable hideRunnable = () -> {
        if (inDpadSeekMode) return;
        hide();
    };

    // Exit dpad seek mode when idle
    private final Runnable seekIdleRunnable = this::exitDpadSeekMode;

    // Progress update loop
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself only while a player exists and the overlay is visible,
            // so hide() or a null player ends the chain and show() must start it again.
            if (player == null) return;
            if (!isControllerVisible()) return;
            updateTimeline();
            // Refreshes every second while playing so the clock ticks; when paused or buffering it
            // polls every two seconds.
            long delay = (player.isPlaying()) ? 1000 : 2000;
            handler.postDelayed(this, delay);
        }
    };

    // Listener tracking
    private VisibilityListener visibilityListener;

    /**
     * show() and hide() call this only on a real change between VISIBLE and GONE, not on every
     * show() call.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    public interface OnBackClickListener {
        void onBackClick();
    }

    /**
     * setPlayer registers this listener, keeping the icon and timeline in step with player-side
     * changes; updateTimeline writes the text views even while the overlay is hidden.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updatePlayPauseButton();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            updatePlayPauseButton();
            updateTimeline();
        }
    };

    /**
     * All three constructors end in init, so each gives the same inflated layout, hidden state and
     * click wiring.
     */
    public RoControlView(Context context) {
        super(context);
        init(context);
    }

    public RoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot is true, so the inflated views join this layout and the findViewById calls
        // below can find them.
        LayoutInflater.from(context).inflate(R.layout.ro_player_control_view, this, true);

        // ─── Tìm các view trong layout ───
        buttonPlayPause     = findViewById(R.id.exo_play_pause);
        textPosition        = findViewById(R.id.exo_position);
        textDuration        = findViewById(R.id.exo_duration);
        timeBar             = findViewById(R.id.exo_progress);
        textTitle           = findViewById(R.id.textTitle);
        textSeasonEpisode   = findViewById(R.id.textSeasonAndEpisode);
        imageBack           = findViewById(R.id.imageBack);
        buttonSetting       = findViewById(R.id.buttonPlayerSetting);
        buttonAudioTrack    = findViewById(R.id.buttonAudioTrack);
        buttonSubtitleTrack = findViewById(R.id.buttonSubtitleTrack);
        buttonEpisodeList   = findViewById(R.id.buttonEpisodeList);
        buttonNextEpisode   = findViewById(R.id.buttonNextEpisode);
        buttonControlSkip   = findViewById(R.id.buttonControlSkip);
        textPlayPause       = findViewById(R.id.exo_text_play_pause);

        // Dpad-seek overlay
        dpadSeek = findViewById(R.id.exo_dpad_seek);
        dpadOverlay = findViewById(R.id.exo_dpad_overlay);

        // Mặc định ẩn
        setVisibility(View.GONE);

        // Edge-to-edge gradient background
        setBackgroundResource(R.drawable.bg_gradient_edge_player);

        // Focus handling
        setFocusable(true);
        setFocusableInTouchMode(true);
        // FOCUS_AFTER_DESCENDANTS makes the container take focus only when none of its children
        // takes it, so child buttons receive dpad focus first.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);


        if (buttonSetting != null) {
            buttonSetting.setOnClickListener(v -> {
                if (onSettingsClick != null) onSettingsClick.onClick(v);
            });
        }

        if (imageBack != null) {
            imageBack.setOnClickListener(v -> {
                if (onBackClickListener != null) onBackClickListener.onBackClick();
            });
        }

        // Set click listeners
        if (buttonPlayPause != null) {
            // Does nothing without a player; the icon is refreshed directly here rather than
            // waiting for the onIsPlayingChanged callback.
            buttonPlayPause.setOnClickListener(v -> {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    // Cập nhật UI ngay lập tức
                    updatePlayPauseButton();
                }
            });
        }

        // Mỗi lần click các nút đều được forward đến listener bên ngoài.
        if (buttonAudioTrack != null) {
            buttonAudioTrack.setOnClickListener(v -> {
                if (onAudioTrackClick != null) onAudioTrackClick.onClick(v);
            });
        }
        if (buttonSubtitleTrack != null) {
            buttonSubtitleTrack.setOnClickListener(v -> {
                if (onSubtitleTrackClick != null) onSubtitleTrackClick.onClick(v);
            });
        }
        if (buttonEpisodeList != null) {
            buttonEpisodeList.setOnClickListener(v -> {
                if (onEpisodeListClick != null) onEpisodeListClick.onClick(v);
            });
        }
        if (buttonNextEpisode != null) {
            buttonNextEpisode.setOnClickListener(v -> {
                if (onNextEpisodeClick != null) onNextEpisodeClick.onClick(v);
            });
        }
    }

    /**
     * Gán adapter thumbnail cho dpad_seek.
     */
    public void setSeekAdapter(SeekThumbnailAdapter adapter) {
        // The adapter must be non-null because the click listener is set on it directly. The
        // handler checks the player at click time, so the adapter can be set before setPlayer. A
        // thumbnail click seeks to its positionMs, refreshes the timeline and leaves seek mode.
        this.seekAdapter = adapter;
        adapter.setOnSeekClickListener((position, item) -> {
            if (player != null && item != null) {
                player.seekTo(item.positionMs);
                updateTimeline();
                exitDpadSeekMode();
            }
        });
        if (dpadSeek != null) dpadSeek.setAdapter(adapter);
    }

    /**
     * Gán player và đăng ký listener.
     */
    public void setPlayer(ExoPlayer player) {
        // The listener is removed from the old player before the swap so it stops calling into
        // this view; passing null detaches and registers nothing.
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            // Syncs the icon and times at once instead of waiting for the first player callback.
            updatePlayPauseButton();
            updateTimeline();
        }
    }

    /**
     * Lấy player hiện tại.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Hiện controls overlay.
     */
    public void show() {
        int previousVisibility = getVisibility();
        if (previousVisibility != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(View.VISIBLE);
            }
        }
        updatePlayPauseButton();
        updateTimeline();
        // Removing before posting keeps at most one pending refresh and one pending hide across
        // repeated show() calls. Example: show at t=0 with a 3000 ms timeout refreshes at 500 ms
        // and hides at 3000 ms unless a key press or another show() resets the timer.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 500);
        handler.removeCallbacks(hideRunnable);
        if (showTimeoutMs > 0) {
            handler.postDelayed(hideRunnable, showTimeoutMs);
        }
        // Yêu cầu focus vào nút play/pause khi controls xuất hiện để nhận key code
        if (buttonPlayPause != null) {
            // The post defers focusing until after the visibility change above; play/pause must
            // hold focus for handleKeyEvent's left/right and center branches to apply.
            buttonPlayPause.post(() -> {
                buttonPlayPause.requestFocus();
            });
        }
    }

    /**
     * Ẩn controls overlay.
     */
    public void hide() {
        // Does nothing when already hidden. The pending hide and the progress loop are cancelled
        // so neither runs against a hidden overlay.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            handler.removeCallbacks(hideRunnable);
            handler.removeCallbacks(progressRunnable);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(View.GONE);
            }
        }
    }

    /**
     * Kiểm tra controls có đang hiển thị không.
     */
    public boolean isControllerVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Đặt timeout ẩn tự động (ms). 0 = không tự ẩn.
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        // Affects only timers posted afterwards; a hide already queued keeps its old delay.
        this.showTimeoutMs = showTimeoutMs;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /**
     * Đăng ký listener khi visibility thay đổi.
     */
    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Đặt tiêu đề video hiển thị trên top bar.
     */
    public void setTitle(String title) {
        if (textTitle != null) {
            textTitle.setText(title);
        }
    }

    /**
     * Đặt chuỗi hiển thị season và episode trên top bar (ví dụ: "S1 · Ep 3").
     * Ẩn TextView khi chuỗi rỗng/null.
     */
    public void setSeasonAndEpisode(String seasonEpisodeText) {
        // The text is always set, but the view is GONE for null or empty input, so no empty label
        // takes space on the top bar.
        if (textSeasonEpisode != null) {
            textSeasonEpisode.setText(seasonEpisodeText);
            textSeasonEpisode.setVisibility(
                    seasonEpisodeText != null && !seasonEpisodeText.isEmpty()
                            ? View.VISIBLE : View.GONE
            );
        }
    }

    // --- Public accessors for external wiring ---
    public View getImageBack() {
        // These accessors return the views found in init, which can be null when the layout lacks
        // the id.
        return imageBack;
    }
    public RoButton getButtonNextEpisode() {
        return buttonNextEpisode;
    }
    public RoButton getButtonEpisodeList() {
        return buttonEpisodeList;
    }
    public RoButton getButtonSubtitleTrack() {
        return buttonSubtitleTrack;
    }
    public RoButton getButtonAudioTrack() {
        return buttonAudioTrack;
    }
    public RoIntroButton getButtonControlSkip() {
        return buttonControlSkip;
    }
    public RoTimeBar getTimeBar() {
        return timeBar;
    }
    public TextView getDurationView() {
        return textDuration;
    }

    public TextView getTextPosition() {
        return textPosition;
    }

    // ------- Internal UI Update Methods ---------

    private boolean hasSeekThumbnails() {
        // Seek mode needs an adapter with at least one item; handleKeyEvent uses this to choose
        // between thumbnail seeking and the fixed 10 second jump.
        return seekAdapter != null && seekAdapter.getItemCount() > 0;
    }

    /**
     * Cập nhật icon play/pause dựa theo trạng thái player.
     */
    private void updatePlayPauseButton() {
        // Icon and label both follow isPlaying, so a paused or buffering player shows the play
        // icon.
        if (player == null || buttonPlayPause == null) return;
        boolean isPlaying = player.isPlaying();
        buttonPlayPause.setImageResource(
                isPlaying ? R.drawable.ic_exo_pause : R.drawable.ic_exo_play
        );
        if (textPlayPause != null) {
            textPlayPause.setText(
                    isPlaying ? R.string.label_pause : R.string.label_play
            );
        }
    }

    /**
     * Bật chế độ dpad-seek: hiện dpad_seek, ẩn play/pause, chuyển background sang standard.
     */
    private void enterDpadSeekMode() {
        // When any precondition fails it returns before touching state, so the flag and views stay
        // as they were.
        if (dpadSeek == null || dpadOverlay == null || player == null) return;
        if (!hasSeekThumbnails()) return;
        
        inDpadSeekMode = true;

        // Auto-hide is cancelled so the overlay stays up while seeking; seekIdleRunnable, posted
        // at the end, becomes the only timeout.
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(seekIdleRunnable);

        if (buttonPlayPause != null) buttonPlayPause.setVisibility(View.GONE);
        if (textPlayPause != null) textPlayPause.setVisibility(View.GONE);

        dpadSeek.setVisibility(View.VISIBLE);
        dpadOverlay.setVisibility(View.VISIBLE);

        setBackgroundResource(R.drawable.bg_gradient_player);

        // Scroll danh sách tới vị trí progress hiện tại để nút được highlight
        if (seekAdapter != null && seekAdapter.getItemCount() > 0) {
            // Scrolls first so the item for the current playback position gets laid out before the
            // posted step below looks up its view.
            int targetIndex = seekAdapter.getIndexForPosition(player.getCurrentPosition());
            dpadSeek.scrollToPosition(targetIndex);
        }
        
        // Posted so the scroll has been laid out before the lookup. The list takes focus first, so
        // it keeps focus when findViewByPosition returns null for an item that is not laid out.
        dpadSeek.post(() -> {
            dpadSeek.requestFocus();
            // Nếu adapter tồn tại và có dữ liệu, focus trực tiếp tới nút tại vị trí hiện tại
            if (seekAdapter != null && seekAdapter.getItemCount() > 0) {
                int targetIndex = seekAdapter.getIndexForPosition(player.getCurrentPosition());
                View targetView = null;
                if (dpadSeek.getLayoutManager() != null) {
                    targetView = dpadSeek.getLayoutManager().findViewByPosition(targetIndex);
                }
                if (targetView != null) {
                    targetView.requestFocus();
                }
            } else {
                // Không có dữ liệu thumbnail
                dpadSeek.requestFocus();
            }
        });

        // If no left/right key resets it, seek mode closes after showTimeoutMs.
        if (showTimeoutMs > 0) {
            handler.postDelayed(seekIdleRunnable, showTimeoutMs);
        }
    }

    /**
     * Tắt chế độ dpad-seek: ẩn dpad_seek, hiện lại play/pause và wipe background về edge-to-edge.
     */
    private void exitDpadSeekMode() {
        // Reached from the idle runnable, a thumbnail click, an OK key, or UP, BACK or ESCAPE. It
        // restores play/pause, returns focus to it and restarts the auto-hide timer.
        inDpadSeekMode = false;
        handler.removeCallbacks(seekIdleRunnable);

        if (dpadSeek != null) dpadSeek.setVisibility(View.GONE);
        if (dpadOverlay != null) dpadOverlay.setVisibility(View.GONE);

        if (buttonPlayPause != null) buttonPlayPause.setVisibility(View.VISIBLE);
        if (textPlayPause != null) textPlayPause.setVisibility(View.VISIBLE);

        setBackgroundResource(R.drawable.bg_gradient_edge_player);

        if (buttonPlayPause != null) buttonPlayPause.requestFocus();

        if (showTimeoutMs > 0) {
            handler.postDelayed(hideRunnable, showTimeoutMs);
        }
    }

    /**
     * ExoPlayer reports an unknown duration as a negative constant, which formatTime shows as
     * "00:00"; the time bar is updated only once duration is positive.
     */
    private void updateTimeline() {
        if (player == null) return;

        long position = player.getCurrentPosition();
        long duration = player.getDuration();

        if (textPosition != null) {
            textPosition.setText(formatTime(position));
        }
        if (textDuration != null) {
            textDuration.setText(formatTime(duration));
        }

        if (timeBar != null && duration > 0) {
            timeBar.setDurationMs(duration);
            long buffered = player.getBufferedPosition();
            timeBar.setProgress(position, buffered);
        }
    }

    /**
     * Walks up the parent chain from child and returns true when it meets parent, including when
     * child is parent itself. It stops at the first non-View parent, such as the window root, and
     * a null child gives false.
     */
    private static boolean isDescendantOf(View parent, View child) {
        while (child != null) {
            if (child == parent) return true;
            if (child.getParent() instanceof View) {
                child = (View) child.getParent();
            } else {
                child = null;
            }
        }
        return false;
    }

    /**
     * Splits whole seconds into h:mm:ss. Example: 3,725,000 ms is 3725 s, so 1 h, 2 min, 5 s gives
     * "1:02:05", while 65,000 ms gives "01:05". Negative input gives "00:00".
     */
    private String formatTime(long ms) {
        if (ms < 0) return "00:00";
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    // ─── Key event handling ───────────────────────────────────────────────

    /**
     * Điều phối key events từ Activity.
     * Khi đang ở dpad_seek mode:
     *   - LEFT/RIGHT: chỉ reset idle timer, giữ DpadRecyclerView nhận focus.
     *   - OK (23/66/160): seek đến item đang focus.
     *   - DPAD_UP (19)/BACK (4)/ESCAPE (111): exit dpad mode.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // Only key-down events are handled; key-ups return false so the host can process them.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int keyCode = event.getKeyCode();

        // Without a player no key is consumed, not even media keys.
        if (player == null) return false;

        // Reset timer ẩn mỗi khi controls đang hiện
        if (getVisibility() == VISIBLE && showTimeoutMs > 0) {
            // Any key-down while visible pushes the auto-hide back, even a key that is not handled
            // below.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, showTimeoutMs);
        }

        // The seek branch runs only in seek mode while focus is inside the list, checked three
        // ways; if focus has left the list, keys fall through to normal handling.
        if (inDpadSeekMode && dpadSeek != null
                && (dpadSeek.hasFocus()
                || (dpadSeek.getChildCount() > 0 && dpadSeek.getFocusedChild() != null)
                || isDescendantOf(dpadSeek, getRootView().findFocus()))) {
            // Trong dpad mode, điều khiển seek bằng dpad
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Chỉ reset idle timer - DpadRecyclerView tự xử lý dịch chuyển focus
                handler.removeCallbacks(seekIdleRunnable);
                if (showTimeoutMs > 0) {
                    handler.postDelayed(seekIdleRunnable, showTimeoutMs);
                }
                // Returning false lets the key continue to DpadRecyclerView, which moves focus
                // between thumbnails.
                return false; // Để DpadRecyclerView xử lý dịch chuyển thumbnail
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Seek đến thumbnail đang focus
                View focused = getRootView().findFocus();
                if (focused != null && isDescendantOf(dpadSeek, focused)) {
                    // Tìm item view con trực tiếp của dpadSeek
                    View itemView = focused;
                    // Climbs from the focused view to the direct child of dpadSeek, because
                    // getChildViewHolder expects a direct child.
                    while (itemView != null && itemView.getParent() != dpadSeek) {
                        itemView = (View) itemView.getParent();
                    }
                    if (itemView != null && seekAdapter != null) {
                        RecyclerView.ViewHolder holder = dpadSeek.getChildViewHolder(itemView);
                        if (holder != null) {
                            // The holder's adapter position picks the thumbnail item; if the
                            // adapter returns null for it, no seek happens.
                            int pos = holder.getAdapterPosition();
                            SeekThumbnailAdapter.ThumbItem item = seekAdapter.getItemAt(pos);
                            if (item != null) {
                                player.seekTo(item.positionMs);
                                updateTimeline();
                                // Reset timer sau khi positioning
                                handler.removeCallbacks(hideRunnable);
                                if (showTimeoutMs > 0) {
                                    handler.postDelayed(hideRunnable, showTimeoutMs);
                                }
                            }
                        }
                    }
                }
                // Seek mode ends on OK whether or not a seek happened, and the key is consumed.
                exitDpadSeekMode();
                return true;
            }
            // UP, BACK and ESCAPE only leave seek mode and are consumed, so BACK does not also
            // close the player screen.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                exitDpadSeekMode();
                return true;
            }
        }

        // Khi nút play/pause đang focus và nhấn LEFT/RIGHT → bật dpad mode
        if (buttonPlayPause != null && buttonPlayPause.isFocused()
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Left/right on a focused play/pause button either opens thumbnail seek mode or jumps
            // 10 seconds; the key is consumed either way.
            if (hasSeekThumbnails()) {
                enterDpadSeekMode();
            } else {
                // Nếu không có thumbnail, seek 10s theo hướng nhấn
                long pos = player.getCurrentPosition();
                long dur = player.getDuration();
                // Example: at 5,000 ms, LEFT gives -5,000, clamped to 0. At 95,000 ms with a
                // 100,000 ms duration, RIGHT gives 105,000, clamped to 100,000. With an unknown
                // duration only the lower bound applies.
                long newPos = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ? (pos - 10000) : (pos + 10000);
                if (dur > 0) {
                    newPos = Math.max(0, Math.min(newPos, dur));
                } else {
                    newPos = Math.max(0, newPos);
                }
                player.seekTo(newPos);
                updateTimeline();
            }
            return true;
        }

        // Nút play/pause đang focus → xử lý play/pause
        if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                && buttonPlayPause != null && buttonPlayPause.isFocused()) {
            // This toggle applies only when play/pause has focus; show() then restarts the hide
            // timer and the progress loop. Otherwise MEDIA_PLAY_PAUSE falls through to return
            // false.
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
            updatePlayPauseButton();
            show();
            return true;
        }

        // Media keys
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Dedicated play and pause keys work regardless of focus or overlay visibility and do
            // not show the overlay.
            player.play();
            updatePlayPauseButton();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            player.pause();
            updatePlayPauseButton();
            return true;
        }

        // Other keys are left to the host and to normal focus navigation.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels all three pending tasks so none of them runs after the view leaves the window.
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(seekIdleRunnable);
        handler.removeCallbacks(progressRunnable);
    }
}
