/*
 * Parses an SVG string and, instead of painting it, replays it once through a Canvas subclass that
 * turns every path the renderer draws into an SvgShape of single-contour Contour objects in
 * svgList, already fitted and centered to the screen size. The draw methods then stroke those
 * stored shapes onto a caller's canvas with one shared, lazily built stroke Paint: every shape,
 * one shape in a given color, the shapes up to an index with the last one highlighted, or the
 * shapes before an index. The capture runs in the constructor, so svgList is complete before any
 * draw or getter is called, and onScreen picks between the two hint stroke colors.
 */
package com.ralnoro.iwawadraw.area;

import app.config.ContextUtils;
import app.config.ScreenSize;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import res.ColorRes;
import res.DimenRes;

public final class HintpenUtils {
    /**
     * Captured shapes in render order, so index n is the nth path of nonzero length the SVG
     * renderer drew; the getters hand out this same list.
     */
    private final ArrayList<SvgShape> svgList;
    /**
     * Count of files written so far; write raises it before building the name, so the names run
     * 1.svg, 2.svg and so on.
     */
    int fileCounter;
    /**
     * True selects the on-screen hint color and false the off-screen one, in every method that
     * strokes in a hint color.
     */
    private boolean onScreen;
    private Context context;
    private int width;
    private int height;
    /**
     * Created by whichever draw method runs first; each draw method sets its color, and
     * changeLastColor compares against the color that the call before left on it.
     */
    private Paint localPaint;
    private SVG svg;
    /**
     * Highest shape index that changeLastColor last handled; -1 before any call.
     */
    private int lastIndex;

