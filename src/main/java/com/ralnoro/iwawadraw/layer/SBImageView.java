package com.ralnoro.iwawadraw.layer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;


import res.DrawableRes;

/**
 * Image view that shrinks briefly and springs back on each tap, and can hold the click until that
 * animation finishes.
 */
public class SBImageView extends AppCompatImageView {
    public ValueAnimator animator;
    public View.OnClickListener clickListener = null;
    public boolean deferClickToAnimEnd = true;
    public boolean animateOnClick = true;

    public SBImageView(final Context context) {
        super(context);
        init();
    }

    public final void setupAnimator() {
        // Scale runs 1.0 to 0.8 in 80 ms, then reverses once, so a full press takes about 160 ms.
        this.animator = ValueAnimator.ofFloat(1.0F, 0.8F);
        this.animator.setDuration(80L);
        this.animator.setRepeatMode(ValueAnimator.REVERSE);
        this.animator.setRepeatCount(1);
        this.animator.addUpdateListener(new InvalidateListener());
        this.animator.addListener(new ClickEndAnimator());
    }

    public final void setupView() {
        setClickable(true);
        setFocusable(true);
        setBackgroundResource(DrawableRes.BACKGROUND);
    }

    public final void init() {
        setupView();
        setupAnimator();
    }

    public SBImageView(final Context context,
                       final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Scale is applied only while the animation runs, pivoted on the view centre so it shrinks
        // in place.
        if (this.animator.isStarted()) {
            float p = (float) this.animator.getAnimatedValue();
            canvas.scale(p, p, getWidth() / 2, getHeight() / 2);
        }
        super.onDraw(canvas);
    }

    /**
     * Sets the enabled state and dims the view while it is disabled.
     *
     * @param enabled the enabled state of the button
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.3f);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The framework only ever sees the wrapper; the caller's listener is kept and called from
        // the wrapper or from the animation end. A null listener clears the wrapper too.
        super.setOnClickListener(listener == null ? null : new AnimatedClickListener());
        this.clickListener = listener;
    }

    public class AnimatedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (animateOnClick) {
                animator.start();
            }
            // With deferral off, the listener fires at once while the press animation still plays;
            // with no animation there is no end to defer to, so it fires at once too.
            if (!deferClickToAnimEnd || !animateOnClick) {
                clickListener.onClick(view);
            }
        }
    }

    public class InvalidateListener implements
            ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // Redraw on every animated value so onDraw picks up the new scale.
            invalidate();
        }
    }

    public class ClickEndAnimator extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(final Animator animation) {
            // With deferral on, the click is delivered only after the reverse pass ends.
            if (deferClickToAnimEnd && clickListener != null) {
                clickListener.onClick(SBImageView.this);
            }
        }
    }
}
