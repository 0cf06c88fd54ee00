/*
 * Keeps an ARGB_8888 mask bitmap and a canvas drawing into it. setCtrlArea copies a full image in,
 * then draws the AreaData bitmap at its offset with the DST_OUT paint, clearing the mask wherever
 * that bitmap is opaque to leave a hole; onDraw(Canvas) copies the result onto a target canvas.
 * setCanvas can point mCanvas elsewhere, after which clean, setBitmap and setCtrlArea draw there
 * instead of into mBitmap. release nulls both, after which onDraw returns early; clean and
 * setBitmap need the canvas and belong before release.
 */
package com.ralnoro.iwawadraw.area;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import res.ColorRes;

/**
 * 遮罩view
 */
public final class MaskView {
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * DST_OUT keeps destination pixels scaled by one minus the source alpha, so opaque source
     * pixels erase the mask and transparent ones leave it unchanged.
     */
    private final Paint mPaint;
    private AreaData areaData;
    /**
     * Resolved once at construction; this class only exposes it through getBgColor and never
     * paints with it.
     */
    private final int maskColor;

    public void onDraw() {
        if(mBitmap==null){
            return;
        }
        // drawn onto the canvas that setCanvas supplied (at first, mBitmap's own)
        mCanvas.drawBitmap(mBitmap, 0, 0, null);
    }

    public void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        if (canvas != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }


    public MaskView(Context context, int width, int height) {
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mPaint = new Paint();
        mCanvas = new Canvas(mBitmap);

        maskColor = context.getResources().getColor(ColorRes.maskBackground);

        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public final void release() {
        if(mBitmap != null && !mBitmap.isRecycled()) {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
        }
        this.mBitmap = null;
        this.mCanvas = null;
    }


    public void clean() {
        // Opaque black under DST_OUT erases every pixel, leaving the target fully transparent.
        mCanvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OUT);
    }

    /**
     * Redraws the base bitmap and cuts the same hole as the last setCtrlArea; it does nothing
     * until setCtrlArea has stored an area.
     */
    public void cleanPaintBitmap(Bitmap bitmap) {
        if(mCanvas != null && areaData != null) {
            mCanvas.drawBitmap(bitmap, 0, 0, null);
            mCanvas.drawBitmap(areaData.getBitmap(), areaData.getLeft(), areaData.getTop(), mPaint);
        }
    }

    public final int getBgColor() {
        return this.maskColor;
    }

    public final Bitmap getBitmap() {
        return this.mBitmap;
    }

    public final Canvas getCanvas() {
        return this.mCanvas;
    }

    public final Paint getPaint() {
        return this.mPaint;
    }

    public final void setBitmap(Bitmap comingBitmap){
        this.mCanvas.drawBitmap(comingBitmap, 0, 0, null);
    }

    public final void setCanvas(Canvas canvas) {
        this.mCanvas = canvas;
    }

    public final void setCtrlArea(Bitmap bitmap, AreaData areaData) {
        if(mCanvas != null && areaData != null) {
            // Stored only when the drawing goes ahead, so that cleanPaintBitmap can reuse this
            // area.
            this.areaData = areaData;
            mCanvas.drawBitmap(bitmap, 0, 0, null);
            mCanvas.drawBitmap(areaData.getBitmap(), areaData.getLeft(), areaData.getTop(), mPaint);
        }
    }
}
