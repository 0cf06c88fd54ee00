/*
 * A drawing surface with three behaviours chosen by BaseApplication.drawMode: coloring a line-art
 * picture region by region, a guided learning mode driven by an SvgView, and free drawing on a
 * stack of layers. The constructor shows a progress dialog and queues InitTask on a single-thread
 * executor. InitTask allocates paintBitmap and paintCanvas, loads the background assets, builds
 * the first layer, the pan limits, the mask and the region lookup, then posts messages to a
 * Handler that dismisses the dialog and polls until the SVG sequence can advance. onTouchEvent
 * routes two-finger moves to setViewScale for zoom and pan, and pen strokes through GestureHandler
 * to the Brush; a finger release fills, stamps or commits, and records an undo step through
 * applyLayerAction. The layer methods move paintBitmap and paintCanvas onto the selected entry of
 * layerList and keep currentLayerIndex and previousLayerIndex in step, and onDraw composites the
 * bitmaps in an order that depends on the mode.
 */
package com.ralnoro.iwawadraw.view;

import picture.PictureSaver;

import app.config.ScreenSize;
import app.config.UndoManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ralnoro.iwawadraw.activity.SavePictureActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.area.AreaData;
import com.ralnoro.iwawadraw.area.AreaHelper;
import com.ralnoro.iwawadraw.area.MaskView;
import com.ralnoro.iwawadraw.area.ProgressDialogUtils;
import com.ralnoro.iwawadraw.area.SvgView;

import app.ui.FullScreenActivity;

import drawing.Brush;
import drawing.DrawMode;

import layer.CaptureTask;
import layer.Layer;
import layer.LayerAction;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import res.DrawableRes;
import res.StringRes;

import listener.DrawListener;

/**
 * The run method required by Runnable is empty; the background work is done by the tasks handed to
 * the executor field.
 */
public class DrawView extends View implements Runnable {

    /**
     * Built in the constructor around this view. It is fed by applyLayerAction and resetCanvas,
     * and release() nulls it, so no undo, redo or touch work may follow release().
     */
    public UndoManager undoManager;

    private Bitmap bufferBitmap;
    private Canvas paintCanvas = null;
    private Canvas previewCanvas = null;
    private Canvas learningCanvas = null;
    private GestureDetector gestureDetector = null;
    private GestureHandler gestureHandler = null;
    private Context context;
    /**
     * The brush status decides what a finger release does in onTouchEvent: fill, stamp, commit a
     * pen stroke, or nothing in BACKGROUND status.
     */
    private ScreenSize.BrushStatusType drawMode = ScreenSize.BrushStatusType.CASUAL_PEN;
    /**
     * Holds the status in force before the last setDrawStatus call, so leaving bucket mode can
     * refresh the mask.
     */
    private ScreenSize.BrushStatusType previousMode = drawMode;
    /**
     * When false, onScroll stops extending strokes and onDown skips the region lookup, but a
     * stroke still starts.
     */
    public boolean touchEnabled = true;

    private Bitmap cleanBitmap;
    public Bitmap paintBitmap = null;
    private Bitmap backgroundBitmap = null;
    private Bitmap stampBitmap = null;
    private Bitmap learningBitmap = null;
    private Bitmap stickerBitmap = null;
    private Bitmap saveBitmap;
    private MediaPlayer soundPlayer = null;
    private MediaPlayer correctPlayer = null;
    private MediaPlayer wrongPlayer = null;
    private Drawable backgroundDrawable = null;
    /**
     * True once a pinch baseline is recorded. Lifting a finger, a one-finger move, reaching a zoom
     * limit or resetTransform clears it, so the next pinch starts from fresh values.
     */
    private boolean scaling = false;
    /**
     * The zoom bounds for setViewScale. minScale also sizes the pan bounds in initLayerOffsets.
     */
    private float minScale = 0.7f;
    private float maxScale = 3.0f;
    private Bitmap coloringBitmap;
    private Bitmap outlineBitmap;
    private Bitmap thumbBitmap;
    private Bitmap tempBitmap;
    private Bitmap fillBitmap;
    private Bitmap shadowBitmap;
    /**
     * Set from the result of areaHelper.getArea. When true in coloring mode, strokes, stickers and
     * the onDraw overlay are confined to the region under the finger.
     */
    public boolean areaEnabled = true;
    private MaskView maskView;
    /**
     * onDraw sets this on its first learning-mode draw. Handler message 2 waits for it before
     * advancing the SVG.
     */
    boolean learningDrawn = false;
    private Matrix matrix;
    /**
     * When true, touches only start the capture task and nothing is drawn.
     */
    public boolean layerHidden = false;
    /**
     * Zero-based index into layerList of the layer that paintCanvas targets.
     */
    public int currentLayerIndex = 0;
    /**
     * Most switches set this to the old currentLayerIndex plus one, which is the 1-based position
     * of the previously selected layer; moveLayer takes it from undoManager instead.
     */
    public int previousLayerIndex = 1;
    private Bitmap maskCache;
    /**
     * Region bitmaps from areaHelper, keyed by toAreaKey(label), so each region is built once
     * while memory allows.
     */
    private AreaCache areaCache = new AreaCache();

    private DrawListener mDrawListener;
    private AreaHelper areaHelper;

    public Layer currentLayer;
    /**
     * Ordered bottom to top for drawing. Each Layer carries a 1-based position; insertLayerAfter
     * and removeLayerById renumber every entry to index + 1.
     */
    public Vector<Layer> layerList = new Vector<Layer>();
    private Bitmap loadedBitmap;
    private Bitmap scaledBitmap;
    private CaptureTask captureTask;
    /**
     * One worker thread, so InitTask, DrawRunnable and bucket fills run one after another in the
     * order they are queued, off the UI thread.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the thread that builds the view, so background tasks reach the UI
     * through it. Message 0 dismisses the progress dialog, 1 reports a finished draw, and 2
     * advances the SVG.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    break;
                case 1:
                    if (mDrawListener != null) {
                        mDrawListener.onDrawFinished();
                    }
                    break;
                case 2:
                    // Until the first learning-mode draw has happened, message 2 re-posts itself
                    // every 1000 ms, so the first SVG step waits for a drawn frame.
                    if (learningDrawn) {
                        if (svgView != null) {
                            dirty = false;
                            svgView.nextSvg(null);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
            }
        }
    };
    private SvgView svgView;
    /**
     * The last pen point, written by GestureHandler on down and scroll.
     */
    private float touchX, touchY;
    private boolean pendingTouch = false;
    private ImageView imageView;
    /**
     * Set when a second finger lands. It keeps pen gestures out and makes the final release end
     * without drawing or recording.
     */
    private boolean multiTouch = false;

    // Scale and translation tracking state variables
    private float pinchScale;        // Scale value stored when pinch is detected
    private float pinchTransX, pinchTransY;      // Translation values stored when pinch is detected
    private float pinchCenterX, pinchCenterY;     // Pinch center X/Y stored when pinch is detected

    private double pinchDistance;    // Pinch distance stored when pinch is detected
    private float pinchPivotX, pinchPivotY;       // Pivot point stored when pinch is detected

    private float minTransX, minTransY;          // Minimum X/Y translation allowed
    private float maxTransX, maxTransY;          // Maximum X/Y translation allowed

    /**
     * These three are only stored and returned through the accessors below; nothing else in this
     * class reads them.
     */
    private float childCenterTransX, childCenterTransY;
    private float childCenterScale;

    /**
     * Set by every recorded step and cleared before the SVG advances. It gates the onMultiTouchEnd
     * callback.
     */
    public boolean dirty = false;
    /**
     * Counts recorded steps since the last resetCanvas.
     */
    public int actionCount;
    public boolean learningMode = false;
    int[] pixelsA = new int[ScreenSize.width
            * ScreenSize.height];
    int[] pixelsB = new int[ScreenSize.width
            * ScreenSize.height];
    /**
     * When true, onDraw leaves out the MaskView overlay in coloring mode.
     */
    public boolean maskHidden;

