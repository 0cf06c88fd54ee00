package layer;

import android.content.ClipData;
import android.view.View;

import java.util.List;

/**
 * What the layer panel's views ask of their owner. Positions are 1-based.
 */
public interface LayerController {
    enum Operation {
        ADD
    }

    boolean isDragging();

    void setDragging(boolean dragging);

    int getLayerCount();

    /** True when the owner starts the drag itself, so the row starts none. */
    boolean handleDragStart(View view, ClipData data, View.DragShadowBuilder shadowBuilder);

    void onVisibilityChanged(Layer layer);

    int getSelectedIndex();

    boolean isSelectionForced();

    void onItemSelected(LayerItem item);

    void prepareDrag();

    /** The user picked the layer at position. */
    void selectLayer(int position);

    void onSelectionChanged(boolean isNew, Layer previous, Layer selected);

    /** The dragged layer now stands at toPosition; layerIds is the order before the move. */
    void moveLayer(int toPosition, List<Long> layerIds);

    void onLayersUpdated();

    boolean shouldRebuildOnDelete();

    void deleteLayer(int position);

    void performOperation(Operation operation);
}
