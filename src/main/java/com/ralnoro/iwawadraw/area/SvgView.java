/*
 * Traces, one at a time, the shapes that HintpenUtils parses from an SVG string, onto a DrawView
 * or a ShowView. nextSvg moves svgIndex forward and, when a DrawView is set, builds a 500 ms zoom
 * animator that scales and pans the view onto the shape. The end of the zoom starts the
 * PathAnimator trace, and the end of the trace runs PathEndListener, which resets percent and
 * informs listeners. setPercent rebuilds the partial path and pen position, then invalidates the
 * views, whose drawing calls onDraw with a persistent bitmap canvas and a screen canvas. The
 * shared fields svgIndex, percent, pathIndex, isFirst, cleanPaint and drawPath tie these steps
 * together, and onDraw draws nothing until an SVG has been loaded through initSvg.
 */
package com.ralnoro.iwawadraw.area;

import app.config.ContextUtils;
import app.config.ScreenSize;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.view.View;

import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.view.DrawView;
import com.ralnoro.iwawadraw.view.ShowView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import res.ColorRes;
import res.DimenRes;

public final class SvgView {

    public Map<Integer, View> viewMap = new LinkedHashMap<Integer, View>();
    private final Paint mPaint;
    private final Paint strokePaint;
    private DrawView drawView;
    /**
     * Static, so every instance shares it; initDrawAnimator writes the target zoom scale here and
     * startDrawAnimator reads it to stretch the trace duration.
     */
    private static float scaleXvalue = 1.0f;
    private ShowView showView;
    private String svgStr;
    /**
     * Records whether the trace was running when nextSvg last ran; in that case nextSvg already
     * committed the shape, so PathEndListener leaves drawPath unset.
     */
    private boolean isRunning = false;
    /**
     * Set after a full preview is drawn so that the next frame that is not a preview clears the
     * bitmap once and redraws only the current shape.
     */
    private boolean cleanPaint = false;
    /**
     * True once a partial path has been drawn on the screen canvas; the idle branch of onDraw then
     * commits the whole shape to the bitmap one time and clears the flag.
     */
    private boolean drawPath = false;
    private PathAnimator pathAnimator;
    private boolean animationCancelled;
    /**
     * Fraction of the current shape traced, from 0 to 1. onDraw treats exactly 1 (finished) and
     * exactly 0 (idle) as special cases.
     */
    private float percent;
    private Path currentPath;
    /**
     * Contour of the current shape that holds the traced end; onDraw draws contours 0 to
     * pathIndex-1 whole and only the prefix of this one.
     */
    private int pathIndex;
    /**
     * While true, the next nextSvg starts at shape 0 without advancing, and onDraw with a DrawView
     * draws the whole preview.
     */
    public boolean isFirst = true;
    private int svgIndex;
    private HashSet<SvgChangeListener> listeners = new HashSet<>();
    private ValueAnimator valueAnimator;
    private HintpenUtils hintpenUtils;
    private int userPlayPos;
    /**
     * Pen position (x, y) at the end of currentPath; updatePathSegment writes it in place and
     * onDraw uses it to place and tilt the pen image.
     */
    private float[] pos = new float[2];
    /**
     * Set true only in the constructor; when false, the end of the zoom skips tracing and runs the
     * path-end logic instead.
     */
    private boolean drawEnabled;
    private final PathEndListener pathEndListener = new PathEndListener();

    /**
     * Rewinds to the first shape and preview mode but keeps the parsed shapes.
     */
    public void initSvg() {
        isFirst = true;
        pathIndex = 0;
        svgIndex = 0;
    }

    public void setDrawView(DrawView drawView) {
        this.drawView = drawView;
    }

    public void setShowView(ShowView showView) {
        this.showView = showView;
    }

    public void setSvgIndex(int index) {
        svgIndex = index;
    }

    /**
     * Selects the last shape; this gives -1 when no SVG is loaded.
     */
    public void setSvgIndex() {
        svgIndex = getHintpenUtilsSize() - 1;
    }