    /**
     * The context must be a FullScreenActivity, because of the cast. Without a picture asset the
     * activity is finished and the view keeps no context, canvas or undo manager. The dialog shown
     * here stays up until InitTask sends handler message 0.
     */
    public DrawView(Context context, AttributeSet attrs) throws ExecutionException, InterruptedException {
        super(context, attrs);
        ((FullScreenActivity) context).initScreenMetrics();
        if (BaseApplication.pictureAsset == null) {
            ((Activity) context).finish();
            return;
        }
        this.context = context;
        ProgressDialogUtils.getInstance().showProgressDialog(context,
                getResources().getString(StringRes.progress_loading));
        undoManager = new UndoManager(this);
        gestureHandler = new GestureHandler();
        gestureDetector = new GestureDetector(gestureHandler);
        executor.execute(new InitTask(context));
    }

    /**
     * The first two-finger move records a baseline: scale, finger distance, midpoint, translation
     * and a pivot in unscaled coordinates. Each later move scales by the ratio of the current
     * distance to the last one, clamps the result to [minScale, maxScale], moves the view with the
     * midpoint, and then makes this move the new baseline.
     */
    private void setViewScale(MotionEvent event) {
        float eventDistanceX = event.getX(0) - event.getX(1);
        float eventDistanceY = event.getY(0) - event.getY(1);
        if (!scaling) {
            pinchScale = getScaleY();
            pinchDistance = Math.sqrt(eventDistanceX * eventDistanceX + eventDistanceY * eventDistanceY);
            pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
            pinchCenterY = (event.getY(0) + event.getY(1)) / 2;
            pinchTransX = getTranslationX();
            pinchTransY = getTranslationY();
            // The pivot is the midpoint with the translation removed and half the screen plus the
            // view's left edge added, divided by scale. For example, midpoint 300, translation 0,
            // width 1080, left 0 and scale 1 give 300 + 540 = 840.
            pinchPivotX = (pinchCenterX - pinchTransX + ScreenSize.width / 2f + getLeft()) / pinchScale;
            pinchPivotY = (pinchCenterY - pinchTransY + ScreenSize.height / 2f + getTop()) / pinchScale;
            scaling = true;
        } else {
            double currentDistance = Math.sqrt(eventDistanceX * eventDistanceX + eventDistanceY * eventDistanceY);
            // New scale = current distance / last distance * last scale. For example, fingers
            // moving from 200 px apart to 300 px at scale 1.0 give 1.5.
            float targetScale = (float) (currentDistance / pinchDistance);
            targetScale *= pinchScale;
            // At a limit the scale is pinned and scaling is cleared, so the next move records a
            // new baseline from the pinned scale instead of running further past it.
            if (targetScale < minScale) {
                targetScale = minScale;
                scaling = false;
            } else if (targetScale > maxScale) {
                targetScale = maxScale;
                scaling = false;
            }
            setScaleX(targetScale);
            setScaleY(targetScale);

            // The next move scales from this one's spread, so the zoom follows the fingers.
            pinchScale = getScaleY();
            pinchDistance = currentDistance;
            pinchPivotX = (pinchCenterX - pinchTransX + ScreenSize.width / 2f + getLeft()) / pinchScale;
            pinchPivotY = (pinchCenterY - pinchTransY + ScreenSize.height / 2f + getTop()) / pinchScale;
            // Half the extra width that zooming adds, which widens the pan bounds. For example,
            // width 1000 at scale 1.5 gives 250, so bounds of ±150 become ±400.
            float scaleW = (ScreenSize.width * (targetScale - 1)) / 2;
            float scaleH = (ScreenSize.height * (targetScale - 1)) / 2;
            float currentTransX = (event.getX(0) + event.getX(1)) / 2;
            float currentTransY = (event.getY(0) + event.getY(1)) / 2;
            // Because pinchScale already equals targetScale at this point, the pivot term adds
            // nothing, and the translation follows only the shift of the finger midpoint from the
            // last move.
            currentTransX = currentTransX - pinchCenterX + pinchTransX + pinchPivotX * (pinchScale - targetScale);
            currentTransY = currentTransY - pinchCenterY + pinchTransY + pinchPivotY * (pinchScale - targetScale);
            currentTransX = Math.max(minTransX - scaleW, currentTransX);
            currentTransX = Math.min(maxTransX + scaleW, currentTransX);
            currentTransY = Math.max(minTransY - scaleH, currentTransY);
            currentTransY = Math.min(maxTransY + scaleH, currentTransY);
            setTranslationX(currentTransX);
            setTranslationY(currentTransY);
            // The next move pans from this one's midpoint, so the canvas follows the fingers.
            pinchTransX = getTranslationX();
            pinchTransY = getTranslationY();
            pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
            pinchCenterY = (event.getY(0) + event.getY(1)) / 2;

            pinchPivotX = (pinchCenterX - pinchTransX + ScreenSize.width / 2f + getLeft()) / pinchScale;
            pinchPivotY = (pinchCenterY - pinchTransY + ScreenSize.height / 2f + getTop()) / pinchScale;
            notifyScaleChanged();
        }
    }

    /**
     * This needs backgroundBitmap, because areaHelper reads regions from it; every init path calls
     * it after that bitmap is loaded. When getArea returns false, region masking is off for the
     * session.
     */
    private void initMaskAndArea() {
        maskView = new MaskView(getContext(), ScreenSize.width,
                ScreenSize.height);

        areaHelper = new AreaHelper();
        areaEnabled = areaHelper.getArea(backgroundBitmap, false);
        System.gc();
    }

    /**
     * getLayerList creates the base layer around paintBitmap if the list is empty, and that layer
     * becomes the first undo step. With minScale 0.7 and width 1000, offsetW is 1000 × 0.3 / 2 =
     * 150, so an unzoomed view may pan ±150 px.
     */
    private void initLayerOffsets() {
        // 初始化世界坐标系缩放偏移
        getLayerList();
        undoManager.pushStep(currentLayer);

        float offsetW = ScreenSize.width * (1 - minScale) / 2;
        float offsetH = ScreenSize.height * (1 - minScale) / 2;
        maxTransX = offsetW;
        maxTransY = offsetH;
        minTransX = -maxTransX;
        minTransY = -maxTransY;
    }

    public final float getChildCenterScale() {
        return childCenterScale;
    }

    public final void setChildCenterScale(float childCenterScale) {
        this.childCenterScale = childCenterScale;
    }

    public final float getChildCenterTransX() {
        return childCenterTransX;
    }

    public final void setChildCenterTransX(float childCenterTransX) {
        this.childCenterTransX = childCenterTransX;
    }

    public final float getChildCenterTransY() {
        return childCenterTransY;
    }

    public final void setChildCenterTransY(float childCenterTransY) {
        this.childCenterTransY = childCenterTransY;
    }

    /**
     * Gives 0 when no SvgView exists, which is the case outside learning mode.
     */
    public int getHintpenUtilsSize() {
        int size = 0;
        if (svgView != null) {
            size = svgView.getHintpenUtilsSize();
        }
        return size;
    }

    /**
     * Passes on svgView.isFirst, or false when no SvgView exists.
     */
    public boolean isSvgPreviewPending() {
        if (svgView != null) {
            return svgView.isFirst;
        }
        return false;
    }

    public Canvas getPaintCanvas() {
        return paintCanvas;
    }

    public Canvas getPreviewCanvas() {
        return previewCanvas;
    }

    /**
     * Matches by position, not id, and stops at the first match. If no entry matches, layerHidden
     * keeps its old value.
     */
    private void setCurrentLayerVisibility(Layer layer) {
        for (int i = 0; i < layerList.size(); i++) {
            if (layer.position == layerList.get(i).position) {
                layerHidden = !layerList.get(i).visible;
                break;
            }
        }
    }

