/*
 * Keeps undo and redo history for a layered drawing as two stacks of Layer snapshots, each tagged
 * with the action that produced it (DRAW, ADD, DELETE or MOVE). pushStep adds a step without any
 * limit, and recordStep adds one under a memory budget. undo moves the newest entry to the redo
 * stack and redo moves it back; each either repaints the passed canvas or asks DrawView to change
 * its layer list. DRAW snapshots evicted from the bottom of the undo stack stay in bitmapCache by
 * layer id, so undo and drawLayer can still find a layer's last picture.
 */
package app.config;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ralnoro.iwawadraw.view.DrawView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layer.Layer;
import layer.LayerAction;

/**
 * 图像撤销操作管理类
 */
public class UndoManager {

    public ArrayList<Layer> undoStack;
    private ArrayList<Layer> redoStack;
    // 缓存被淘汰的绘制图层，用图层id记录
    private Map<Long, Layer> bitmapCache;
    private Bitmap baseBitmap = null;
    /**
     * Set in the constructor to a fifth of the heap limit; with a 256 MB limit that is 53,687,091
     * bytes.
     */
    private long maxCacheBytes = 0L;
    private DrawView drawView;

    public UndoManager(DrawView drawView) {
        undoStack = new ArrayList<>();
        redoStack = new ArrayList<>();
        bitmapCache = new HashMap<>();
        this.drawView = drawView;

        maxCacheBytes = Runtime.getRuntime().maxMemory() / 5;
        clearCache();
    }

    private Bitmap toARGB8888(Bitmap bmp) {
        if (bmp.getConfig() == Bitmap.Config.ARGB_8888 && bmp.isMutable()) return bmp;
        return bmp.copy(Bitmap.Config.ARGB_8888, true);
    }

    private boolean evictOldest() {
        if (undoStack.size() == 0 && redoStack.size() == 0) {
            return false;
        }
        // Takes the bottom entry of the longer stack, or of the undo stack when both are the same
        // length.
        ArrayList<Layer> evictFrom = undoStack.size() >= redoStack.size() ? undoStack : redoStack;
        Layer oldest = evictFrom.get(0);
        // Only DRAW snapshots leaving the undo stack are cached; a later eviction with the same
        // layer id replaces the earlier copy.
        if (oldest.action == LayerAction.DRAW && evictFrom == undoStack) {
            // Cache the discarded layer so it can be restored later
            Layer cached = oldest.copy(oldest);
            bitmapCache.put(cached.id, cached);
        }
        evictFrom.remove(0);
        return true;
    }

    /**
     * Counts every layer in both stacks, so each one must have a bitmap; cached layers are not
     * counted against the budget.
     */
    private Long totalByteCount() {
        Long bytes = 0L;
        for (Layer v : undoStack) {
            bytes += v.bitmap.getByteCount();
        }
        for (Layer v : redoStack) {
            bytes += v.bitmap.getByteCount();
        }
        return bytes;
    }

    private void ensureCacheFits(Layer step) {
        // With a 53,687,091-byte budget and 1080x1920 ARGB_8888 layers of 8,294,400 bytes each,
        // six fit; adding a seventh first evicts one, so the stacks stay at six. When both stacks
        // are empty the step is added even if it alone is over budget.
        while (totalByteCount() + step.bitmap.getByteCount() > maxCacheBytes) {
            if (!evictOldest()) return;
        }
        undoStack.add(step);
    }

    public void setRedoIds(List<Long> layerIds) {
        if (redoStack.size() > 0) {
            redoStack.get(redoStack.size() - 1).redoIds = layerIds;
        }
    }

    /**
     * Unlike pushStep, this goes through the memory check and leaves the redo stack as it is. When
     * the undo stack is empty and a base bitmap exists, the same layer object is added twice.
     */
    public void recordStep(Layer layer) {
        if (undoStack.size() == 0 && baseBitmap != null) {
            ensureCacheFits(layer);
        }
        ensureCacheFits(layer);
    }

    public void clearCache() {
        for (int i = 0; i < undoStack.size(); i++) {
            Bitmap bitmap = undoStack.get(i).bitmap;
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        for (int i = 0; i < redoStack.size(); i++) {
            Bitmap bitmap = redoStack.get(i).bitmap;
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        undoStack.clear();
        redoStack.clear();
    }

    /**
     * Unlike releaseAll, this also empties bitmapCache.
     */
    public void release() {
        Bitmap bitmap = baseBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            baseBitmap.recycle();
            baseBitmap = null;
        }
        clearCache();
        bitmapCache.clear();
    }

    public int getTopIndex() {
        if (undoStack.size() > 0) {
            return undoStack.get(undoStack.size() - 1).position;
        } else {
            return 1;
        }
    }

    /**
     * Skips the memory check and clears redo, so earlier undone steps can no longer be redone once
     * a new step is added.
     */
    public void pushStep(Layer layer) {
        undoStack.add(layer);
        redoStack.clear();
    }

    // 前进
    public boolean redo(Canvas canvas) {
        if (redoStack.size() > 0) {
            Layer layer = redoStack.remove(redoStack.size() - 1);

            if (LayerAction.DRAW.equals(layer.action)) {
                // Expects at least one undo entry. The passed canvas stands for the layer at the
                // top of the undo stack, so only a snapshot of that layer is painted directly; any
                // other layer goes to DrawView.
                Layer currLayer = undoStack.get(undoStack.size() - 1);
                if (layer.id == currLayer.id) {
                    // DST_OUT with opaque black clears every pixel to transparent, so nothing of
                    // the replaced picture shows under the snapshot.
                    canvas.drawColor(Color.BLACK, android.graphics.PorterDuff.Mode.DST_OUT);
                    canvas.drawBitmap(layer.bitmap, 0, 0, null);
                } else {
                    drawView.updateLayerBitmap(layer);
                }
            } else if (LayerAction.ADD.equals(layer.action)) {
                drawView.insertLayer(layer);
            } else if (LayerAction.DELETE.equals(layer.action)) {
                drawView.removeLayerFromList(layer);
            } else if (LayerAction.MOVE.equals(layer.action)) {
                drawView.redoMoveLayer(layer);
            }
            undoStack.add(layer);
            return redoStack.size() != 0;
        } else {
            return false;
        }
    }

    public void clearRedo() {
        redoStack.clear();
    }

    public void releaseAll() {
        Bitmap bitmap = baseBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            baseBitmap = null;
        }
        clearCache();
    }

