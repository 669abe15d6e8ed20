/*
 * Draws up to three stacked rounded bars: the full-width track every time, then the buffered and
 * played bars, whose widths are their share of the duration. The setters clamp negative values to
 * zero and call invalidate, so the next onDraw uses the new values. While the duration is unknown,
 * only the track shows.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.tv.rophimm.R;

/**
 * The player's progress bar: a track, the buffered part and the played part, drawn as rounded
 * bars. RoControlView feeds it the duration and the positions; it takes no input itself.
 */
public class RoTimeBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bufferedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * All three are in milliseconds and never negative once set through the setters.
     */
    private long durationMs;
    private long positionMs;
    private long bufferedMs;

    public RoTimeBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.colorWhite15));
        bufferedPaint.setColor(ContextCompat.getColor(context, R.color.colorTextGray));
        playedPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        setFocusable(false);
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = Math.max(0, durationMs);
        invalidate();
    }

    public void setProgress(long positionMs, long bufferedMs) {
        this.positionMs = Math.max(0, positionMs);
        this.bufferedMs = Math.max(0, bufferedMs);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // Half the content height as the corner radius makes both ends fully round.
        float radius = (bottom - top) / 2f;
        drawBar(canvas, left, right, top, bottom, radius, 1f, trackPaint);
        // A zero duration skips both bars, which also keeps fraction from dividing by zero.
        if (durationMs <= 0) return;
        drawBar(canvas, left, right, top, bottom, radius, fraction(bufferedMs), bufferedPaint);
        // The played bar is drawn after the buffered one, so it sits on top where they overlap.
        drawBar(canvas, left, right, top, bottom, radius, fraction(positionMs), playedPaint);
    }

    private float fraction(long ms) {
        // 90000 ms of 120000 gives 0.75. A value past the duration is capped at 1, so no bar is
        // wider than the track.
        return Math.min(1f, ms / (float) durationMs);
    }

    private void drawBar(Canvas canvas, float left, float right, float top, float bottom, float radius,
                         float fraction, Paint paint) {
        // A zero fraction draws nothing instead of a zero-width rounded rect.
        if (fraction <= 0f) return;
        // The width scales the space between the paddings: a fraction of 0.75 on 400 px starting
        // at left 16 ends at 316.
        rect.set(left, top, left + (right - left) * fraction, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