    /**
     * The task is created once and reused. It is started on every touch event that arrives while
     * the layer is hidden.
     */
    private void runCapture() {
        if (captureTask == null) {
            captureTask = new CaptureTask(getContext(), mDrawListener);
        }
        captureTask.start();
    }

    /**
     * At most five layers; a sixth request only shows a toast. The new layer goes in at list index
     * `index`. It becomes current, and paintCanvas is pointed at its bitmap before the ADD step is
     * recorded, so the backup is taken from the new layer.
     */
    public void addLayerAt(int index) {
        if (layerList.size() >= 5) {
            String s = getResources().getString(StringRes.layer_max_size, 5);
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            return;
        }
        Layer layer = currentLayer.newLayer(index + 1);
        layer.lastIndex = index;
        layerList.add(index, layer);
        currentLayer = layer.copy(layer);
        previousLayerIndex = index;
        currentLayerIndex = layer.position - 1;
        layerHidden = !layer.visible;
        paintBitmap = layer.bitmap;
        paintCanvas.setBitmap(paintBitmap);
        applyLayerAction(LayerAction.ADD);
    }

    /**
     * The stamp is scaled to a brushSize square, so this needs InitTask to have set brushSize.
     */
    public void loadStamp(String codename) {
        stampBitmap = loadAssetBitmap(getContext(), codename, false);
    }