    /**
     * Parses a new SVG and enters preview mode; svgIndex is left as it was, and the first nextSvg
     * sets it back to 0.
     */
    public void initSvg(String svg, boolean isCustom) {
        this.svgStr = svg;
        hintpenUtils = new HintpenUtils(BaseApplication.getInstance(), svg, isCustom);
        isFirst = true;
        pathIndex = 0;
    }

    /**
     * Like initSvg, but isFirst is false, so the next nextSvg advances from the current svgIndex
     * instead of showing shape 0.
     */
    public void initSvgWithoutPreview(String svg, boolean isCustom) {
        this.svgStr = svg;
        hintpenUtils = new HintpenUtils(BaseApplication.getInstance(), svg, isCustom);
        isFirst = false;
        pathIndex = 0;
    }

    /**
     * Both paints get the same colour, width and round joins and caps. The width of strokePaint
     * also sets the width of the dashed preview lines.
     */
    public SvgView(Context context) {
        strokePaint = new Paint();
        mPaint = new Paint();
        strokePaint.setColor(context.getResources().getColor(ColorRes.stroke));
        strokePaint.setStrokeWidth(ContextUtils.getAppResources().getDimensionPixelSize(DimenRes.strokeWidth));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        mPaint.setColor(context.getResources().getColor(ColorRes.stroke));
        mPaint.setStrokeWidth(ContextUtils.getAppResources().getDimensionPixelSize(DimenRes.strokeWidth));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        drawEnabled = true;
    }

    private final PathAnimator getPathAnimator() {
        if (pathAnimator == null) {
            pathAnimator = new PathAnimator(this);
        }
        return pathAnimator;
    }

    /**
     * Reports on the zoom animator only, and returns true when none has been built yet, for
     * example before the first zoom or when no DrawView is set.
     */
    public boolean isRunningAnimation() {
        if (valueAnimator != null) {
            return valueAnimator.isRunning();
        }
        System.out.println("不知道--------");
        return true;
    }

    private final void cancelPathAnimator() {
        getPathAnimator().animatorCancel();
    }

    /**
     * Draws dashed black outlines (20 on, 10 off, 5 on, 10 off) of every contour of every shape
     * onto a new bitmap the size of the screen; returns null until an SVG is loaded.
     */
    public final Bitmap getPreViewSvgBitmap() {
        if (hintpenUtils == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokePaint.getStrokeWidth());
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new DashPathEffect(new float[]{20, 10, 5, 10}, 0));
        Bitmap bitmap = Bitmap.createBitmap(ScreenSize.width, ScreenSize.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int i = hintpenUtils.getSvgList().size();
        for (int j = 0; j < i; j++) {
            HintpenUtils.SvgShape shape = hintpenUtils.getSvgList().get(j);
            int contourCount = shape.getContourCount();
            for (int k = 0; k < contourCount; k++) {
                canvas.drawPath(shape.getContour(k).getPath(), paint);
            }
        }
        return bitmap;
    }

    public final void addListener(SvgChangeListener listener) {
        listeners.add(listener);
    }

    public void drawAll(Canvas canvas) {
        // DST_OUT with opaque black clears every pixel to transparent before the whole drawing is
        // redrawn in the stroke colour.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OUT);
        hintpenUtils.drawAll(strokePaint.getColor(), canvas);
    }

