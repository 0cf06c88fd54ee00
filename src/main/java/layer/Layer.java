package layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import java.util.List;

import app.config.ScreenSize;

/**
 * One picture layer of the canvas, and also one undo step of it (a snapshot with the action that
 * made it). position is the 1-based place in the layer list.
 */
public class Layer {
    public long id;
    public int position;
    /** Where position stood when the step was undone. */
    public int savedIndex;
    /** The 1-based position of the layer selected before this step. */
    public int lastIndex;
    /** The 1-based position to select when this step is redone. */
    public int movePosition;
    public boolean visible = true;
    public boolean locked;
    public Bitmap bitmap;
    public LayerAction action;
    /** Layer ids in list order before a move, and after it. */
    public List<Long> layerIds;
    public List<Long> redoIds;

    private Bitmap backup;

    /** A new, empty, visible layer of the canvas size at the given 1-based position. */
    public Layer newLayer(int position) {
        Layer layer = new Layer();
        layer.id = System.currentTimeMillis();
        layer.position = position;
        layer.bitmap = Bitmap.createBitmap(ScreenSize.width, ScreenSize.height, Bitmap.Config.ARGB_8888);
        return layer;
    }

    /** A copy of layer with its own copy of the pixels. */
    public Layer copy(Layer layer) {
        return snapshot(layer, layer.bitmap);
    }

    /** A copy of layer's data holding a copy of the given pixels. */
    public Layer snapshot(Layer layer, Bitmap pixels) {
        Layer copy = new Layer();
        copy.id = layer.id;
        copy.position = layer.position;
        copy.savedIndex = layer.savedIndex;
        copy.lastIndex = layer.lastIndex;
        copy.movePosition = layer.movePosition == 0 ? layer.position : layer.movePosition;
        copy.visible = layer.visible;
        copy.locked = layer.locked;
        copy.action = layer.action;
        copy.layerIds = layer.layerIds;
        copy.redoIds = layer.redoIds;
        copy.bitmap = pixels.copy(Bitmap.Config.ARGB_8888, true);
        return copy;
    }

    /** Keeps a copy of the current pixels, which restoreBitmap(null) puts back. */
    public void backupBitmap() {
        release();
        backup = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Replaces the pixels in place (thumbnails keep showing this bitmap) with source's, or the backup's. */
    public void restoreBitmap(Bitmap source) {
        Bitmap pixels = source != null ? source : backup;
        if (pixels == null || pixels == bitmap) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(pixels, 0, 0, null);
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        release();
    }

    /** Frees the backup copy; the layer's own pixels stay. */
    public void release() {
        if (backup != null && !backup.isRecycled()) {
            backup.recycle();
        }
        backup = null;
    }

    /** The bitmap is always ready to show. */
    public void prepare() {
    }

    public int getOrder() {
        return position;
    }
}
