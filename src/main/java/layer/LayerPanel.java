package layer;

import android.content.ClipData;
import android.view.View;

import com.ralnoro.iwawadraw.activity.GraffitisActivity;

import java.util.List;
import java.util.Vector;

/**
 * Owner of the layer panel view of the canvas screen: it shares the canvas's layer list with the
 * view and turns the panel's requests into the screen's layer actions. Positions are 1-based.
 */
public class LayerPanel implements LayerController {
    public final LayerPanelView view;
    private final GraffitisActivity activity;
    private final LayerList layerList = new LayerList();
    private int selectedIndex = 1;
    private boolean dragging;

    public LayerPanel(GraffitisActivity activity, Vector<Layer> layers) {
        this.activity = activity;
        layerList.setLayers(layers);
        view = new LayerPanelView(activity);
        view.setup(layerList, this);
    }

    /** Rows, thumbnails and the selection follow the canvas again, after a step or its undo. */
    public void refresh() {
        selectedIndex = activity.drawView.currentLayerIndex + 1;
        view.rebuildLayers();
        view.invalidate();
        onLayersUpdated();
    }

    /** The canvas now paints on the layer at position. */
    public void updateSelection(int position) {
        selectedIndex = position;
        view.rebuildLayers();
        onLayersUpdated();
    }

    public void updateLayer(Layer layer, boolean undo) {
        view.updateLayer(layer, undo);
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public int getLayerCount() {
        return layerList.getCount();
    }

    @Override
    public boolean handleDragStart(View view, ClipData data, View.DragShadowBuilder shadowBuilder) {
        return false;
    }

    @Override
    public void onVisibilityChanged(Layer layer) {
        activity.drawView.syncLayerVisibility(layer);
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public boolean isSelectionForced() {
        return true;
    }

    @Override
    public void onItemSelected(LayerItem item) {
    }

    @Override
    public void prepareDrag() {
        view.setDeleteLayerMode(true);
    }

    /** The layer at position is selected, on the canvas too when it paints on another one. */
    @Override
    public void selectLayer(int position) {
        selectedIndex = position;
        if (position - 1 != activity.drawView.currentLayerIndex && position >= 1
                && position <= layerList.getCount()) {
            activity.selectPaintBitmap(position - 1);
        }
        view.layerList.updateSelection(layerList.getLayer(position - 1));
    }

    @Override
    public void onSelectionChanged(boolean isNew, Layer previous, Layer selected) {
        if (isNew && selected != null) {
            selectLayer(selected.position);
        }
    }

    @Override
    public void moveLayer(int toPosition, List<Long> layerIds) {
        int fromPosition = selectedIndex;
        selectedIndex = toPosition;
        activity.moveLayer(toPosition - 1, fromPosition - 1, layerIds);
    }

    @Override
    public void onLayersUpdated() {
        view.setDeleteLayerMode(false);
    }

    @Override
    public boolean shouldRebuildOnDelete() {
        return false;
    }

    /** From the panel: the layer at position was dropped on the delete button. */
    @Override
    public void deleteLayer(int position) {
        dragging = false;
        activity.deleteLayer(position - 1);
        selectedIndex = Math.max(1, position - 1);
        activity.selectPaintBitmap(selectedIndex - 1);
        view.refreshItems();
    }

    @Override
    public void performOperation(Operation operation) {
        if (operation == Operation.ADD) {
            int count = layerList.getCount();
            // past the canvas's cap nothing is added, and the canvas says so
            activity.addLayer(count);
            if (layerList.getCount() > count) {
                selectedIndex = layerList.getCount();
                activity.setPaletteColor(selectedIndex - 1);
            }
            view.refreshItems();
        }
    }
}