    /**
     * Builds, but does not start, the zoom animator for svgIndex; nextSvg starts it, and its end
     * starts the trace (SvgAnimatorListener).
     */
    private void initDrawAnimator() {
        if (drawView == null) {
            return;
        }
        if (hintpenUtils == null) {
            return;
        }
        // Bounding box of the shape, sampled at every whole unit of length along each contour and
        // seeded with the start point of contour 0. The else-if cannot miss a bound, because a
        // point below left is always below right as well.
        float[] point = new float[2];
        final HintpenUtils.SvgShape svg = hintpenUtils.getShape(svgIndex);
        svg.getContour(0).getMeasure().getPosTan(0, point, null);
        float left = point[0];
        float right = left;
        float top = point[1];
        float bottom = top;
        for (int i = 0, n = svg.getContourCount(); i < n; i++) {
            // The length is truncated, so a contour shorter than 1 adds no samples.
            int count = (int) svg.getContour(i).getLength();
            for (int j = 0; j < count; j++) {
                svg.getContour(i).getMeasure().getPosTan(j, point, null);
                float x = point[0];
                if (left > x) {
                    left = x;
                } else if (right < x) {
                    right = x;
                }
                float y = point[1];
                if (top > y) {
                    top = y;
                } else if (bottom < y) {
                    bottom = y;
                }
            }
        }
        final float translationX = drawView.getTranslationX();
        final float translationY = drawView.getTranslationY();
        final float scaleX = drawView.getScaleX();
        // The shape is fitted into 80% of the view on the tighter axis, then clamped to [1, 6].
        // For example, a 1000x2000 view and a 200x800 box give 4 and 2, so the scale is 2. A
        // zero-width box divides to infinity and is clamped to 6.
        float targetScale = (drawView.getWidth() / (right - left)) * 0.8f;
        float scaleY = (drawView.getHeight() / (bottom - top)) * 0.8f;
        if (targetScale >= scaleY) {
            targetScale = scaleY;
        }
        if (1 > targetScale) {
            targetScale = 1;
        } else if (targetScale >= 6) {
            targetScale = 6;
        }

        // translation that centres the shape at the new scale
        final float distanceX = (drawView.getWidth() - left - right) / 2 * targetScale - translationX + drawView.getChildCenterTransX();
        final float distanceY = (drawView.getHeight() - top - bottom) / 2 * targetScale - translationY + drawView.getChildCenterTransY();
        // Start values are captured now, so each frame interpolates from the transform left by
        // resetDrawViewTransform toward the target.
        final float scaleChange = targetScale - scaleX;

        valueAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        // Stored statically for startDrawAnimator, which scales tracing time by it.
        scaleXvalue = scaleX + scaleChange;
        if (valueAnimator != null) {
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animator) {
                    if (drawView != null) {
                        drawView.notifyScaleChanged();
                    }
                    // Each frame sets translation and scale linearly from the captured start by
                    // the animated fraction.
                    applyAnimationFrame(drawView,
                            translationX, distanceX,
                            translationY, distanceY,
                            scaleX, scaleChange, animator);
                }
            });
        }
        if (valueAnimator != null) {
            valueAnimator.setDuration(500);
            valueAnimator.addListener(new SvgAnimatorListener());
        }
    }

    /**
     * Converts percent into a length along the whole shape, then walks the contours to find the
     * one holding that length. For example, with contours 30, 50 and 20 and percent 0.5, the
     * length is 50: it skips contour 0 (50 > 30), and 20 remains in contour 1, so pathIndex is 1
     * and the segment is 0 to 20. The walk stops at the last contour even if length is still
     * larger. With no shape, length is 0 and pathIndex is 0, so currentPath stays empty.
     */
    private void updatePathSegment() {
        HintpenUtils.SvgShape shape = hintpenUtils != null ? hintpenUtils.getShape(svgIndex) : null;
        float length = (shape != null ? shape.getTotalLength() : 0f) * percent;
        // Starting at -1 makes the first pass land on contour 0 and subtract nothing.
        pathIndex = -1;
        currentPath = new Path();
        currentPath.rewind();
        float contourLength = 0f;
        // find the contour that contains the current length, keeping the remainder within it
        do {
            pathIndex = pathIndex + 1;
            length -= contourLength;
            contourLength = shape != null ? shape.getContourLength(pathIndex) : 0f;
        } while (!(length <= contourLength) && pathIndex < (shape != null ? shape.getContourCount() : 0) - 1);
        if (shape != null) {
            HintpenUtils.Contour contour = shape.getContour(pathIndex);
            if (contour != null) {
                PathMeasure mMeasure = contour.getMeasure();
                if (mMeasure != null) {
                    mMeasure.getSegment(0.0f, length, currentPath, true);
                }
            }
        }
        if (shape != null) {
            HintpenUtils.Contour contour = shape.getContour(pathIndex);
            if (contour != null) {
                PathMeasure mMeasure = contour.getMeasure();
                if (mMeasure != null) {
                    // Writes into whichever array pos currently refers to, so a caller of getPos
                    // or setPos sees the update.
                    mMeasure.getPosTan(length, pos, null);
                }
            }
        }
        if (currentPath != null) {
            currentPath.rLineTo(0.0f, 0.0f);
        }

    }

    public final List<HintpenUtils.SvgShape> getPaths() {
        return hintpenUtils != null ? hintpenUtils.getShapes() : null;
    }

    public final float[] getPos() {
        return pos;
    }

    public final void saveUserPlayPos() {
        userPlayPos = svgIndex;
    }

    public final int getActualUserPlayPos() {
        return userPlayPos;
    }

    public final boolean isProgressBelowThreshold() {
        // Integer division: it is true while fewer than about 70% of the shapes have been reached.
        // For example, with 10 shapes, position 6 gives 60/10 = 6 (true) and position 7 gives 7
        // (false). When no SVG is loaded the divisor is 1.
        int progress = userPlayPos * 10;
        return progress / (hintpenUtils != null ? hintpenUtils.svgSize() : 1) < 7;
    }

    public void resetDrawViewTransform() {
        if (drawView == null) {
            return;
        }

        drawView.notifyListenerReset();


        // Sets scale and translation to 1 so that the next zoom in initDrawAnimator starts from a
        // known transform.
        drawView.setTranslationX(1.0F);
        drawView.setTranslationY(1.0F);
        drawView.setScaleX(1.0F);
        drawView.setScaleY(1.0F);
    }

    public final void stopDrawing() {
        System.out.println("------------------------------------:s");
        // With this flag set, the end of the zoom skips tracing, and onDraw stops drawing the
        // partial path and takes the idle branch.
        animationCancelled = true;
        cancelPathAnimator();
    }

    public int getHintpenUtilsSize() {
        return hintpenUtils != null ? hintpenUtils.svgSize() : 0;
    }

    /**
     * Returns false only when, out of preview mode, svgIndex is already the last shape; otherwise
     * it starts the zoom or trace for the next shape and returns true.
     */
    public boolean nextSvg(Canvas canvas) {
        System.out.println("----------m:" + isFirst);
        resetDrawViewTransform();
        animationCancelled = false;
        if (!isFirst) {
            System.out.println("================================================:" + getPathAnimator().isRunning());
            // If a trace is still running, that shape is committed whole to the canvas now, in the
            // highlight colour with a DrawView and the stroke colour otherwise. drawPath is
            // cleared so that onDraw does not commit it again.
            isRunning = getPathAnimator().isRunning();
            if (getPathAnimator().isRunning() && canvas != null) {
                drawPath = false;
                if (drawView != null) {
                    hintpenUtils.drawCurrentIndex(svgIndex, canvas, ColorRes.highlight);

                } else {
                    hintpenUtils.drawCurrentIndex(svgIndex, canvas, ColorRes.stroke);

                }
            }
            System.out.println("onDraw---------------------------开始9");
            // Jumps the current trace to its full length, which sends onDraw into the finished
            // branch.
            setPercent(1.0f);
        }

        if (isFirst) {
            svgIndex = 0;
            isFirst = false;
            System.out.println("onDraw---------------------------开始10");
        } else {
            System.out.println("onDraw---------------------------开始11");
            int currentIndex = this.svgIndex;
            int size;
            if (this.hintpenUtils != null) {
                System.out.println("a-----------");
                size = this.hintpenUtils.svgSize();
            } else {
                size = 0;
            }

            // At the last shape it returns before any new animation, but setPercent(1) has already
            // completed the current shape.
            if (currentIndex >= size - 1) {
                return false;
            }

            if (!getPathAnimator().isRunning()) {
                boolean flag = false;
                if (this.valueAnimator != null && this.valueAnimator.isRunning()) {
                    flag = true;
                }
                System.out.println("==========================================4:" + (flag ? 1 : 0));
            } else {
                // An interrupted trace is cancelled with its zoom, and listeners are told the
                // index of the shape that was skipped before svgIndex moves on.
                if (getPathAnimator().isRunning()) {
                    System.out.println("==========================================5:" + size);
                    getPathAnimator().animatorCancel();
                }

                if (this.valueAnimator != null && this.valueAnimator.isRunning() && this.valueAnimator != null) {
                    this.valueAnimator.cancel();
                }

                Iterator<SvgChangeListener> iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    SvgChangeListener listener = iterator.next();
                    List<HintpenUtils.SvgShape> shapeList;
                    if (this.hintpenUtils != null) {
                        System.out.println("b-----------");
                        shapeList = this.hintpenUtils.getShapes();
                    } else {
                        shapeList = null;
                    }
                    listener.setHintpenUtils(shapeList, this.svgIndex);
                }
            }

            currentIndex = this.svgIndex;
            ++currentIndex;
            svgIndex = currentIndex;
            System.out.println("svgIndex--------------------------------:" + svgIndex);
        }

        // Zoom onto the shape, then trace it: initDrawAnimator sets scaleXvalue, which the trace
        // duration uses. Without a DrawView (ShowView) there is no zoom and the trace starts now.
        initDrawAnimator();
        if (valueAnimator != null) {
            valueAnimator.start();
        } else {
            startDrawAnimator();
        }
        // Hides the pen image until onDraw places it at a traced point.
        if (drawView != null) {
            drawView.hideImageView();
        }

        // onSvgFinished fires as soon as the next animation starts, not when the shape is fully
        // traced.
        Iterator<SvgChangeListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            SvgChangeListener listener = iterator.next();
            listener.onSvgFinished();
        }
        return true;
    }

    /**
     * Jumps to shape pos without animating. Because isFirst becomes false, the next nextSvg
     * advances to pos+1.
     */
    public final void setCurLinePos(int pos) {
        System.out.println("setCurLinePos-----------------:" + pos);
        isFirst = false;
        pathIndex = 0;

        svgIndex = pos;
        userPlayPos = pos;

        for (SvgChangeListener listener : listeners) {
            List<HintpenUtils.SvgShape> temp = hintpenUtils != null ? hintpenUtils.getShapes() : null;
            listener.setHintpenUtils(temp, this.svgIndex);
        }
    }

    public final HintpenUtils getHintpenUtils() {
        return hintpenUtils;
    }

    public final void setHintpenUtils(HintpenUtils hintpenUtils) {
        this.hintpenUtils = hintpenUtils;
    }

    /**
     * In Android, onAnimationEnd also runs after cancel(), so a cancelled zoom still starts the
     * trace unless stopDrawing has set animationCancelled.
     */
    public class SvgAnimatorListener extends AnimatorListenerAdapter {
        SvgAnimatorListener() {}

        @Override
        public void onAnimationEnd(Animator animation) {
            System.out.println("-----------------------:onAnimationEnd");
            if (!animationCancelled && drawEnabled) {
                startDrawAnimator();
            } else {
                // When tracing is skipped, the path-end logic still runs, so percent resets and
                // listeners are notified.
                pathEndListener.onAnimationEnd();
            }
        }
    }

    /**
     * bmpCanvas keeps committed shapes between frames, and canvas receives only this frame's
     * partial drawing. The branches in order are: preview, a single clear after the preview, a
     * finished shape (percent 1), and tracing or idle.
     */
    public void onDraw(Canvas bmpCanvas, Canvas canvas) {
        System.out.println("onDraw---------------------------开始12" + isFirst);
        if (hintpenUtils != null) {
            if (isFirst && drawView != null) {
                System.out.println("onDraw---------------------------0");
                drawAll(bmpCanvas);
                cleanPaint = true;
            } else if (cleanPaint) {
                System.out.println("onDraw---------------------------1" + getPathAnimator().isRunning());
                cleanPaint = false;
                bmpCanvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OUT);
                // While a trace is running, the shape is left to the tracing branch instead of
                // being drawn whole.
                if (!getPathAnimator().isRunning()) {
                    if (drawView != null) {
                        hintpenUtils.drawCurrentIndex(svgIndex, bmpCanvas, ColorRes.highlight);

                    } else {
                        hintpenUtils.drawCurrentIndex(svgIndex, bmpCanvas, ColorRes.stroke);

                    }
                }
            } else {
                System.out.println("this.f---------------------------:" + pathIndex + "," + percent);
                if (percent == 1.0f) {
                    hintpenUtils.changeLastColor(svgIndex, bmpCanvas);
                } else {
                    // Contours before pathIndex are already fully traced and are redrawn on the
                    // screen each frame; a failure on one contour is printed and the rest still
                    // draw.
                    for (int i = 0; i < pathIndex; i++) {
                        try {
                            if (canvas != null) {
                                System.out.println("onDraw---------------------------2");
                                canvas.drawPath(hintpenUtils.getShape(svgIndex).getContour(i).getPath(), strokePaint);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Idle state, reached when percent is 0, the trace was stopped, or there is no
                    // view. A partial path drawn earlier is committed once to the bitmap as the
                    // whole shape, and the pen is hidden.
                    if (percent == 0.0f || animationCancelled || drawView == null && showView == null) {
                        System.out.println("onDraw---------------------------30--:" + drawPath + "---------:" + svgIndex);
                        if (drawPath) {
                            drawPath = false;
                            if (drawView != null) {
                                hintpenUtils.drawCurrentIndex(svgIndex, bmpCanvas, ColorRes.highlight);

                            } else {
                                hintpenUtils.drawCurrentIndex(svgIndex, bmpCanvas, ColorRes.stroke);

                            }
                        }
                        if (drawView != null) {
                            drawView.hideImageView();
                        }
                    } else {
                        hintpenUtils.changeLastColor(svgIndex, bmpCanvas);
                        if (canvas != null) {
                            drawPath = true;
                            System.out.println("onDraw---------------------------3");
                            canvas.drawPath(currentPath, strokePaint);
                        }
                        if (drawView != null) {
                            float translationY = drawView.getTranslationY();
                            // Tilts the pen by where the traced point falls vertically on screen,
                            // from -90 degrees at the top to -135 degrees at the bottom. For
                            // example, with a height of 2000, no translation, scale 1 and pos y =
                            // 1000: offsetY is 0, centerOffset is 1000, tilt is 22.5 and the angle
                            // is -112.5.
                            float offsetY = ScreenSize.height / 2 - translationY / drawView.getScaleY() - pos[1];
                            float centerOffset = ScreenSize.height / 2 - offsetY * drawView.getScaleY();
                            float tilt = centerOffset / (float) ScreenSize.height * 45.0f;
                            float angle = -90.0f - tilt;
                            drawView.positionImageView(pos[0], pos[1], angle);

                        }
                    }
                }
            }
        }
    }

    public void lastSvg(Canvas canvas) {
        // A negative index (for example after decreasing past 0) draws nothing.
        if (svgIndex < 0) {
            return;
        }
        System.out.println("---------------------------svgIndex：" + svgIndex);
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OUT);
        // The canvas is cleared first, so only what drawPortion draws for svgIndex remains.
        hintpenUtils.drawPortion(svgIndex, canvas);

    }

    public void decreasing() {
        // Has no lower bound; lastSvg ignores the negative values this can produce.
        svgIndex--;
    }

    public void writeText(String text) {
        hintpenUtils.write(BaseApplication.getInstance(), text);
    }

    public void animatorCancel() {
        if (getPathAnimator().isRunning()) {
            getPathAnimator().animatorCancel();
        }
    }

    public void cleanPaint() {
        // Returns to preview mode: the next DrawView frame redraws the full drawing, and the next
        // nextSvg restarts at shape 0.
        cleanPaint = true;
        isFirst = true;
        pathIndex = 0;
    }

    /**
     * The trace duration grows with the square root of the shape length times the zoom scale. For
     * example, length 400 at scale 4 gives 60 * sqrt(1600) = 2400, after a 100 start delay. With
     * no shape the duration is 0. Without a DrawView, scaleXvalue keeps its last value, starting
     * at 1.
     */
    public void startDrawAnimator() {
        System.out.println("t---------------------------");
        PathAnimator animator = getPathAnimator().setEndListener(pathEndListener)
                .setStartDelay(100);
        List<HintpenUtils.SvgShape> shapes = hintpenUtils != null ? hintpenUtils.getShapes() : null;
        HintpenUtils.SvgShape shape = shapes != null ? shapes.get(svgIndex) : null;
        float totalLength = shape != null ? shape.getTotalLength() : 0;
        double lengthScale = Math.sqrt(totalLength * scaleXvalue);

        int distance = (int) (60 * lengthScale);
        animator.setDuration(distance).start();

        System.out.println("5----------------:" + scaleXvalue);
        System.out.println("6----------------:" + distance);
    }

    /**
     * Interpolates by the animated fraction f: translation is start + distance * f on each axis,
     * and both scale axes use originScaleX + finalVariable * f. For example, scale 1 to 2 at f =
     * 0.5 gives 1.5. A null drawView is ignored.
     */
    public static void applyAnimatedTransform(DrawView drawView, float originTranslationX, float finalDistanceX, float originTranslationY, float finalDistanceY, float originScaleX, float finalVariable, ValueAnimator animation){
        if(drawView ==null){
            return;
        }
        System.out.println("p-------------");
        float value = (float) animation.getAnimatedValue();

        drawView.setTranslationX(originTranslationX + finalDistanceX * value);
        drawView.setTranslationY(originTranslationY + finalDistanceY * value);

        drawView.setScaleX(originScaleX + finalVariable * value);
        drawView.setScaleY(originScaleX + finalVariable * value);


    }

    /**
     * The same interpolation as applyAnimatedTransform, without the null check on drawView.
     */
    public static final void applyAnimationFrame(DrawView drawView, float originTranslationX, float finalDistanceX, float originTranslationY, float finalDistanceY, float originScaleX, float finalVariable, ValueAnimator animation){
        float value = (float) animation.getAnimatedValue();

        drawView.setTranslationX(originTranslationX + finalDistanceX * value);
        drawView.setTranslationY(originTranslationY + finalDistanceY * value);

        drawView.setScaleX(originScaleX + finalVariable * value);
        drawView.setScaleY(originScaleX + finalVariable * value);
    }

    /**
     * Runs when a trace ends or is skipped. Setting percent to 0 sends onDraw into the idle
     * branch, which commits the shape once while drawPath is set. Listeners then receive the
     * shapes and the current index.
     */
    public class PathEndListener implements PathAnimator.EndListener {
        PathEndListener() {}

        @Override
        public void onAnimationEnd() {
            if (!isRunning) {
                drawPath = true;
            }
            setPercent(0f);
            for (SvgChangeListener listener : listeners) {
                HintpenUtils helper = getHintpenUtils();
                listener.setHintpenUtils(helper != null ? helper
                        .getShapes() : null, svgIndex);
            }
        }
    }

    /**
     * Rebuilds the segment and pen position before invalidating, so the redraw triggered by
     * invalidate uses the new percent; both views are invalidated when both are set.
     */
    public void setPercent(float percent) {
        this.percent = percent;
        updatePathSegment();
        if (drawView != null) {
            System.out.println("onDraw---------------------------开始1");
            drawView.invalidate();
        }

        if (showView != null) {
            System.out.println("onDraw---------------------------开始2");
            showView.invalidate();
        }

    }

    /**
     * Replaces the array that updatePathSegment writes into and getPos returns.
     */
    public final void setPos(float[] pos) {
        this.pos = pos;
    }

    public void setDrawPath(boolean drawPath) {
        this.drawPath = drawPath;
    }

    public int getSvgIndex() {
        return svgIndex;
    }
}
