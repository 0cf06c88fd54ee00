package com.ralnoro.iwawadraw.area;

import android.graphics.Bitmap;

/**
 * The mask of one region of the line art, and where its top-left corner lies on the canvas.
 */
public class AreaData {
    private final int left;
    private final int top;
    private final Bitmap bitmap;
    private final boolean filled;

    public AreaData(int left, int top, Bitmap bitmap, boolean filled) {
        this.left = left;
        this.top = top;
        this.bitmap = bitmap;
        this.filled = filled;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