    /**
     * Drops all undo history, empties the paint bitmap, and rebuilds it for the current mode. In
     * coloring mode it reloads the cropped coloring asset or uses plain white; in learning mode it
     * restarts the SVG if learning is active; in draw mode it recycles every layer. The layer list
     * is then rebuilt, and a fresh base step is pushed at the end.
     */
    public void resetCanvas() {
        actionCount = 0;
        undoManager.releaseAll();
        // Drawing opaque black in DST_OUT mode removes the destination wherever the source is
        // opaque, so the whole bitmap becomes transparent.
        paintCanvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OUT);
        if (DrawMode.COLORING == BaseApplication.drawMode) {
            if (BaseApplication.imageUri != null) {
                if (paintBitmap != null) {
                    paintBitmap.isRecycled();
                    paintBitmap = null;
                }
                // loadCroppedBitmap leaves its decode and scale results in loadedBitmap and
                // scaledBitmap, which the next call frees; the cropped result is a separate
                // bitmap.
                paintBitmap = loadCroppedBitmap(context, BaseApplication.coloringAsset);
                if (paintBitmap == null) {
                    ((Activity) context).finish();
                    return;
                }
                recycleLoadedBitmaps();
                paintCanvas.setBitmap(paintBitmap);
                paintCanvas.drawBitmap(coloringBitmap, 0, 0, null);
            } else {
                paintBitmap = Bitmap.createBitmap(ScreenSize.width,
                        ScreenSize.height, Bitmap.Config.ARGB_8888);
                if (paintBitmap == null) {
                    ((Activity) context).finish();
                    return;
                }
                paintCanvas.setBitmap(paintBitmap);
                paintCanvas.drawColor(Color.WHITE);
            }
            if (areaEnabled && maskView != null) {
                maskView.cleanPaintBitmap(coloringBitmap);
            }
            // getLayerList only creates a layer when the list is empty, so the clear must come
            // first for the new paintBitmap to become the base layer.
            layerList.clear();
            getLayerList();
        } else if (DrawMode.LEARNING == BaseApplication.drawMode) {
            if (learningMode && svgView != null) {
                if (mDrawListener != null) {
                    mDrawListener.onTouchStart();
                }
                dirty = false;
                svgView.cleanPaint();
                svgView.nextSvg(null);
            }

            paintBitmap = Bitmap.createBitmap(ScreenSize.width,
                    ScreenSize.height, Bitmap.Config.ARGB_8888);
            paintCanvas.setBitmap(paintBitmap);
            layerList.clear();
            getLayerList();
        } else if (DrawMode.DRAW == BaseApplication.drawMode) {
            for (int i = 0; i < layerList.size(); i++) {
                layerList.get(i).recycle();
            }
            layerList.clear();

            paintBitmap = Bitmap.createBitmap(ScreenSize.width, ScreenSize.height,
                    Bitmap.Config.ARGB_8888);
            paintCanvas.setBitmap(paintBitmap);
            // The base layer is rebuilt around the new bitmap, and the listener is told that layer
            // 1 is now the only one.
            getLayerList();
            if (mDrawListener != null) {
                mDrawListener.onLayerRefresh(1);
            }
        }
        undoManager.pushStep(currentLayer);
        invalidate();
    }

    /**
     * Synchronized on the view, like undo and floodFill, so a fill running on the executor and an
     * undo or redo cannot overlap. The mask is cleared because its region may no longer match the
     * restored pixels.
     */
    public synchronized boolean redo() {
        boolean moreRedo = undoManager.redo(paintCanvas);
        if (maskView != null) {
            maskView.clean();
        }
        invalidate();
        return moreRedo;
    }

    /**
     * Returns UndoManager's answer about whether further undo steps remain.
     */
    public synchronized boolean undo() {
        boolean moreUndo = undoManager.undo(paintCanvas);
        if (maskView != null) {
            maskView.clean();
        }
        invalidate();
        return moreUndo;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every event is consumed. A hidden layer turns touches into capture starts. A second finger
     * switches to pinch handling. A finger release does the work for the current brush status, and
     * only CASUAL_PEN feeds the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (layerHidden) {
            runCapture();
            return true;
        }

        // The raw action carries pointer-index bits for pointer events, so it equals ACTION_UP
        // only when the last finger lifts; ACTION_POINTER_UP falls through.
        final int action = event.getAction();

        if (MotionEvent.ACTION_POINTER_DOWN == event.getActionMasked()) {
            multiTouch = true;
            if (currentLayerIndex < layerList.size()) {
                // When a second finger lands, undoManager redraws the current layer by id onto
                // paintCanvas before the pinch takes over.
                undoManager.drawLayer(paintCanvas, layerList.get(currentLayerIndex).id);
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            BaseApplication.unsavedChanges = true;
            if (null != mDrawListener)
                mDrawListener.onTouchStart();

        } else if (MotionEvent.ACTION_UP == action) {
            scaling = false;
            // In BACKGROUND status, or after a pinch, the release draws and records nothing. The
            // listener hears only if some step was recorded since the flag was last cleared.
            if (ScreenSize.BrushStatusType.BACKGROUND == drawMode
                    || multiTouch) {
                multiTouch = false;
                if (dirty && mDrawListener != null) {
                    mDrawListener.onMultiTouchEnd();
                }
                return true;
            }
            multiTouch = false;

            if (ScreenSize.BrushStatusType.CASUAL_THEPAINTBUCKET == drawMode) {
                // The tap is copied into fields because the fill runs later on the executor. A
                // failed fill records no step. On success the step is recorded on that worker
                // thread, and message 1 brings onDrawFinished back to the handler's thread.
                tapX = event.getX();
                tapY = event.getY();
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (!floodFill((int) tapX, (int) tapY,
                                BaseApplication.penColors[3])) {
                            return;
                        }
                        applyLayerAction(LayerAction.DRAW);
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }

                    }
                });

            } else {

                // In coloring mode with areas, the region under the tap is loaded into maskView
                // first. The stamp is then centred on the tap: with brushSize 108, a tap at x =
                // 500 puts its left edge at 446.
                if (ScreenSize.BrushStatusType.STICKER == drawMode) {
                    float x = event.getX();
                    float y = event.getY();
                    if (areaEnabled
                            && DrawMode.COLORING == BaseApplication.drawMode) {
                        Short key = areaHelper.getRegionId((int) x,
                                (int) y);
                        // A null or zero label means the point is outside every region, so the
                        // mask keeps its old area.
                        if (key != null && key.shortValue() != 0) {
                            AreaData ad = areaCache.get(toAreaKey(key));
                            if (ad == null) {
                                ad = areaHelper
                                        .getRegionBitmapByLabel(key);
                                areaCache.put(toAreaKey(key), ad);
                            }
                            if (maskView != null) {
                                maskView.setCtrlArea(paintBitmap, ad);
                            }
                        }
                    }
                    paintCanvas.drawBitmap(stampBitmap, x
                            - brushSize / 2, y - brushSize / 2, null);
                }

                // In coloring mode with areas, maskView's bitmap is drawn onto the paint layer to
                // commit the masked stroke, before the step is recorded.
                if (areaEnabled
                        && DrawMode.COLORING == BaseApplication.drawMode
                        && ScreenSize.BrushStatusType.CASUAL_THEPAINTBUCKET != drawMode
                        && maskView != null) {
                    paintCanvas.drawBitmap(maskView.getBitmap(), 0, 0, null);
                }
                invalidate();
                applyLayerAction(LayerAction.DRAW);
                if (null != mDrawListener) {
                    mDrawListener.onDrawFinished();
                }
            }

        } else if (MotionEvent.ACTION_MOVE == action) {
            // A move with two or more pointers is a pinch and stops here. A one-finger move clears
            // the pinch baseline.
            if (event.getPointerCount() > 1) {
                multiTouch = true;
                setViewScale(event);
                return true;
            } else {
                scaling = false;
            }
        }

        // In other statuses the work happens only on release, so the detector is not fed.
        if (ScreenSize.BrushStatusType.CASUAL_PEN == drawMode) {
            if (multiTouch) {
                return true;
            }
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void run() {

    }

    public void applyLayerAction(LayerAction action) {
        // Each recorded step marks the drawing dirty and bumps actionCount.
        dirty = true;
        actionCount++;
        undoManager.recordStep(buildLayerForAction(action));
    }

    /**
     * MOVE and ADD steps keep a backup of the bitmap; a DRAW step snapshots the layer being
     * painted.
     */
    public Layer buildLayerForAction(LayerAction action) {
        Layer layer = currentLayer.snapshot(currentLayer, paintBitmap);
        layer.action = action;
        if (LayerAction.MOVE.equals(action)
                || LayerAction.ADD.equals(action)) {
            layer.backupBitmap();
        } else if (LayerAction.DRAW.equals(action)) {
            if (layerList.size() > currentLayerIndex) {
                Layer activeLayer = layerList.get(currentLayerIndex);
                if (activeLayer.id != layer.id) {
                    layer = activeLayer.snapshot(
                            activeLayer, paintBitmap);
                }
                layer.lastIndex = previousLayerIndex;
            }
        }
        return layer;
    }

    /**
     * The parameter hides the currentLayer field. A copy of the first layer goes in at its
     * position − 1, and every layer is renumbered to index + 1. If an entry has the first
     * argument's id, the last such entry becomes the selected layer; otherwise the second argument
     * stays selected.
     */
    public void insertLayerAfter(Layer currentLayer, Layer layer) {
        Layer tempCurrentLayer = currentLayer.copy(currentLayer);
        layerList.add(tempCurrentLayer.position - 1, tempCurrentLayer);
        for (int i = 0; i < layerList.size(); i++) {
            Layer item = layerList.get(i);
            item.position = i + 1;
            if (item.id == currentLayer.id) {
                layer = item;
            }
        }
        if (mDrawListener != null) {
            mDrawListener.onLayerSelected(layer.position);
        }
        previousLayerIndex = currentLayerIndex + 1;
        currentLayerIndex = layer.position - 1;
        setCurrentLayerVisibility(layer);
        paintBitmap = layer.bitmap;
        paintCanvas.setBitmap(paintBitmap);
        // The field, not the parameter, is replaced here.
        this.currentLayer = tempCurrentLayer.copy(layer);
        invalidate();
    }

    public void flushPending() {
        // Clears UndoManager's redo steps.
        undoManager.clearRedo();
    }

    /**
     * The copy goes in at its stored position − 1 and becomes current. Unlike insertLayerAfter,
     * later layers are not renumbered.
     */
    public void insertLayer(Layer layer) {
        Layer inserted = layer.copy(layer);
        layerList.add(inserted.position - 1, inserted);
        if (mDrawListener != null) {
            mDrawListener.onLayerSelected(inserted.position);
        }
        previousLayerIndex = currentLayerIndex + 1;
        currentLayerIndex = inserted.position - 1;
        setCurrentLayerVisibility(inserted);
        paintBitmap = inserted.bitmap;
        paintCanvas.setBitmap(paintBitmap);
        currentLayer = inserted.copy(inserted);
        invalidate();
    }

    /**
     * 通过layerId删除图层，并显示下一个图层
     */
    public void removeLayerById(long layerId, long nextLayerId) {
        // After the removal, positions are renumbered to index + 1. If nextLayerId is not found,
        // selection, paintCanvas and the listener are left as they were.
        for (int i = 0; i < layerList.size(); i++) {
            if (layerList.get(i).id == layerId) {
                layerList.remove(i);
                break;
            }
        }

        for (int i = 0; i < layerList.size(); i++) {
            layerList.get(i).position = i + 1;
        }
        for (int i = 0; i < layerList.size(); i++) {
            if (layerList.get(i).id == nextLayerId) {
                Layer layer = layerList.get(i);
                layerHidden = !layer.visible;
                previousLayerIndex = currentLayerIndex + 1;
                currentLayerIndex = layer.position - 1;
                paintBitmap = layer.bitmap;
                paintCanvas.setBitmap(paintBitmap);
                if (mDrawListener != null) {
                    mDrawListener.onLayerRemoved(layer.position);
                }
                invalidate();
                return;
            }
        }
    }

    /**
     * The DELETE step is built while the layer is still in the list and unrecycled; the layer is
     * removed and recycled only afterwards. Out-of-range indexes are ignored.
     */
    public void removeLayerAt(int index) {
        if (layerList.size() > index) {
            currentLayer = layerList.get(index);
            applyLayerAction(LayerAction.DELETE);
            layerList.remove(index);
            currentLayer.recycle();
            invalidate();
        }
    }

    public void releaseCurrentLayer() {
        if (currentLayer != null) {
            currentLayer.recycle();
        }
    }

    /**
     * The next selection is chosen from the layer's lastIndex before it is removed, so indexes
     * refer to the list that still holds it. For example, with three layers and lastIndex 2 the
     * next selection is layerList[1], and lastIndex 3 or more gives the last layer.
     */
    public void removeLayerFromList(Layer layer) {
        for (int i = 0; i < layerList.size(); i++) {
            if (layerList.get(i).id != layer.id) {
                continue;
            }

            Layer next;
            if (layerList.size() <= (layer.lastIndex)) {
                next = layerList.get(layerList.size() - 1);
            } else {
                next = layerList.get(layer.lastIndex - 1);
            }
            layerHidden = !next.visible;
            previousLayerIndex = currentLayerIndex + 1;
            currentLayerIndex = next.position - 1;
            paintBitmap = next.bitmap;
            paintCanvas.setBitmap(paintBitmap);
            layerList.remove(i);
            if (mDrawListener != null) {
                mDrawListener.onLayerSelected(currentLayerIndex + 1);
            }
            invalidate();
            return;
        }
    }

    /**
     * Builds the base layer only when the list is empty: it shares paintBitmap, takes the current
     * time in milliseconds as its id, and becomes current at index 0.
     */
    public Vector<Layer> getLayerList() {
        int size = layerList.size();
        if (size == 0) {
            Layer layer = new Layer();
            layer.id = System.currentTimeMillis();
            layer.position = layerList.size() + 1;
            layer.bitmap = paintBitmap;
            layerList.add(layer);
            currentLayer = layer.copy(layer);
            currentLayerIndex = 0;
            layerHidden = false;
        }
        return layerList;

    }

    /**
     * Only acts when currentLayerIndex is inside the list.
     */
    public void showCurrentLayer() {
        if (layerList.size() > currentLayerIndex) {
            Layer layer = layerList.get(currentLayerIndex);
            layer.visible = true;
            layerHidden = false;
            invalidate();
        }
    }

    /**
     * movePosition is 1-based; a value past the list size is ignored. The listener performs the
     * move, and this view then selects and paints on the layer at that position.
     */
    public void redoMoveLayer(Layer layer) {
        if (layer.movePosition > layerList.size()) {
            return;
        }
        if (mDrawListener != null) {
            mDrawListener.onLayerMoved(layer, false);
        }
        setCurrentLayerVisibility(layer);
        paintBitmap = layerList.get(layer.movePosition - 1).bitmap;
        previousLayerIndex = currentLayerIndex + 1;
        currentLayerIndex = layer.movePosition - 1;
        paintCanvas.setBitmap(paintBitmap);
        invalidate();
    }

    /**
     * The bitmap is restored into the entry with the same id, and then the entry at movePosition −
     * 1 becomes the painted layer.
     */
    public void updateLayerBitmap(Layer layer) {
        for (int i = 0; i < layerList.size(); i++) {
            if (layerList.get(i).id == layer.id) {
                layerList.get(i).restoreBitmap(layer.bitmap);
                break;
            }
        }
        Layer target = layerList.get(layer.movePosition - 1);
        paintBitmap = target.bitmap;
        paintCanvas.setBitmap(paintBitmap);
        layerHidden = !target.visible;
        previousLayerIndex = currentLayerIndex + 1;
        currentLayerIndex = target.position - 1;
        if (mDrawListener != null) {
            mDrawListener.onLayerRefresh(layer.position);
        }
        invalidate();
    }

    public void notifyScaleChanged() {
        if (mDrawListener != null) {
            mDrawListener.onScaleChanged();
        }
    }

    public void undoMoveLayer(Layer layer) {
        // The layer order is captured before the listener moves the layer, then handed to
        // undoManager.
        List<Long> redo = new ArrayList<Long>();
        for (int i = 0; i < layerList.size(); i++) {
            redo.add(layerList.get(i).id);
        }
        layer.movePosition = layer.position;
        if (mDrawListener != null) {
            mDrawListener.onLayerMoved(layer, true);
        }
        undoManager.setRedoIds(redo);
        Layer tempCurrent = layerList.get(layer.lastIndex - 1);
        setCurrentLayerVisibility(tempCurrent);
        paintBitmap = tempCurrent.bitmap;
        previousLayerIndex = currentLayerIndex + 1;
        currentLayerIndex = tempCurrent.position - 1;
        paintCanvas.setBitmap(paintBitmap);
        invalidate();
    }

    // Tags the area label so it can serve as a cache key.
    private final int toAreaKey(short label) {
        // Bit 24 is set over the sign-extended label; for example, label 5 gives 5 | 16777216 =
        // 16777221. A negative label keeps its sign bits, so -1 stays -1.
        return label | 1 << 24;
    }

    /**
     * 绘制背景线稿，图片
     **/
    public void setBackgroundBitmap(final Bitmap bitmap) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backgroundDrawable = new BitmapDrawable(bitmap);
                setBackground(backgroundDrawable);
                invalidate();
            }
        });
    }

    /**
     * Lines are joined with no separator, so line breaks are lost. Any failure gives null, and an
     * empty asset gives an empty string.
     */
    public String readAssetText(String fileName) {
        String result = null;
        try (InputStream in = getResources().getAssets().open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            result = "";
            while ((line = reader.readLine()) != null)
                result += line;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Centre-crops an asset to the screen. Dividing by the smaller size ratio makes the image
     * cover the screen in both directions. For example, 2000×1000 on a 1000×800 screen gives
     * ratios 2 and 1.25, so it is scaled to 1601×801 and cropped at x = 300, y = 0. Returns null
     * if the asset can't be opened or decoded.
     */
    public Bitmap loadCroppedBitmap(Context context, String assetName) {
        AssetManager am = context.getResources().getAssets();
        InputStream is;
        try {
            is = am.open(assetName);
            loadedBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (loadedBitmap == null) {
            return null;
        }

        float scaleX = (float) (loadedBitmap.getWidth() * 1.0 / ScreenSize.width);
        float scaleY = (float) (loadedBitmap.getHeight() * 1.0 / ScreenSize.height);

        float scaleFactor = (scaleX < scaleY) ? scaleX : scaleY;

        // The extra pixel keeps truncation from leaving the scaled image one pixel short of the
        // crop window.
        int sw = (int) (loadedBitmap.getWidth() / scaleFactor) + 1;
        int sh = (int) (loadedBitmap.getHeight() / scaleFactor) + 1;

        scaledBitmap = Bitmap.createScaledBitmap(loadedBitmap, sw, sh, true);
        System.out.println("2getImageFromAssetsFile---------:" + scaledBitmap);
        if (scaledBitmap == null) {
            return null;
        }
        int x = (int) (loadedBitmap.getWidth() / scaleFactor);
        int y = (int) (loadedBitmap.getHeight() / scaleFactor);
        int cropx = (x - ScreenSize.width) / 2;
        int cropy = (y - ScreenSize.height) / 2;

        return Bitmap.createBitmap(scaledBitmap, cropx, cropy,
                ScreenSize.width, ScreenSize.height);
    }

    /**
     * full gives a screen-sized copy without filtering; otherwise a filtered brushSize square for
     * stamps.
     */
    public Bitmap loadAssetBitmap(Context context, String assetName, boolean full) {
        AssetManager am = context.getResources().getAssets();
        InputStream is;
        try {
            is = am.open(assetName);
            loadedBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap scaled = full ? Bitmap.createScaledBitmap(loadedBitmap,
                    ScreenSize.width,
                    ScreenSize.height, false)
                : Bitmap.createScaledBitmap(loadedBitmap, brushSize,
                brushSize, true);
        // A picture already of that size comes back itself: it is handed out, not recycled with
        // the loaded ones.
        if (scaled == loadedBitmap) {
            loadedBitmap = null;
        }
        return scaled;
    }

    /**
     * Composites onto white in the same order as onDraw: in coloring mode the outline goes on top,
     * in learning mode the order follows learningMode, and in draw mode the background goes under
     * the visible layers. The result is saved through scoped storage on Android Q and later, or
     * through the legacy path, and then recycled.
     */
    public void saveDrawingToPicture() {
        Canvas tmp;
        if (saveBitmap == null) {
            saveBitmap = Bitmap.createBitmap(ScreenSize.width,
                    ScreenSize.height, Bitmap.Config.ARGB_8888);
        }
        tmp = new Canvas(saveBitmap);
        tmp.drawColor(Color.WHITE);
        if (DrawMode.COLORING == BaseApplication.drawMode) {
            if (BaseApplication.imageUri != null)
                tmp.drawBitmap(coloringBitmap, 0, 0, null);
            tmp.drawBitmap(paintBitmap, 0, 0, null);
            tmp.drawBitmap(backgroundBitmap, 0, 0, null);
        } else if (DrawMode.LEARNING == BaseApplication.drawMode) {
            if (learningMode) {
                tmp.drawBitmap(learningBitmap, 0, 0, null);
                tmp.drawBitmap(paintBitmap, 0, 0, null);
            } else {
                tmp.drawBitmap(paintBitmap, 0, 0, null);
                tmp.drawBitmap(learningBitmap, 0, 0, null);
            }
        } else {
            tmp.drawBitmap(backgroundBitmap, 0, 0, null);
            for (Layer l : layerList) {
                if (l.visible) {
                    tmp.drawBitmap(l.bitmap, 0, 0, null);
                }
            }
        }

        Intent save = new Intent(context, SavePictureActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PictureSaver.saveScoped(saveBitmap, context);
        } else {
            PictureSaver.saveLegacy(saveBitmap, context);
        }

        if (saveBitmap != null) {
            saveBitmap.recycle();
            saveBitmap = null;
        }
    }

    /**
     * index is zero-based. The previous currentLayer copy is recycled before a fresh copy of the
     * chosen layer replaces it.
     */
    public void setPaintBitmap(int index) {
        releaseCurrentLayer();
        Layer layer = layerList.get(index);
        currentLayer = layer
                .copy(layer);
        paintBitmap = layerList.get(index).bitmap;
        layerHidden = !layer.visible;
        previousLayerIndex = currentLayerIndex + 1;
        currentLayerIndex = index;
        paintCanvas.setBitmap(paintBitmap);
        invalidate();
    }

    @SuppressLint("NewApi")
    public void applyBackground(Bitmap bitmap, boolean visible) {
        if (visible) {
            backgroundBitmap = bitmap;
            backgroundDrawable = null;
            backgroundDrawable = new BitmapDrawable(backgroundBitmap);
            setBackground(null);
            setBackground(backgroundDrawable);
        } else {
            setBackgroundDrawable(null);
        }
    }

    /**
     * fromLayer is zero-based and layerIds is the layer order stored with the MOVE step. The moved
     * layer's visibility decides layerHidden only if it was already the painted layer; otherwise
     * drawing is re-enabled.
     */
    public void moveLayer(int fromLayer, int toLayer, List<Long> layerIds) {
        releaseCurrentLayer();
        previousLayerIndex = undoManager.getTopIndex();
        Layer layer = layerList.get(fromLayer);
        currentLayer = layer.copy(layer);
        currentLayer.layerIds = layerIds;
        currentLayer.lastIndex = previousLayerIndex;
        if (paintBitmap == layer.bitmap) {
            setCurrentLayerVisibility(layer);
        } else {
            layerHidden = false;
        }
        paintBitmap = layer.bitmap;
        currentLayerIndex = fromLayer;
        paintCanvas.setBitmap(paintBitmap);
        applyLayerAction(LayerAction.MOVE);
        invalidate();
    }

    // Stack-based fill of the area bounded by opaque outline pixels.
    public synchronized boolean floodFill(int x, int y, int color) {
        // Reads the outline from backgroundBitmap and fills a copy of paintBitmap's pixels. It
        // returns false if the point is off the picture, starts on the outline, or anything
        // throws. On success, paintBitmap holds the filled pixels with the coloring base drawn
        // beneath.
        try {
            int w = backgroundBitmap.getWidth();
            int h = backgroundBitmap.getHeight();

            if (paintBitmap == null || x < 0 || y < 0 || x >= w || y >= h) {
                return false;
            }
            // These arrays cost roughly 13 bytes per pixel; for 1080×1920, about 2.07 million
            // pixels, that is close to 27 MB per fill.
            int[] pix = new int[w * h];
            int[] tmppix = new int[w * h];
            backgroundBitmap.getPixels(pix, 0, w, 0, 0, w, h);
            paintBitmap.getPixels(tmppix, 0, w, 0, 0, w, h);

            boolean[] mask = new boolean[w * h];
            int[] queue = new int[w * h];
            int queueIndex = -1;
            // A tap at (10, 20) on a 1000-px-wide picture starts at index 20 × 1000 + 10 = 20010.
            queue[++queueIndex] = y * w + x;
            if (queue[queueIndex] >= pix.length) {
                return false;
            }
            // Pixels with alpha 180 or more count as outline. They stop the fill and are never
            // painted.
            if (Color.alpha(pix[queue[queueIndex]]) >= 180) {
                return false;
            }
            while (queueIndex >= 0) {
                int point = queue[queueIndex--];
                // A point can be pushed twice, from two neighbours, before it is filled; the mask
                // check drops the repeat.
                if (mask[point] || Color.alpha(pix[point]) >= 180) {
                    continue;
                }

                int px = point % w;
                int py = point / w;

                tmppix[point] = color;
                mask[point] = true;

                // Filled pixels are not pushed again, so the stack holds a whole region. A push
                // is still skipped when the stack is full.
                if (px > 0 && !mask[point - 1] && queueIndex < queue.length - 1)
                    queue[++queueIndex] = point - 1;
                if (px < w - 1 && !mask[point + 1] && queueIndex < queue.length - 1)
                    queue[++queueIndex] = point + 1;
                if (py > 0 && !mask[point - w] && queueIndex < queue.length - 1)
                    queue[++queueIndex] = point - w;
                if (py < h - 1 && !mask[point + w] && queueIndex < queue.length - 1)
                    queue[++queueIndex] = point + w;
            }
            paintBitmap.setPixels(tmppix, 0, w, 0, 0, w, h);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_OVER draws the coloring base only where the paint layer is still transparent, so
            // fills and strokes stay on top.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            paintCanvas.drawBitmap(coloringBitmap, 0, 0, paint);
            // postInvalidate, because the fill runs on the executor thread.
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void resetTransform() {
        setScaleX(1);
        setScaleY(1);
        setTranslationX(0);
        setTranslationY(0);
        scaling = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paintBitmap == null) {
            return;
        }
        if (DrawMode.COLORING == BaseApplication.drawMode) {
            if (backgroundBitmap == null) {
                return;
            }
            if (areaEnabled && !maskHidden && maskView != null) {
                canvas.drawBitmap(paintBitmap, 0, 0, null);
                maskView.onDraw(canvas);
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            } else {
                canvas.drawBitmap(paintBitmap, 0, 0, null);
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            }
        } else if (DrawMode.LEARNING == BaseApplication.drawMode) {
            if (learningBitmap == null || learningCanvas == null) {
                return;
            }
            if (learningMode) {
                learningDrawn = true;
                canvas.drawBitmap(learningBitmap, 0, 0, null);
                if (svgView != null)
                    svgView.onDraw(learningCanvas, canvas);
                canvas.drawBitmap(paintBitmap, 0, 0, null);
            } else {
                canvas.drawBitmap(paintBitmap, 0, 0, null);
                canvas.drawBitmap(learningBitmap, 0, 0, null);
            }
        } else {
            for (Layer layer : layerList) {
                if (layer.visible) {
                    canvas.drawBitmap(layer.bitmap, 0, 0, null);
                }
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Dismisses the loading dialog and starts the one-second polling that advances the SVG once a
     * frame has been drawn.
     */
    private void sendLoadingMessages() {
        if (handler != null) {
            handler.sendEmptyMessage(0);
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    /**
     * Copies the learner's painting into the learning bitmap and leaves learning mode first, so
     * resetCanvas clears the paint without restarting the SVG.
     */
    public void restoreLearningCanvas() {
        if (svgView != null) {
            learningMode = false;
            learningCanvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OUT);
            learningCanvas.drawBitmap(paintBitmap, 0, 0, null);
            resetCanvas();
        }
    }

    /**
     * Needs an SvgView, which exists only after a learning-mode init.
     */
    public boolean nextSvgStep() {
        dirty = false;
        return svgView.nextSvg(null);
    }

    public void notifyListenerReset() {
        if (mDrawListener != null) {
            mDrawListener.onReset();
        }
    }

    /**
     * Maps a canvas point to parent coordinates under the view's centre-pivot scale and
     * translation, then subtracts the indicator's pivot so its tip lands on the point. For
     * example, width 1000, x = 700, scale 2 and no translation give 500 + 200 × 2 = 900.
     */
    public final void positionImageView(final float xCoord, final float yCoord, float angle) {
        if (imageView.getVisibility() != View.VISIBLE) {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setRotation(angle);
        imageView.setTranslationX(getTranslationX() + ScreenSize.width / 2f
                + (xCoord - ScreenSize.width / 2f)
                * getScaleX() - imageView.getPivotX());
        imageView.setTranslationY(getTranslationY() + ScreenSize.height / 2f
                + (yCoord - ScreenSize.height / 2f)
                * getScaleY() - imageView.getPivotY());
    }

    public final void hideImageView() {
        imageView.setVisibility(View.GONE);
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
        imageView.setImageResource(DrawableRes.pen_indicator);
        this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.imageView.measure(0, 0);
        // The pivot is the horizontal centre at 6% of the height, which positionImageView
        // subtracts and which setRotation turns around.
        this.imageView.setPivotX(this.imageView.getMeasuredWidth() / 2f);
        this.imageView.setPivotY(this.imageView.getMeasuredHeight() * 0.06f);
    }

    /**
     * Frees the decode and scale intermediates left by the asset loaders.
     */
    public void recycleLoadedBitmaps() {
        if (null != loadedBitmap && !loadedBitmap.isRecycled()) {
            loadedBitmap.recycle();
            loadedBitmap = null;
        }
        if (null != scaledBitmap && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
    }

    /**
     * Frees the undo history, every bitmap this view holds, and the brush. It drops pending
     * handler messages so no dialog dismissal or SVG step runs later, and shuts the executor,
     * which accepts no new tasks after this.
     */
    public void release() {
        if (undoManager != null) {
            undoManager.release();
            undoManager = null;
        }

        if (bufferBitmap != null && !bufferBitmap.isRecycled()) {
            bufferBitmap.recycle();
            bufferBitmap = null;
        }
        if (cleanBitmap != null && !cleanBitmap.isRecycled()) {
            cleanBitmap.recycle();
            cleanBitmap = null;
        }

        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        if (paintBitmap != null && !paintBitmap.isRecycled()) {
            paintBitmap.recycle();
            paintBitmap = null;
        }

        if (saveBitmap != null && !saveBitmap.isRecycled()) {
            saveBitmap.recycle();
            saveBitmap = null;
        }

        if (coloringBitmap != null && !coloringBitmap.isRecycled()) {
            coloringBitmap.recycle();
            coloringBitmap = null;
        }
        if (outlineBitmap != null && !outlineBitmap.isRecycled()) {
            outlineBitmap.recycle();
            outlineBitmap = null;
        }

        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
        if (tempBitmap != null && !tempBitmap.isRecycled()) {
            tempBitmap.recycle();
            tempBitmap = null;
        }

        if (fillBitmap != null && !fillBitmap.isRecycled()) {
            fillBitmap.recycle();
            fillBitmap = null;
        }

        if (shadowBitmap != null && !shadowBitmap.isRecycled()) {
            shadowBitmap.recycle();
            shadowBitmap = null;
        }

        if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
            stickerBitmap.recycle();
            stickerBitmap = null;
        }

        if (maskCache != null && !maskCache.isRecycled()) {
            maskCache.recycle();
            maskCache = null;
        }
        if (stampBitmap != null && !stampBitmap.isRecycled()) {
            stampBitmap.recycle();
            stampBitmap = null;
        }
        if (gestureHandler != null) {
            gestureHandler.release();
        }
        if (handler != null) handler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    /**
     * A null first argument means there is nothing to restore, so the current layer's bitmap is
     * backed up instead. The second layer is then restored and selected.
     */
    public void swapLayers(Layer layerB, Layer layerA) {
        if (layerB != null) {
            for (int i = 0; i < layerList.size(); i++) {
                if (layerList.get(i).id == layerB.id) {
                    layerList.get(i).restoreBitmap(layerB.bitmap);
                    break;
                }
            }
        } else {
            layerList.get(currentLayerIndex).backupBitmap();
        }
        for (int i = 0; i < layerList.size(); i++) {
            if (layerList.get(i).id == layerA.id) {
                Layer layer = layerList.get(i);
                layer.restoreBitmap(layerA.bitmap);
                paintBitmap = layer.bitmap;
                paintCanvas.setBitmap(paintBitmap);
                layerHidden = !layer.visible;
                previousLayerIndex = currentLayerIndex + 1;
                currentLayerIndex = layer.position - 1;
                break;
            }
        }
        if (mDrawListener != null) {
            mDrawListener.onLayerRefresh(layerA.position);
        }
        invalidate();
    }

    /**
     * Updates every entry with the same position, and changes layerHidden only when that position
     * is the current layer.
     */
    public void syncLayerVisibility(Layer layer) {
        for (int i = 0; i < layerList.size(); i++) {
            if (layerList.get(i).position == layer.position) {
                layerList.get(i).visible = layer.visible;
            }
        }
        if (currentLayerIndex == (layer.position - 1)) {
            layerHidden = !layer.visible;
        }
        invalidate();
    }

    public void setOnDrawListener(DrawListener drawListener) {
        mDrawListener = drawListener;
    }

    /**
     * setColor and setTexture call the brush directly, so a brush must have been set here first.
     */
    public void setBrush(Brush brush) {
        if (null != gestureHandler)
            gestureHandler.setBrushTool(brush);
    }

    public void setColor(int color) {
        if (null != gestureHandler)
            gestureHandler.setBrushColor(color);
    }

    public void setTexture(String textureName) {
        if (null != gestureHandler)
            gestureHandler.setBrushTexture(textureName);
    }

    /**
     * Leaving bucket mode with areas on reloads maskView from paintBitmap, so the mask reflects
     * the filled pixels.
     */
    public void setDrawStatus(ScreenSize.BrushStatusType drawMode) {
        previousMode = this.drawMode;
        this.drawMode = drawMode;
        if (previousMode == ScreenSize.BrushStatusType.CASUAL_THEPAINTBUCKET
                && areaEnabled) {
            maskView.setBitmap(paintBitmap);
        }
    }

    /**
     * maskView must exist. Turning control off commits the mask's bitmap onto the paint layer;
     * turning it on reloads the mask from paintBitmap.
     */
    public void setAreaCtrlState(boolean isCtrl) {
        areaEnabled = isCtrl;
        if (areaEnabled) {
            maskView.setBitmap(paintBitmap);
        } else {
            paintCanvas.drawBitmap(maskView.getBitmap(), 0, 0, null);
        }
    }

    /**
     * A stroke runs through the gesture detector: onDown starts it, onScroll extends it, and
     * endStroke is only sent from onFling.
     */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private Brush brushTool;

        public void release() {
            if (brushTool != null) {
                brushTool.release();
                brushTool = null;
            }
        }

        /**
         * The previous brush is released before being replaced.
         */
        public void setBrushTool(Brush tool) {
            if (brushTool != null) {
                brushTool.release();
            }
            brushTool = tool;
        }

        public void setBrushColor(int color) {
            brushTool.setColor(color);
        }

        public void setBrushTexture(String textureName) {
            brushTool.setTexture(textureName);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (brushTool == null) {
                return false;
            }
            touchX = e.getX();
            touchY = e.getY();
            brushTool.startStroke(touchX, touchY);
            if (DrawMode.COLORING == BaseApplication.drawMode
                    && areaEnabled && touchEnabled) {
                if (null != areaHelper) {
                    Short key = areaHelper.getRegionId((int) touchX, (int) touchY);
                    if (key != null && key.shortValue() != 0) {
                        AreaData ad = areaCache.get(toAreaKey(key));
                        if (ad == null) {
                            ad = areaHelper.getRegionBitmapByLabel(key);
                            areaCache.put(toAreaKey(key), ad);
                        }
                        if (maskView != null) {
                            maskView.setCtrlArea(paintBitmap, ad);
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent up,
                               float velocityX, float velocityY) {
            // Only CASUAL_PEN strokes end here. The coloring preview canvas is passed only in
            // coloring mode.
            if (ScreenSize.BrushStatusType.CASUAL_PEN == drawMode) {
                if (brushTool == null) {
                    return false;
                }
                if (DrawMode.COLORING == BaseApplication.drawMode) {
                    brushTool.endStroke(paintCanvas, previewCanvas, up.getX(),
                            up.getY());
                    // A stroke with color 0 leaves transparent pixels, so the coloring base is
                    // redrawn beneath with DST_OVER to show through them.
                    if (brushTool.color == 0) {
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setXfermode(new PorterDuffXfermode(
                                PorterDuff.Mode.DST_OVER));
                        paintCanvas.drawBitmap(coloringBitmap, 0, 0, paint);
                    }
                } else {
                    brushTool.endStroke(paintCanvas, null, up.getX(), up.getY());
                }
            }
            return super.onFling(down, up, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent originalDown,
                                MotionEvent currentDrag, float moveX, float moveY) {
            if (brushTool == null) {
                return false;
            }
            touchX = currentDrag.getX();
            touchY = currentDrag.getY();
            if (DrawMode.COLORING == BaseApplication.drawMode) {
                if (touchEnabled)
                    brushTool.continueStroke(paintCanvas, previewCanvas, touchX, touchY);
            } else {
                if (touchEnabled) {
                    touchX = currentDrag.getX();
                    touchY = currentDrag.getY();
                    brushTool.continueStroke(paintCanvas, null, touchX, touchY);
                }
            }
            invalidate();
            return true;
        }
    }

    /**
     * tapX and tapY carry the bucket tap to the fill runnable. brushSize is 10% of the screen
     * width and is set in InitTask; for example, 1080 px gives 108.
     */
    private float tapX, tapY;
    private int brushSize;

    /**
     * Runs once on the executor. Every branch that completes sets up the background, calls
     * initLayerOffsets, initMaskAndArea and sendLoadingMessages, and loads the stamp. A coloring
     * run with a photo instead hands off to Glide, and the rest of its setup happens in
     * DrawRunnable.
     */
    class InitTask implements Runnable {
        private Context context;

        InitTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            paintBitmap = Bitmap.createBitmap(ScreenSize.width,
                    ScreenSize.height, Bitmap.Config.ARGB_8888);
            paintCanvas = new Canvas(paintBitmap);
            // loadAssetBitmap reads this for stamps, so it is set before any stamp is loaded.
            brushSize = (int) (ScreenSize.width * 0.1);

            coloringBitmap = Bitmap.createBitmap(ScreenSize.width,
                    ScreenSize.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(coloringBitmap);
            canvas.drawColor(Color.WHITE);

            if (DrawMode.COLORING == BaseApplication.drawMode) {
                recycleLoadedBitmaps();
                if (BaseApplication.imageUri != null) {
                    if (BaseApplication.imageUri == null || BaseApplication.coloringAsset == null) {
                        try {
                            ((Activity) context).finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    // The photo is requested at the camera preview size; BitmapLoadTarget
                    // continues the setup when it arrives.
                    Glide.with(context)
                            .asBitmap().load(BaseApplication.imageUri).into(new BitmapLoadTarget(this, BaseApplication.cameraPreviewWidth, BaseApplication.cameraPreviewHeight, canvas));
                } else {
                    setBackgroundBitmap(coloringBitmap);
                    backgroundBitmap = loadCroppedBitmap(getContext(),
                            BaseApplication.pictureAsset);
                    if (backgroundBitmap == null) {
                        ((Activity) context).finish();
                        return;
                    }
                    paintCanvas.drawColor(Color.WHITE);
                    initLayerOffsets();
                    initMaskAndArea();
                    sendLoadingMessages();
                }
                recycleLoadedBitmaps();
            } else if (DrawMode.LEARNING == BaseApplication.drawMode) {
                learningBitmap = Bitmap.createBitmap(ScreenSize.width,
                        ScreenSize.height, Bitmap.Config.ARGB_8888);
                learningCanvas = new Canvas(learningBitmap);
                learningMode = true;
                backgroundBitmap = loadAssetBitmap(getContext(),
                        "ic_huazi_datu01.png", true);

                try {
                    // An asset path without "svg" in it is replaced by a fixed SVG asset.
                    if (!BaseApplication.pictureAsset.contains("svg")) {
                        BaseApplication.pictureAsset = "svg/animal/1.svg";
                    }
                    String text = readAssetText(BaseApplication.pictureAsset);
                    // Missing SVG text ends init here, so the dialog is not dismissed and no stamp
                    // is loaded.
                    if (text == null)
                        return;
                    svgView = new SvgView(getContext());
                    svgView.setDrawView(DrawView.this);
                    svgView.initSvg(text, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setBackgroundBitmap(backgroundBitmap);

                recycleLoadedBitmaps();
                initLayerOffsets();
                initMaskAndArea();
                sendLoadingMessages();

            } else {
                try {
                    backgroundBitmap = loadAssetBitmap(getContext(),
                            BaseApplication.pictureAsset, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((Activity) context).finish();
                    return;
                }
                setBackgroundBitmap(backgroundBitmap);

                recycleLoadedBitmaps();
                initLayerOffsets();
                initMaskAndArea();
                sendLoadingMessages();
            }
            // Only paths that reach the end load the stamp; the early returns skip it.
            stampBitmap = loadAssetBitmap(getContext(),
                    "ic_tietu_datu01.png", false);

            postInvalidate();
        }

    }

    /**
     * A failed load finishes the activity. A loaded photo is stored in fillBitmap with a
     * translation matrix set to the camera preview offsets, and the drawing moves back onto the
     * executor.
     */
    class BitmapLoadTarget extends SimpleTarget<Bitmap> {
        final InitTask initTask;
        final Canvas canvas;

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            try {
                ((Activity) (initTask.context)).finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            fillBitmap = resource;
            matrix = new Matrix();
            matrix.postTranslate(BaseApplication.cameraPreviewLeft, BaseApplication.cameraPreviewTop);
            executor.execute(new DrawRunnable(BitmapLoadTarget.this));
        }

        BitmapLoadTarget(InitTask task, int width, int height, Canvas canvas) {
            super(width, height);
            initTask = task;
            this.canvas = canvas;
        }

    }

    /**
     * Draws the photo at its offset onto the coloring base, lays the cropped coloring asset over
     * it, and makes that the view background. It then loads the outline and copies the result into
     * the paint layer before the common init steps. Any failure finishes the activity.
     */
    class DrawRunnable implements Runnable {

        final BitmapLoadTarget target;

        DrawRunnable(BitmapLoadTarget target) {
            this.target = target;
        }

        @Override
        public void run() {
            try {
                target.canvas.drawBitmap(fillBitmap, matrix, null);
                target.canvas.drawBitmap(loadCroppedBitmap(getContext(), BaseApplication.coloringAsset), 0, 0, null);
                setBackgroundBitmap(coloringBitmap);
                backgroundBitmap = loadCroppedBitmap(getContext(),
                        BaseApplication.pictureAsset);
                paintCanvas.drawBitmap(coloringBitmap, 0, 0, null);
            } catch (Exception e) {
                e.printStackTrace();
                ((Activity) (target.initTask.context)).finish();
                return;
            }
            initLayerOffsets();
            initMaskAndArea();
            sendLoadingMessages();
        }

    }

    public final class AreaCache extends LruCache<Integer, AreaData> {
        public AreaCache() {
            // The cache size in KB is 60% of the memory the heap can still obtain (max − total +
            // free). For example, 256 MB max, 64 MB total and 16 MB free give 208 MB = 212992 KB,
            // so 127795 KB.
            super((int) (((Runtime.getRuntime().maxMemory() - Runtime
                    .getRuntime().totalMemory()) + Runtime.getRuntime()
                    .freeMemory()) / 1024) * 6 / 10);
        }

        @Override
        public int sizeOf(Integer key, AreaData value) {
            // An entry costs its bitmap size in KB: a 1000×800 ARGB bitmap gives 4000 × 800 / 1024
            // = 3125. Entries with no bitmap cost nothing.
            if (value != null && value.getBitmap() != null)
                return value.getBitmap().getRowBytes() * value.getBitmap().getHeight() / 1024;
            return 0;
        }

    }

}
