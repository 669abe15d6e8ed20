/*
 * Overlay that stacks two caption lines at the bottom of the player. The primary line is rebuilt
 * from the player's Cue list by setCues. The secondary line is looked up by updateSecondary from a
 * stored list of timed SecondaryCue entries, using the playback position the caller passes in.
 * Nothing here reads the player, so the caller must call setSecondaryCues once and then call
 * updateSecondary as the position moves. applyConfig resizes both lines, raises the block with
 * bottom padding and shifts the primary line above the secondary one; setEnableDualSub shows or
 * hides the whole overlay, which starts hidden.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;

import com.tv.rophimm.R;
import com.tv.rophimm.data.PlayerConfig;
import com.tv.rophimm.data.SubtitlePosition;
import com.tv.rophimm.data.SubtitleSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay hiển thị phụ đề kép (dòng chính từ cue của player + dòng phụ theo thời gian).
 */
public class RoDualCaptionsView extends FrameLayout {

    private TextView primaryText;
    private TextView secondaryText;

    /** Bật phụ đề kép; khi tắt cả view và dòng phụ đều bị ẩn. Mặc định tắt. */
    private boolean enableDualSub = false;

    /**
     * One timed secondary line; updateSecondary treats startMs as inclusive and endMs as
     * exclusive.
     */
    public static class SecondaryCue {
        public final long startMs;
        public final long endMs;
        public final String text;

        public SecondaryCue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    /**
     * Holds its own copy of the element references given to setSecondaryCues and is searched in
     * list order.
     */
    private final List<SecondaryCue> secondaryCues = new ArrayList<>();

    public RoDualCaptionsView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RoDualCaptionsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoDualCaptionsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        setClickable(false);
        setFocusable(false);

        primaryText = new TextView(context);
        primaryText.setTextColor(Color.WHITE);
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_48));
        primaryText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        primaryText.setIncludeFontPadding(false);

        secondaryText = new TextView(context);
        secondaryText.setTextColor(Color.WHITE);
        // The secondary line is 84% of the primary size, so a 48 px primary gives about 40.3 px;
        // applyConfig keeps the same ratio.
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp_48) * 0.84f);
        secondaryText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        secondaryText.setIncludeFontPadding(false);

        // Both children get the same bottom-centre gravity, so they overlap until applyConfig
        // translates the primary line upward.
        LayoutParams lpPrimary = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpPrimary.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        LayoutParams lpSecondary = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpSecondary.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        addView(primaryText, lpPrimary);
        addView(secondaryText, lpSecondary);
        // The overlay starts GONE and shows nothing until setEnableDualSub(true) is called.
        setEnableDualSub(false);
    }

    public void setEnableDualSub(boolean enable) {
        enableDualSub = enable;
        // Hiding this whole view also hides the primary line, so while dual subtitles are off no
        // captions are drawn here at all.
        setVisibility(enable ? VISIBLE : GONE);
        if (secondaryText != null) {
            secondaryText.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    public boolean isEnableDualSub() {
        return enableDualSub;
    }

    /**
     * Không dùng player; chỉ giữ API.
     */
    public void setPlayer(@Nullable ExoPlayer player) {
    }

    public void setCues(@Nullable List<Cue> cues) {
        if (primaryText == null) {
            return;
        }
        primaryText.setText(cuesToText(cues));
    }

    /**
     * Áp style (màu/size/position) phụ đề từ PlayerConfig.
     */
    public void applyConfig(@Nullable PlayerConfig config, @Nullable Context context) {
        if (config == null || context == null || primaryText == null || secondaryText == null) {
            return;
        }

        // A missing size setting falls back to scale 1, which is the plain sp_48 size.
        float sizeScale = 1f;
        SubtitleSize sizeEnum = config.getSubSize();
        if (sizeEnum != null) {
            sizeScale = sizeEnum.getScale();
        }
        float primarySizePx = getResources().getDimension(R.dimen.sp_48) * sizeScale;
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, primarySizePx);
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, primarySizePx * 0.84f);

        SubtitlePosition positionEnum = config.getSubPosition();
        if (positionEnum == null) {
            positionEnum = SubtitlePosition.LOW;
        }
        // Each position step lifts the block by one more dp_50. For example, ordinal 2 with dp_50
        // at 50 px gives 3 × 50 = 150 px of bottom padding, and even the lowest ordinal lifts by
        // one step.
        int lifted = (positionEnum.ordinal() + 1) * getResources().getDimensionPixelSize(R.dimen.dp_50);
        setPadding(0, 0, 0, lifted);

        // Read after the new text size is set, so the shift matches the resized secondary line.
        float secondaryGapPx = secondaryText.getLineHeight();
        // Moves the primary line up by the secondary line's height so it sits above the secondary
        // line instead of covering it.
        primaryText.setTranslationY(-secondaryGapPx);
        secondaryText.setTranslationY(0f);

        int color = config.getSubColor();
        // Both 0 and pure white are replaced by the colorWhite resource.
        if (color == 0 || color == Color.WHITE) {
            color = ContextCompat.getColor(context, R.color.colorWhite);
        }
        primaryText.setTextColor(color);
        secondaryText.setTextColor(color);
    }

    public void setSecondaryCues(@NonNull List<SecondaryCue> cues) {
        // Replaces the previous list rather than appending to it.
        secondaryCues.clear();
        secondaryCues.addAll(cues);
    }

    public void updateSecondary(long positionMs) {
        // An empty cue list clears the secondary line so that old text does not stay on screen.
        if (secondaryText == null || secondaryCues.isEmpty()) {
            if (secondaryText != null) {
                secondaryText.setText("");
            }
            return;
        }

        String text = "";
        for (SecondaryCue cue : secondaryCues) {
            // First match wins. For a cue from 1000 to 3000, positions 1000 and 2999 show it but
            // 3000 does not. If no cue matches, the empty string clears the line.
            if (positionMs >= cue.startMs && positionMs < cue.endMs) {
                text = cue.text;
                break;
            }
        }
        secondaryText.setText(text);
    }

    /**
     * Skips null cues and cues with null text, and puts a newline only between appended texts, so
     * A, null, C gives "A\nC". Building a String drops any text styling spans.
     */
    private static CharSequence cuesToText(@Nullable List<Cue> cues) {
        if (cues == null || cues.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Cue cue : cues) {
            if (cue == null || cue.text == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(cue.text);
        }
        return sb.toString();
    }
}
