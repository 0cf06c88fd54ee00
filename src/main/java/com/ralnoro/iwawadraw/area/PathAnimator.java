/*
 * Drives SvgView's percent property through the keyframes 0, 0.5, 0.8 and 1 with an
 * ObjectAnimator. Builder-style setters take the duration (3000 ms unless changed) and the start
 * delay, and start() applies them. Stopping goes through the cancelled flag: animatorCancel sets
 * it and cancels a running animation, and the per-frame update listener that start installs
 * cancels the run and resets percent to 0 once it sees the flag. setEndListener registers one
 * adapter that forwards end events to the current EndListener.
 */
package com.ralnoro.iwawadraw.area;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

/**
 * 驱动 SvgView 的 percent 属性的路径动画
 */
public final class PathAnimator {
  private final SvgView svgView;
  private long duration;
  private int startDelay;
  private ObjectAnimator objectAnimator;
  private StartListener startListener;
  private EndListener endListener;
  private Interpolator interpolator;
  private PathAnimatorListener listener;
  private boolean cancelled;

  public PathAnimator(SvgView svgView) {
    this.svgView = svgView;
    this.duration = 3000;
    // Keyframes are spread evenly in time, so at 3000 ms percent reaches 0.5 at 1000 ms and 0.8 at
    // 2000 ms; the property name needs the setPercent(float) that SvgView provides.
    objectAnimator = ObjectAnimator.ofFloat(svgView, "percent",
            new float[] { 0.0F, 0.5F, 0.8F, 1.0F });
  }

  public interface StartListener{
    void onStart();
  }
  public interface EndListener{
    void onAnimationEnd();
  }

  /**
   * Runs every frame and, once the flag is set, stops the animator and puts the path back at 0.
   */
  private static final void handleUpdate(PathAnimator pathAnimator, ValueAnimator valueAnimator) {
    if (pathAnimator.cancelled) {
      valueAnimator.cancel();
      System.out.println("onDraw---------------------------开始7");
      pathAnimator.svgView.setPercent(0.0F);
    }
  }

  /**
   * isRunning is false during the start delay, so at that point only the flag is set and the
   * update listener stops the run on its first frame. Cancelling a running animator also triggers
   * onAnimationEnd, so the end listener fires.
   */
  public void animatorCancel() {
    if (this.objectAnimator.isRunning()) {
      this.objectAnimator.cancel();
    }
    cancelled = true;
  }

  public PathAnimator setStartDelay(int startDelay) {
    this.startDelay = startDelay;
    return this;
  }

  public final PathAnimator setEndListener(EndListener endListener) {
    this.endListener = endListener;
    // The adapter is added only once; later calls just swap the EndListener, which it reads when
    // the event arrives.
    if (this.listener == null) {
      this.listener = new PathAnimatorListener();
      objectAnimator.addListener(listener);
    }
    return this;
  }

  public final void start() {
    System.out.println("this.duration-----------------:" + this.duration);
    System.out.println("this.startDelay-----------------:" + this.startDelay);
    System.out.println("this.interpolator-----------------:" + this.interpolator);

    // Reset so that a cancel from an earlier run does not stop this one.
    cancelled = false;
    this.objectAnimator.setDuration(this.duration);
    this.objectAnimator.setStartDelay(this.startDelay);
    ValueAnimator.AnimatorUpdateListener listener = animator -> {
      handleUpdate(PathAnimator.this, animator);
    };

    // Each start() replaces the update listener of the run before, so one runs every frame.
    objectAnimator.removeAllUpdateListeners();
    objectAnimator.addUpdateListener(listener);
    this.objectAnimator.start();
  }

  public boolean isRunning() {
    return this.objectAnimator.isRunning();
  }

  public final PathAnimator setDuration(int duration) {
    this.duration = duration;
    return this;
  }

  private final class PathAnimatorListener extends AnimatorListenerAdapter {
    public PathAnimatorListener() {
    }
    @Override
    public void onAnimationCancel(Animator animation) {
      System.out.println("onAnimationCancel-----------------");
    }
    @Override
    public void onAnimationEnd(Animator animation) {
      System.out.println("onAnimationEnd-----------------");
      if (PathAnimator.this.endListener != null) {
        endListener.onAnimationEnd();
      }
    }
    @Override
    public void onAnimationRepeat(Animator animation) {
      System.out.println("onAnimationRepeat-----------------");
    }
    @Override
    public void onAnimationStart(Animator animation) {
      System.out.println("onAnimationStart-----------------");
      if (PathAnimator.this.startListener != null) {
        startListener.onStart();
      }
    }
  }
}