    // 后退
    public boolean undo(Canvas canvas) {
        // Needs more than one entry, so the bottom entry is never undone; the return value is true
        // while at least two entries remain.
        if (undoStack.size() > 1) {
            Layer layer = undoStack.remove(undoStack.size() - 1);
            if (undoStack.size() == 0) {
                baseBitmap = toARGB8888(Bitmap.createBitmap(layer.bitmap, 0, 0,
                        ScreenSize.width, ScreenSize.height));
            }
            layer.savedIndex = layer.position;
            redoStack.add(layer);
            if (LayerAction.DRAW.equals(layer.action)) {
                Layer currLayer = null;
                if (undoStack.size() > 0) {
                    currLayer = undoStack.get(undoStack.size() - 1);

                    // When the new top is a MOVE, the undone layer's earlier picture is looked for
                    // below it and then in the cache; if neither has one, the canvas is left as it
                    // is.
                    if (LayerAction.MOVE.equals(currLayer.action)) {
                        // 栈顶是MOVE时，绘制该图层最后一个不为MOVE的记录，没有时使用缓存
                        currLayer = null;
                        for (int i = undoStack.size() - 1; i >= 0; --i) {
                            if (!LayerAction.MOVE.equals(undoStack.get(i).action) && undoStack.get(i).id == layer.id) {
                                currLayer = undoStack.get(i);
                                break;
                            }
                        }

                        if (currLayer == null) {
                            currLayer = bitmapCache.get(layer.id);
                        }
                        if (currLayer == null) {
                            return undoStack.size() != 1;
                        }

                        canvas.drawColor(Color.BLACK, android.graphics.PorterDuff.Mode.DST_OUT);
                        canvas.drawBitmap(currLayer.bitmap, 0, 0, null);

                        return undoStack.size() != 1;
                    }

                    // With [A0, A1], both DRAW steps for layer 1, undo removes A1, paints A0 onto
                    // the canvas and returns false.
                    if (layer.id == currLayer.id) {
                        canvas.drawColor(Color.BLACK, android.graphics.PorterDuff.Mode.DST_OUT);
                        canvas.drawBitmap(currLayer.bitmap, 0, 0, null);
                    } else {
                        // 逆序查找，查找最后一个不为MOVE的记录
                        Layer prevLayer = null;
                        for (int i = undoStack.size() - 1; i >= 0; --i) {
                            if (!LayerAction.MOVE.equals(undoStack.get(i).action) && undoStack.get(i).id == layer.id) {
                                prevLayer = undoStack.get(i);
                                break;
                            }
                        }

                        // 栈中没有记录时查找缓存
                        if (prevLayer == null) {
                            Layer cached = bitmapCache.get(layer.id);
                            if (cached != null) {
                                prevLayer = cached.copy(cached);
                            }
                        } else {
                            prevLayer = prevLayer.copy(prevLayer);
                        }

                        // prevLayer is still null here when neither the stack nor the cache holds
                        // a picture of the undone layer.
                        drawView.swapLayers(prevLayer, currLayer);
                    }
                }
            } else if (LayerAction.ADD.equals(layer.action)) {
                if (undoStack.size() > 0) {
                    Layer next = undoStack.get(undoStack.size() - 1);
                    drawView.removeLayerById(layer.id, next.id);
                }
            } else if (LayerAction.DELETE.equals(layer.action)) {
                if (undoStack.size() > 0) {
                    Layer next = undoStack.get(undoStack.size() - 1);
                    drawView.insertLayerAfter(layer, next);
                }
            } else if (LayerAction.MOVE.equals(layer.action)) {
                drawView.undoMoveLayer(layer);
            }
            return undoStack.size() != 1;
        } else {
            return false;
        }
    }

    /**
     * 绘制指定图层最后一个不为MOVE的记录的位图，栈中没有时使用缓存
     */
    public void drawLayer(Canvas canvas, long layerId) {
        try {
            // Nothing is drawn when the undo stack is empty, even if the cache holds the layer;
            // any exception is printed and ignored.
            if (undoStack.size() > 0) {
                Layer currLayer = null;
                for (int i = undoStack.size() - 1; i >= 0; --i) {
                    if (!LayerAction.MOVE.equals(undoStack.get(i).action) && undoStack.get(i).id == layerId) {
                        currLayer = undoStack.get(i);
                        currLayer = currLayer.copy(currLayer);
                        break;
                    }
                }

                if (currLayer == null) {
                    Layer cached = bitmapCache.get(layerId);
                    if (cached != null) {
                        currLayer = cached.copy(cached);
                    }
                }

                if (currLayer != null) {
                    canvas.drawColor(Color.BLACK, android.graphics.PorterDuff.Mode.DST_OUT);
                    canvas.drawBitmap(currLayer.bitmap, 0, 0, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
