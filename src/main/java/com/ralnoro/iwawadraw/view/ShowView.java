/*
 * A View that loads an SVG asset on a single background thread, draws it into a screen-sized
 * bitmap and copies that bitmap to the screen each frame, handing per-step drawing to SvgView.
 * After loading, it posts InitRunnable to the UI thread, which updates the activity's page
 * indicator and calls nextSvg. The navigation methods change the SvgView index and the drawCurrent
 * flag. onDraw reads drawCurrent to choose between onDraw and lastSvg on the SvgView.
 */
package com.ralnoro.iwawadraw.view;

import app.config.ScreenSize;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.ralnoro.iwawadraw.activity.ShowActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.area.SvgView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.FullScreenActivity;

public class ShowView extends View {
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private SvgView svgView;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * When false, the next onDraw calls lastSvg on the bitmap instead of the current step and then
     * sets it back to true.
     */
    boolean drawCurrent = true;

    static Canvas getBitmapCanvas(ShowView view) {
        return view.bitmapCanvas;
    }

    static SvgView getSvgView(ShowView view) {
        return view.svgView;
    }

    private void loadSvg(Context context) {
        // Built on the executor thread, so onDraw may run before it exists.
        bitmap = Bitmap.createBitmap(ScreenSize.width, ScreenSize.height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        // Any asset path without "svg" in it falls back to the default animal picture.
        if (!BaseApplication.svgAsset.contains("svg")) {
            BaseApplication.svgAsset = "svg/animal/1.svg";
        }
        String svg = readAsset(BaseApplication.svgAsset);
        // On a read failure svgView stays null; onDraw then draws nothing and the two getters
        // return 0.
        if (svg == null)
            return;
        svgView = new SvgView(getContext());
        svgView.setShowView(this);
        svgView.initSvg(svg, false);
        // postInvalidate, not invalidate, because this runs off the UI thread.
        postInvalidate();
        ((ShowActivity)context).runOnUiThread( new InitRunnable(this, context));

    }

    public ShowView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        ((FullScreenActivity) context).initScreenMetrics();
        // With no asset chosen the activity is closed and nothing is loaded.
        if(BaseApplication.svgAsset == null) {
            ((Activity)context).finish();
            return;
        }
        executor.execute(() -> loadSvg(context));
        // Shutting down after submitting lets the queued load still run while refusing any further
        // tasks.
        executor.shutdown();
    }

    public int getHintpenUtilsSize() {
        if (svgView != null)
            return svgView.getHintpenUtilsSize();
        return 0;
    }

    public int getSvgIndex() {
        if (svgView != null)
            return svgView.getSvgIndex();
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fields are set on the background thread, so frames drawn before loading finishes return
        // early.
        if (svgView == null || bitmap == null || bitmapCanvas == null) {
            return;
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (drawCurrent) {
            // SvgView gets both canvases: the bitmap, so drawing persists, and the screen canvas
            // for this frame.
            svgView.onDraw(bitmapCanvas, canvas);
        } else {
            svgView.lastSvg(bitmapCanvas);
            drawCurrent = true;
        }
    }

    public void setSvgIndex(int index) {
        svgView.setSvgIndex(index);
        invalidate();
    }

    public String readAsset(String path) {
        // Lines are joined with no separator, and any exception returns null instead of throwing.
        try (InputStreamReader inputReader = new InputStreamReader(
                getResources().getAssets().open(path), "UTF-8");
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            String result = "";
            while ((line = bufReader.readLine()) != null)
                result += line;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean previousSvg() {
        //point to last svg picture , then go on to draw
        int currentIndex = svgView.getSvgIndex();
        // Index 0 returns false; otherwise the index is lowered and onDraw redraws through
        // lastSvg.
        if (currentIndex == 0) {
            // current svg is first svg
            return false;
        }
        svgView.decreasing();
        drawCurrent = false;
        invalidate();
        return true;
    }

    public boolean showLastSvg() {
        int currentIndex = svgView.getSvgIndex();
        // Only a negative index is rejected; the index itself is left unchanged.
        if (currentIndex < 0) {
            return false;
        }
        drawCurrent = false;
        invalidate();
        return true;
    }

    public boolean advanceSvg() {
        // Draws first, then reports whether more remain, e.g. with a size of 5, reaching index 4
        // returns false.
        svgView.nextSvg(bitmapCanvas);
        drawCurrent = true;
        if (svgView.getSvgIndex() >= svgView.getHintpenUtilsSize() - 1) {
            return false;
        }
        return true;
    }

    public void cancelAnimator() {
        svgView.animatorCancel();
    }

    public void cleanPaint(){
        svgView.cleanPaint();
    }
    public void drawAll(){
        // Draws everything into the bitmap, then invalidates so onDraw copies it to the screen.
        svgView.setDrawPath(false);
        svgView.drawAll(bitmapCanvas);
        invalidate();
    }

}
