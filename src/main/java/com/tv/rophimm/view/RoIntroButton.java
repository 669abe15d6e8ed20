/*
 * RoButton variant for skip prompts during playback. setState switches between the skip-intro and
 * skip-outro looks, and the two ad methods show a countdown or a skip-ad label. Each method sets
 * the text, text colour and background, and then either clears the compound drawables or sets an
 * end icon, so switching states does not keep the previous look.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.tv.rophimm.R;

public class RoIntroButton extends RoButton {
    private boolean isOutro;
    private long outroStartMs;

    public RoIntroButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * noNextEpisode only matters when isOutro is true; it picks the label without the next icon
     * over the one with it.
     */
    public void setState(boolean isOutro, boolean noNextEpisode) {
        this.isOutro = isOutro;
        if (!isOutro) {
            setText(R.string.label_skip_intro);
            setBackgroundResource(R.drawable.bg_skip_intro);
            setTextColor(ContextCompat.getColorStateList(getContext(), R.color.color_state_white34_white));
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            setTextColor(Color.BLACK);
            setBackgroundResource(R.drawable.bg_skip_outro);
            if (noNextEpisode) {
                setText(R.string.label_skip_after);
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {

                setText(R.string.label_skip_outro);
                setIconEnd(R.drawable.ic_player_next);
            }
        }
    }

    public void setAdSkipState(int secondsLeft) {
        setTextColor(Color.BLACK);
        setBackgroundResource(R.drawable.bg_skip_outro);
        // For example, secondsLeft 5 shows "Bỏ qua sau 5". The caller must call this again for
        // each new count.
        setText("Bỏ qua sau " + secondsLeft);
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    public void setAdSkippableState() {
        setTextColor(Color.BLACK);
        setBackgroundResource(R.drawable.bg_skip_outro);
        setText("Bỏ qua quảng cáo");
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
    public void setOutroStartMs(long outroStartMs){
        this.outroStartMs = outroStartMs;
    }
}
