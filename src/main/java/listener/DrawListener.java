package listener;

import layer.Layer;

/**
 * What the canvas (DrawView) reports to its screen. Positions are 1-based.
 */
public interface DrawListener {
    /** A finger went down on the canvas. */
    void onTouchStart();

    /** A stroke, stamp or fill was recorded as an undo step. */
    void onDrawFinished();

    /** A pinch ended. */
    void onMultiTouchEnd();

    /** The layer at position is now the one painted on. */
    void onLayerRefresh(int position);

    /** The hidden layer that was touched is to be shown again. */
    void onLayerRefresh();

    void onLayerSelected(int position);

    /** A layer was removed and the one at position is now painted on. */
    void onLayerRemoved(int position);

    /** A move of layer is undone (undo true) or redone. */
    void onLayerMoved(Layer layer, boolean undo);

    /** The canvas was zoomed or panned. */
    void onScaleChanged();

    /** The canvas zoom is to be reset. */
    void onReset();
}