    public HintpenUtils(Context context, String svgStr, boolean isNeedReverseDrawing) {
        this.fileCounter = 0;
        this.lastIndex = -1;
        this.onScreen = isNeedReverseDrawing;
        this.context = context;

        try {
            this.svg = SVG.getFromString(svgStr);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any parse failure is rethrown as IllegalArgumentException, so a constructed instance
            // always holds a parsed document.
            throw new IllegalArgumentException("Unreadable SVG", ex);
        }

        // Keeps the library from scaling the document to the canvas size on its own, so the
        // translate and scale set in fitToCanvas are the only fit applied.
        this.svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.UNSCALED);
        this.svgList = new ArrayList<>();
        // MyCanvas has no bitmap, so it reports these screen dimensions as its size; they are also
        // the box that fitToCanvas fits into.
        this.width = ScreenSize.screenWidth;
        this.height = ScreenSize.screenHeight;
        Canvas canvasAdapter = new MyCanvas();
        // Rendering through the recording canvas only fills svgList; nothing reaches the screen.
        fitToCanvas(canvasAdapter);
    }

    /**
     * Scales uniformly by the smaller of the two ratios, so the whole viewBox fits, then centers
     * it on the other axis. Example: a 1080x1920 screen and a 100x200 viewBox give ratios 10.8 and
     * 9.6, so the scale is 9.6, translateX is (1080 - 960) / 2 = 60 and translateY is 0.
     */
    private void fitToCanvas(Canvas c) {
        RectF viewBox = this.svg.getDocumentViewBox();
        float widthScale = width / viewBox.width();
        float heightScale = height / viewBox.height();
        float scale = Math.min(widthScale, heightScale);
        float translateX = (width - scale * viewBox.width()) / 2.0F;
        float translateY = (height - scale * viewBox.height()) / 2.0F;
        c.translate(translateX, translateY);
        c.scale(scale, scale);
        this.svg.renderToCanvas(c);
    }


    /**
     * Clears the canvas to transparent and restrokes shapes 0 to index-1 in the hint color, but
     * only when index is above 0 and index-1 differs from lastIndex. It also returns without
     * drawing when the paint already holds the hint color, as it does after an earlier call here
     * or after drawAll. lastIndex is updated before that check, so a skipped call still counts.
     * Example: index 3 sets lastIndex to 2 and strokes shapes 0, 1 and 2; calling again with 3
     * does nothing.
     */
    public synchronized void changeLastColor(int index, Canvas canvas) {
        if (lastIndex != index-1) {
            if (index > 0) {
                lastIndex = index-1;
                if (lastIndex < 0) {
                    return;
                }
                if (localPaint == null) {
                    localPaint = new Paint();
                    localPaint.setAntiAlias(true);
                    localPaint.setStyle(Paint.Style.STROKE);
                    localPaint.setStrokeWidth(ContextUtils.getAppResources().getDimensionPixelSize(DimenRes.hintStrokeWidth));
                    localPaint.setStrokeJoin(Paint.Join.ROUND);
                    localPaint.setStrokeCap(Paint.Cap.ROUND);
                }
                if (onScreen) {
                    if (localPaint.getColor() == context.getResources().getColor(ColorRes.hintStrokeOnScreen)) {
                        return;
                    }

                    localPaint.setColor(context.getResources().getColor(ColorRes.hintStrokeOnScreen));
                } else {
                    if (localPaint.getColor() == context.getResources().getColor(ColorRes.hintStrokeOffScreen)) {
                        return;
                    }

                    localPaint.setColor(context.getResources().getColor(ColorRes.hintStrokeOffScreen));
                }

                // Opaque black under DST_OUT removes every destination pixel, so only the
                // restroked shapes remain.
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OUT);

                // The bound is inclusive, and lastIndex must be below svgSize or the list lookup
                // throws.
                for(int i = 0; i <= lastIndex; ++i) {
                    SvgShape svgShape = svgList.get(i);

                    int contourCount = svgShape.getContourCount();

                    for (int ii = 0; ii < contourCount; ++ii) {
                        Contour contour = svgShape.getContour(ii);
                        Path p = contour.getPath();
                        canvas.drawPath(p, localPaint);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; getShapes does the same.
     */
    public final ArrayList<SvgShape> getSvgList() {
        return this.svgList;
    }

    /**
     * Strokes every contour of every captured shape in the hint color. A null canvas skips the
     * drawing but still sets the paint color, which changes what changeLastColor compares against
     * next.
     */
    public void drawAll(int index, Canvas canvas) {
        if (this.localPaint == null) {
            this.localPaint = new Paint();
            this.localPaint.setAntiAlias(true);
            this.localPaint.setStyle(Paint.Style.STROKE);
            this.localPaint.setStrokeWidth(ContextUtils.getAppResources().getDimensionPixelSize(DimenRes.hintStrokeWidth));
            this.localPaint.setStrokeJoin(Paint.Join.ROUND);
            this.localPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        localPaint.setColor(this.onScreen ?
                context.getResources().getColor(ColorRes.hintStrokeOnScreen) :
                context.getResources().getColor(ColorRes.hintStrokeOffScreen));

        int count = this.svgList.size();
        for (int i = 0; i < count; ++i) {
            SvgShape svgShape = svgList.get(i);
            int contourCount = svgShape.getContourCount();

            for (int j = 0; j < contourCount; ++j) {
                Contour contour = svgShape.getContour(j);
                Path p = contour.getPath();

                if (canvas != null) {
                    canvas.drawPath(p, this.localPaint);
                }
            }
        }
    }

    /**
     * Strokes only shape index, in the color resolved from the resource id currentColor, and
     * leaves the shared paint in that color. An index outside 0 to svgSize-1 throws
     * IndexOutOfBoundsException from the list.
     */
    public void drawCurrentIndex(int index, Canvas canvas, int currentColor) {
        if (this.localPaint == null) {
            this.localPaint = new Paint();
            this.localPaint.setAntiAlias(true);
            this.localPaint.setStyle(Paint.Style.STROKE);
            this.localPaint.setStrokeWidth(ContextUtils.getAppResources().getDimensionPixelSize(DimenRes.hintStrokeWidth));
            this.localPaint.setStrokeJoin(Paint.Join.ROUND);
            this.localPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        localPaint.setColor(context.getResources().getColor(currentColor));
        SvgShape svgShape = this.svgList.get(index);
        int contourCount = svgShape.getContourCount();

        for (int contourIdx = 0; contourIdx < contourCount; ++contourIdx) {
            Contour contour = svgShape.getContour(contourIdx);
            Path p = contour.getPath();

            if (canvas != null) {
                canvas.drawPath(p, this.localPaint);
            }
        }
    }

    /**
     * Strokes shapes 0 to index inclusive: all but the last in the hint color and the last in the
     * current-stroke color, which stays on the paint afterwards. Example: index 2 draws shapes 0
     * and 1 in the hint color and shape 2 in the current color.
     */
    public void drawPortion(int index, Canvas canvas) {
        if (this.localPaint == null) {
            this.localPaint = new Paint();
            this.localPaint.setAntiAlias(true);
            this.localPaint.setStyle(Paint.Style.STROKE);
            this.localPaint.setStrokeWidth(ContextUtils.getAppResources().getDimensionPixelSize(DimenRes.hintStrokeWidth));
            this.localPaint.setStrokeJoin(Paint.Join.ROUND);
            this.localPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        this.localPaint.setColor(this.onScreen ?
                context.getResources().getColor(ColorRes.hintStrokeOnScreen) :
                context.getResources().getColor(ColorRes.hintStrokeOffScreen));

        for(int i = 0; i <= index; ++i) {
            // The switch happens once, on the last shape, after the earlier shapes have already
            // been stroked in the hint color.
            if (i == index) {
                this.localPaint.setColor(context.getResources().getColor(ColorRes.hintStrokeCurrent));
            }
            SvgShape svgShape = this.svgList.get(i);
            int contourCount = svgShape.getContourCount();

            for (int ii = 0; ii < contourCount; ++ii) {
                Contour contour = svgShape.getContour(ii);
                Path p = contour.getPath();

                if (canvas != null) {
                    canvas.drawPath(p, this.localPaint);
                }
            }
        }
    }

    public final List<SvgShape> getShapes() {
        return this.svgList;
    }

    public final SvgShape getShape(int index) {
        return svgList.get(index);
    }

    public final int svgSize() {
        return this.svgList.size();
    }

    /**
     * Writes the result of decrypting reserveData with the helper's default decrypt into a new
     * app-private file named after the raised counter. An IOException is printed and not rethrown,
     * and the counter advances even when the write fails.
     */
    public void write(Context context, String reserveData) {
        fileCounter ++;
        String fileName = String.valueOf(fileCounter) + ".svg";
        BufferedWriter bw = null;
        try {
            FileOutputStream out = context.openFileOutput(fileName,
                    Context.MODE_PRIVATE);	//the file way is erasing the original file content.
            OutputStreamWriter osw = new OutputStreamWriter(out);
            bw = new BufferedWriter(osw);
            bw.write(EyewindUtils.decryptDefault(reserveData));
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // bw stays null if opening the file threw, and then nothing is closed; closing bw also
            // closes the writer and stream beneath it.
            if (bw != null){
                try {
                    bw.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

    }

    /**
     * 1. Svg inner Shape
     * 2. make Shape from Conture
     * 3. Conture inner Path
     * 4. make Conture from Path
     */
    public static final class Contour {
        /**
         * Length of the path's current contour as PathMeasure reports it; MyCanvas builds each
         * Contour from a single contour, so this covers the whole path.
         */
        private final float length;
        private final Path path;
        private final PathMeasure measure;
        /**
         * Integer bounding box of the region the path covers, computed once in the constructor.
         */
        private final Rect bounds;
        /**
         * The private Sentinel constructor makes this the only instance.
         */
        public static final Sentinel EMPTY;
        /**
         * One Region is reused by every constructor call, so Contours should be built on one
         * thread at a time.
         */
        private static final Region scratchRegion;
        private static final Region clipRegion;

        static {
            EMPTY = new Sentinel();
            scratchRegion = new Region();
            // The clip spans the whole int range, so setPath keeps every part of the path.
            clipRegion = new Region(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public Contour(Path path) {
            this.path = path;
            this.measure = new PathMeasure(path, false);
            this.length = this.measure.getLength();
            Region region = scratchRegion;
            // Converting the path into the shared region gives its integer bounds; the region is
            // overwritten by the next Contour.
            region.setPath(this.path, clipRegion);

            this.bounds = region.getBounds();
        }

        public final float getLength() {
            return this.length;
        }

        public final PathMeasure getMeasure() {
            return this.measure;
        }

        public final Path getPath() {
            return this.path;
        }

        public static final class Sentinel {
            private Sentinel() {
            }
        }

    }

    /**
     * Ordered contours of one captured path plus their summed length, which is kept up to date on
     * each add; for example, contours of 30 and 12.5 give 42.5.
     */
    public static final class SvgShape {
        private final List<Contour> contours = new ArrayList<>();
        private float totalLength = 0.0F;

        public final void addContour(Contour contour) {
            this.contours.add(contour);
            this.totalLength = this.totalLength + contour.getLength();
        }

        public final Contour getContour(int index) {
            return this.contours.get(index);
        }

        public final float getContourLength(int index) {
            return this.contours.get(index).getLength();
        }

        public final int getContourCount() {
            return this.contours.size();
        }

        public final float getTotalLength() {
            return this.totalLength;
        }
    }

    /**
     * Canvas without a backing bitmap, used only to record. drawPath turns each path into an
     * SvgShape instead of painting it, and ignores the Paint argument, so only geometry is kept.
     */
    private final class MyCanvas extends Canvas {
        private final Matrix matrix;

        public MyCanvas() {
            this.matrix = new Matrix();
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // The current matrix holds the fitToCanvas translate and scale plus any transform the
            // renderer set for this element; applying it in place puts the path in screen
            // coordinates.
            getMatrix(this.matrix);
            path.transform(this.matrix);
            SvgShape shape = new SvgShape();
            PathMeasure pMeasure = new PathMeasure(path, false);
            // A path of zero length adds no shape, so svgList indexes only paths that have length.
            if (pMeasure.getLength() == 0.0F) {
                return;
            }

            // One Contour per contour of the path; nextContour moves the measure on and returns
            // false when none remain.
            do {
                Path sPath = new Path();
                sPath.transform(this.matrix);
                // With startWithMoveTo true, the span from 0 to the full length copies the whole
                // current contour as a standalone path.
                pMeasure.getSegment(0.0F, pMeasure.getLength(), sPath, true);
                // A zero-length line after getSegment keeps the copied segment drawable on some
                // older Android releases.
                sPath.rLineTo(0.0F, 0.0F);
                Contour contour = new Contour(sPath);
                shape.addContour(contour);
            } while (pMeasure.nextContour());

            getSvgList().add(shape);
        }

        @Override
        public int getHeight() {
            // renderToCanvas takes the canvas size as its viewport, and a Canvas with no bitmap
            // would otherwise report 0.
            return HintpenUtils.this.height;
        }

        @Override
        public int getWidth() {
            return HintpenUtils.this.width;
        }
    }
}
