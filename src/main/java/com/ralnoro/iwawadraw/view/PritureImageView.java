/*
 * Turns two-finger moves into zoom and pan by setting the view's own scale and translation
 * properties. onTouchEvent sends each multi-pointer move to setViewScale and then notifies the
 * optional PictureListener. The pinching flag is cleared by up, by a one-finger move, by reset or
 * by hitting a scale bound. setViewScale records a baseline on the first move of a pinch and
 * compares every later move with the one before it. It clamps scale to 0.7 to 3.0 and translation
 * to margins derived from the screen size.
 */
package com.ralnoro.iwawadraw.view;

import app.config.ScreenSize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import listener.PictureListener;

public class PritureImageView extends AppCompatImageView {
    /**
     * Finger midpoint at the previous move; with the start fields below it forms the baseline the
     * next move is measured against.
     */
    private float pinchCenterX;
    private float pinchCenterY;
    private double startDistance;
    private float startScale;
    private float startTranslateX;
    private float startTranslateY;
    private float pivotX;
    private float pivotY;
    /**
     * True once a baseline is recorded, so the next two-finger move is measured against it instead
     * of starting a new one.
     */
    private boolean pinching = false;
    private PictureListener listener;
    /**
     * Scale bounds; reaching either one also ends the pinch so the following move re-baselines.
     */
    private float minScale = 0.7F;
    private float maxScale = 3.0F;
    private float marginX, marginY;
    private float minTranslateX, minTranslateY;

    /**
     * Clearing pinching here means the next pinch records a fresh baseline rather than measuring
     * against a stale one.
     */
    public void reset() {
        this.setScaleX(1.0f);
        this.setScaleY(1);
        this.setTranslationX(0);
        this.setTranslationY(0);
        pinching = false;
    }

    public void setOnListener(PictureListener listener) {
        this.listener = listener;
    }

    public PritureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each margin is 0.15 of the screen side, e.g. a 1080 px width gives 162; the translation
        // clamp in setViewScale is built from them.
        marginX = ScreenSize.width * (1 - 0.7F) / 2;
        marginY = ScreenSize.height * (1 - 0.7F) / 2;
        this.minTranslateX = -marginX;
        this.minTranslateY = -marginY;
    }

    /**
     * Expects at least two pointers and reads only pointers 0 and 1.
     */
    private void setViewScale(MotionEvent event) {
        float x1 = event.getX(0);
        float x2 = event.getX(1);
        float y1 = event.getY(0);
        float y2 = event.getY(1);
        float dx = x1 - x2;
        float dy = y1 - y2;
        float midX, midY;
        // The first move of a pinch records the baseline distance, midpoint, scale and
        // translation; each later move is measured against the move before it.
        if (!pinching) {
            startScale = getScaleY();
            startDistance = Math.sqrt(dx * dx + dy * dy);
            pinchCenterX = (event.getX(0) + event.getX(1)) / 2f;
            pinchCenterY = (event.getY(0) + event.getY(1)) / 2f;
            startTranslateX = getTranslationX();
            startTranslateY = getTranslationY();
            pivotX = (pinchCenterX - startTranslateX + ScreenSize.width / 2f + getLeft()) / (startScale);
            pivotY = (pinchCenterY - startTranslateY + ScreenSize.height / 2f + getTop()) / (startScale);
            pinching = true;
        } else {
            double distance = Math.sqrt(dx * dx + dy * dy);
            // Scale follows the change in finger spread, e.g. startScale 1, startDistance 200,
            // distance 300 gives 1.5; from 2.5 the same spread gives 3.75, clamped to 3.0.
            float scale = (float) (distance / startDistance) * startScale;
            if (scale < minScale) {
                scale = minScale;
                pinching = false;
            } else if (scale > maxScale) {
                scale = maxScale;
                pinching = false;
            }
            setScaleX(scale);
            setScaleY(scale);
            // The next move scales from this one's spread, so the zoom follows the fingers.
            startScale = getScaleY();
            startDistance = distance;
            pivotX = (pinchCenterX - startTranslateX + ScreenSize.width / 2f + getLeft()) / (startScale);
            pivotY = (pinchCenterY - startTranslateY + ScreenSize.height / 2f + getTop()) / (startScale);
            // Half the width gained or lost by scaling around the centre, e.g. a 1000 px screen at
            // scale 2 gives 500 and at 0.7 gives -150.
            float scaledOffsetX = -ScreenSize.width * (1 - scale) / 2f;
            float scaledOffsetY = -ScreenSize.height * (1 - scale) / 2f;
            x1 = event.getX(0);
            x2 = event.getX(1);
            y1 = event.getY(0);
            y2 = event.getY(1);
            midX = (x1 + x2) / 2f;
            midY = (y1 + y2) / 2f;
            // Translation follows how far the finger midpoint has moved since the last move.
            float translateX = midX - pinchCenterX + startTranslateX;
            float translateY = midY - pinchCenterY + startTranslateY;
            //当伸缩时，产生的位移
            translateX += pivotX * (startScale - scale);
            translateY += pivotY * (startScale - scale);
            // Clamps translation to [-margin + offset... ] so, with a 1000 px screen and margin
            // 150, scale 1 allows -150 to 150, scale 2 allows -650 to 650, and scale 0.7 pins it
            // to 0.
            float newTranslateX = Math.max(translateX, this.minTranslateX - scaledOffsetX);
            float newTranslateY = Math.max(translateY, this.minTranslateY - scaledOffsetY);
            newTranslateX = Math.min(marginX * 1 + scaledOffsetX, newTranslateX);
            newTranslateY = Math.min(marginY * 1 + scaledOffsetY, newTranslateY);
            setTranslationX(newTranslateX);
            setTranslationY(newTranslateY);
            // The next move pans from this one's midpoint, so the picture follows the fingers.
            startTranslateX = getTranslationX();
            startTranslateY = getTranslationY();
            pinchCenterX = midX;
            pinchCenterY = midY;
            pivotX = (pinchCenterX - startTranslateX + ScreenSize.width / 2f + getLeft()) / (startScale);
            pivotY = (pinchCenterY - startTranslateY + ScreenSize.height / 2f + getTop()) / (startScale);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed; only multi-pointer moves change the picture.
        if (MotionEvent.ACTION_MOVE == event.getActionMasked()) {
            if (event.getPointerCount() > 1) {
                setViewScale(event);
                if (listener != null) {
                    listener.onPinch();
                }
                return true;
            }
        } else if (MotionEvent.ACTION_UP != event.getActionMasked()) {
            return true;
        }
        // Reached on up or on a one-finger move, ending the pinch so the next two-finger move
        // re-baselines.
        pinching = false;
        return true;
    }
}
