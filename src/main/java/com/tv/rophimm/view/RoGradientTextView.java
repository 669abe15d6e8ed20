/*
 * TextView that paints its glyphs with one of two vertical linear gradients, yellow or
 * white-to-gray. The gradients are built once in the constructor, and the public flag
 * useGrayGradient picks between them on every draw.
 */
package com.tv.rophimm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class RoGradientTextView extends AppCompatTextView {
    private final LinearGradient yellowGradient;
    private final LinearGradient grayGradient;
    /**
     * Read only in onDraw; nothing here redraws the view when this flag changes.
     */
    public boolean useGrayGradient;

    public RoGradientTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);

        // Góc 90 độ -> gradient dọc
        double angle = Math.toRadians(90);
        // Both values are taken at construction time. cos(90°) makes x effectively zero, so the
        // gradient runs straight down from y = 0 to the text size at that moment, and CLAMP holds
        // the end colours beyond that point.
        float x = (float) (Math.cos(angle) * getWidth());
        float y = (float) (Math.sin(angle) * getTextSize());

        yellowGradient = new LinearGradient(
                0, 0,
                x, y,
                new int[]{
                        Color.parseColor("#FFE4A1"),
                        Color.parseColor("#FFD875")
                },
                null,
                Shader.TileMode.CLAMP
        );

        grayGradient = new LinearGradient(
                0, 0,
                x, y,
                new int[]{
                        Color.parseColor("#FFFFFF"),
                        Color.parseColor("#666666")
                },
                null,
                Shader.TileMode.CLAMP
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // The shader is set again on every draw, so the current flag value always decides the
        // gradient used.
        paint.setStyle(Paint.Style.FILL);

        if (useGrayGradient) {
            paint.setShader(grayGradient);
        } else {
            paint.setShader(yellowGradient);
        }

        super.onDraw(canvas);
    }
}
