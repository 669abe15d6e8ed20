/*
 * Shows a loading icon that spins continuously while the view is attached to a window.
 */
package com.tv.rophimm.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.tv.rophimm.R;

public class RoLoadingView extends AppCompatImageView {
    private final ObjectAnimator rotationAnimator;

    public RoLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // With a single value, the start is read from the view (0 here). Each 1.5 s cycle
        // therefore turns from 0 to 359 degrees at constant speed and then restarts.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, ImageView.ROTATION, 359f);
        animator.setDuration(1500L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        this.rotationAnimator = animator;
        setImageResource(R.drawable.ic_loading);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.rotationAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detaching so the endless animator stops updating a view that is no
        // longer on screen.
        this.rotationAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
