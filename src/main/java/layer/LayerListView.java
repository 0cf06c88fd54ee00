/*
 * Shows the layers as a vertical stack of LayerItem rows drawn from the bottom up, and reorders
 * them by drag and drop. items runs parallel to layerList: row i holds layer i, whose position is
 * i + 1. A drag starts in LayerItem and arrives here as ACTION_DRAG_STARTED with the 1-based
 * source index; the source row is hidden, a target index follows the pointer's y, and onLayout
 * opens a gap there. On ACTION_DRAG_ENDED, endDrag renumbers the rows, sorts both lists and
 * reports the move to the controller. setup must run before any other method, because it creates
 * items.
 */
package layer;


import android.content.Context;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import res.DimenRes;

public class LayerListView extends LinearLayout {

    /**
     * Row i belongs to layerList layer i, and most of the index arithmetic here relies on that.
     */
    public ArrayList<LayerItem> items;
    public LayerController controller;
    public boolean rebuildPending = false;
    public LayerList layerList;
    /**
     * True while a row is pressed; LayerScrollView reads it through getHandState and stops
     * intercepting.
     */
    public boolean handHeld = false;
    public int slotHeight;
    public int slotWidth;
    /**
     * 1-based source and target of the current drag; dragFromIndex is -1 when no drag gap is being
     * laid out.
     */
    public int dragFromIndex = -1, dragToIndex = -1;
    public int spacing;
    public int itemWidth, itemHeight;
    public int margin;

    public LayerListView(Context context) {
        super(context);

        spacing = 2;
        margin = context.getResources().getDimensionPixelSize(DimenRes.layerListMargin);
        itemWidth = context.getResources().getDimensionPixelSize(DimenRes.layerItemWidth);
        itemHeight = context.getResources().getDimensionPixelSize(DimenRes.layerItemHeight);

        // Each row gets a 2 px gap above and below, so a slot is the item size plus 4; an item 100
        // px high gives a 104 px slot.
        slotHeight = itemHeight + spacing * 2;
        slotWidth = itemWidth + spacing * 2;
    }

    public final void addItem(Layer layer) {
        LayerItem item = new LayerItem(getContext(), this);
        // The row is added to the view before bind, and the listeners are set after it, so bind's
        // own notifySelect finds no select listener yet.
        addView(item.getView(), createItemParams());
        item.bind(layer, controller);
        item.setSelectListener(new ItemSelectListener());
        item.setDragListener(new ItemDragStateListener());
        items.add(item);
    }

    /**
     * Only drags with the clip label that LayerItem sets count; all other drags are ignored.
     */
    public final boolean isLayerDrag(DragEvent event) {
        return event.getClipDescription() != null
                && TextUtils.equals(event.getClipDescription().getLabel(), "drag_layer_lable");
    }

    public final LinearLayout.LayoutParams createItemParams() {
        return new LinearLayout.LayoutParams(itemWidth, itemHeight);
    }

    /**
     * dropY is a y coordinate in this view, and the result is a 1-based index clamped to 1 and
     * the layer count. With height 520 and slotHeight 104: y=500 gives 1 + 20/104 = 1, y=300 gives
     * 1 + 220/104 = 3, and y=0 gives 6, which is clamped to the count.
     */
    public final int computeDropIndex(int dropY) {
        // items are stacked from the bottom, one slot per layer
        int dropIndex = Math.max(1, 1 + (getHeight() - dropY) / slotHeight);

        // The upper clamp maps a drop above the top row onto the top layer.
        if (dropIndex > layerList.getCount())
            dropIndex = layerList.getCount();

        return dropIndex;
    }

    public class ItemDragStateListener implements LayerItem.DragStateListener {
        @Override
        public void onDragging(boolean state) {
            handHeld = state;
        }
    }

    public class ItemSelectListener implements LayerItem.SelectListener {

        @Override
        public void onSelected(Layer layer, LayerItem item) {
            notifyLayerSelected(layer);
        }
    }

    /**
     * fromIndex is the 1-based position that LayerItem passed as local state. The controller
     * enters dragging mode and selects the source layer before the row is hidden.
     */
    public final boolean startDrag(int fromIndex) {
        controller.setDragging(true);
        controller.prepareDrag();
        controller.selectLayer(fromIndex);

        try {
            dragToIndex = dragFromIndex = fromIndex;
            rebuildPending = false;
            // The source row is hidden, not removed, so its slot stays valid for onLayout and
            // endDrag. A bad index throws, which is caught below and makes the view refuse the
            // drag.
            items.get(dragFromIndex - 1).getView().setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            System.out.println("onDragEvent---------------:" + ex.getMessage());
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public final void notifyLayerSelected(Layer layer) {
        // The selected index is 1-based, hence the minus one; newSelection is true when the given
        // layer is not the current one, and the previously selected layer is passed along.
        boolean newSelection = layerList.getLayer(controller.getSelectedIndex() - 1) != layer;
        controller.onSelectionChanged(newSelection, layerList.getLayer(controller.getSelectedIndex() - 1), layer);
    }

    public void setup(LayerList inputLayerList, LayerController inputController) {
        // Vertical orientation with bottom gravity matches onLayout, which places the first row at
        // the bottom.
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.BOTTOM);

        layerList = inputLayerList;
        controller = inputController;

        // items exists only after this, so setup must come before addItem, any rebuild and layout.
        items = new ArrayList<LayerItem>();
    }

    public void rebuildList() {
        rebuildItems();
    }

    public void rebuildItems() {
        // Every row view is removed and recreated from layerList.
        for (int i = 0; i < items.size(); i++) {
            removeView(items.get(i).getView());
        }

        items.clear();

        int nCnt = layerList.getCount();
        for (int i = 0; i < nCnt; i++) {
            Layer layer = layerList.getLayer(i);
            // Positions are renumbered before binding, so each title shows i + 1.
            layer.position = i + 1;
            addItem(layer);
        }

        // Selection is reapplied to the new rows from the controller's 1-based selected index.
        updateSelection(layerList.getLayer(controller.getSelectedIndex() - 1));
        forceLayout();
    }

    /**
     * The moved layer's id list decides the new order, and each layer's index becomes its
     * 1-based position in that list. Layers whose id is absent from the list are dropped from
     * layerList.
     */
    public void reorderLayers(Layer movedLayer, boolean undo) {
        Vector<Layer> newLayers = new Vector<Layer>();

        // undo takes the order from layerIds and redo from redoIds; otherwise the two branches do
        // the same thing.
        if (undo) {
            for (int i = 0; i < movedLayer.layerIds.size(); i++) {
                for (int j = 0; j < layerList.layers.size(); j++) {
                    // Example: with redoIds [7, 3, 5] and layers holding ids 3, 5 and 7, the new
                    // order is 7, 3, 5 with positions 1, 2 and 3.
                    if (movedLayer.layerIds.get(i) == layerList.layers.get(j).id) {
                        layerList.layers.get(j).position = i + 1;

                        newLayers.add(layerList.layers.get(j));
                    }
                }
            }
        } else {
            for (int i = 0; i < movedLayer.redoIds.size(); i++) {
                for (int j = 0; j < layerList.layers.size(); j++) {
                    if (movedLayer.redoIds.get(i) == layerList.layers.get(j).id) {
                        layerList.layers.get(j).position = i + 1;

                        newLayers.add(layerList.layers.get(j));
                    }
                }
            }
        }
        // The shared Vector is refilled in place rather than replaced, so anything holding
        // layerList.layers sees the new order.
        layerList.layers.clear();
        layerList.layers.addAll(newLayers);

        // Rows are recreated without renumbering, because the positions were already set while
        // matching.
        for (int i = 0; i < items.size(); i++) {
            removeView(items.get(i).getView());
        }

        items.clear();

        int nCnt = layerList.getCount();
        for (int i = 0; i < nCnt; i++) {
            addItem(layerList.getLayer(i));
        }

        updateSelection(layerList.getLayer(controller.getSelectedIndex() - 1));
        forceLayout();
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The view signals interest in the rest of the drag only for a layer drag whose
                // start succeeded.
                return isLayerDrag(event) && startDrag((Integer) event.getLocalState());
            case DragEvent.ACTION_DROP:
                // The target is recomputed at the drop point itself, whatever the last location
                // update gave.
                dragToIndex = computeDropIndex((int) event.getY());
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                dragToIndex = computeDropIndex((int) event.getY());
                // requestLayout makes onLayout redraw the rows with the gap at the new target.
                requestLayout();
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                return endDrag();
            default:
                break;
        }
        return true;
    }

    public final boolean endDrag() {
        if (controller.isDragging()) {
            controller.setDragging(false);
            // dragFromIndex still holds the source index here; it is reset to -1 only after the
            // rows are renumbered.
            items.get(dragFromIndex - 1).getView().setVisibility(View.VISIBLE);

            if (dragToIndex != dragFromIndex) {
                // shift the items between source and target, the dragged item takes the target index
                for (int i = 0; i < items.size(); i++) {
                    int newIndex;
                    LayerItem item = items.get(i);

                    // Moving up, from 4 to 2: rows with positions 2 and 3 become 3 and 4, and the
                    // dragged row becomes 2.
                    if (dragToIndex < dragFromIndex) {
                        if (i >= dragToIndex - 1 && i < dragFromIndex - 1) {
                            newIndex = item.getLayer().position + 1;
                        } else if (i == dragFromIndex - 1) {
                            newIndex = dragToIndex;
                        } else {
                            continue;
                        }
                    } else if (dragToIndex > dragFromIndex) {
                        // Moving down, from 2 to 4: i is 0-based, so i = 2 and 3 (positions 3 and
                        // 4) become 2 and 3, and the dragged row at i = 1 becomes 4.
                        if (i >= dragFromIndex && i < dragToIndex) {
                            newIndex = item.getLayer().position - 1;
                        } else if (i == dragFromIndex - 1) {
                            newIndex = dragToIndex;
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    item.setLayerIndex(newIndex);
                }
                // The ids are collected before the sorts below, so they list the layers in the
                // order the rows had before the move.
                List<Long> layerIds = new ArrayList<Long>();
                for (int i = 0; i < items.size(); i++) {
                    layerIds.add(items.get(i).layer.id);
                }

                // layerList and items are sorted by the same getOrder key, which keeps row i
                // paired with layer i.
                layerList.sortLayers();
                new ItemSorter(items);
                controller.moveLayer(dragToIndex, layerIds);
            }
            // Reset to -1 so that onLayout goes back to the plain stacked layout.
            dragFromIndex = -1;
            rebuildPending = false;
            controller.onLayersUpdated();
            requestLayout();
        } else {
            // With no drag under way, every row is made visible again and false is returned.
            controller.setDragging(false);
            dragFromIndex = -1;
            rebuildPending = false;
            for (int i = 0; i < items.size(); i++) {
                items.get(i).getView().setVisibility(View.VISIBLE);
            }
            requestLayout();
            return false;
        }
        return true;
    }

    /**
     * The sort happens in the constructor, as in LayerSorter.
     */
    public class ItemSorter {
        public boolean sortedFlag = false;

        public ItemSorter(List<LayerItem> items) {
            Collections.sort(items, new ItemOrderComparator());
        }

        public class ItemOrderComparator implements Comparator<LayerItem> {

            @Override
            public int compare(LayerItem lhs, LayerItem rhs) {
                int order = lhs.getLayer().getOrder() - rhs.getLayer().getOrder();
                if (sortedFlag)
                    sortedFlag = order < 0;
                return order;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // first item top: height - slotHeight, first item bottom: height, left: 0, right: width
        int itemCount = items.size();

        if (itemCount == 0)
            return;

        // Rows span itemWidth from x 0, not the view's measured width.
        int height = bottom - top, width = itemWidth;
        int base = 0;

        if (dragFromIndex == -1) {

            // Row i sits (i + 1) slots above the bottom: with height 520 and slotHeight 104, row 0
            // spans 416 to 520 and row 1 spans 312 to 416.
            base = height - slotHeight;
            for (int i = 0; i < itemCount; i++) {
                // Only the topmost row is inset by spacing at its top edge.
                if (i == itemCount - 1) {
                    items.get(i).getView().layout(0, base + spacing, width, base + slotHeight);
                } else {
                    items.get(i).getView().layout(0, base, width, base + slotHeight);
                }
                base -= slotHeight;
            }
            return;
        }

        // During a drag, the rows between source and target shift one slot to leave the target
        // slot free. From 4 to 2, rows 2 and 3 are drawn in slots 3 and 4, the hidden row 4 stays
        // in its own slot, and slot 2 is left open.
        for (int i = 0; i < itemCount; i++) {
            int index = i + 1;
            if (dragToIndex < dragFromIndex && index >= dragToIndex && index < dragFromIndex) {
                index++;
            } else if (dragToIndex > dragFromIndex && dragFromIndex < index && index <= dragToIndex) {
                index--;
            }
            // Slot k has its top edge at height - k * slotHeight.
            base = height - (slotHeight * index);
            items.get(i).getView().layout(0, base, width, base + slotHeight);
        }
    }

    public LayerItem getCurrentSelectedLayerElement() {
        Layer selectedLayer;
        selectedLayer = layerList.getLayer(controller.getSelectedIndex() - 1);

        for (LayerItem i : items) {
            if (i.getLayer() == selectedLayer) {
                return i;
            }
        }

        // When no row holds the selected layer, the bottom row is returned, or null when there are
        // no rows.
        return items.isEmpty() ? null : items.get(0);
    }

    public int getDisplayItemCount() {
        return items.size();
    }

    public boolean getHandState() {
        return handHeld;
    }

    public void setPendingRebuild() {
        rebuildPending = true;
    }

    /**
     * Brings the rows in line with layerList after an add or a delete without recreating existing
     * rows. A row is appended for each layer past the current row count; if rows then outnumber
     * layers, the row at dragFromIndex is taken as the deleted one, so dragFromIndex must still
     * name it.
     */
    public void refreshItems() {
        int layerCount = layerList.getCount();

        // With no layers nothing changes, including any leftover rows.
        if (layerCount <= 0)
            return;
        int itemCount = items.size();
        int i = 0, j = 0;
        while (j != layerCount) {
            Layer layer = layerList.getLayer(j);
            // Example: with 3 rows and 4 layers, at j = 3 i equals the row count, and one row is
            // added for layer 3.
            if (i == itemCount) {
                addItem(layer);
                ++itemCount;
            } else
                items.get(j).getView().setVisibility(View.VISIBLE);

            ++i;
            ++j;
        }

        // Example: with 4 rows and 3 layers, no row is added, the counts differ, and the row at
        // dragFromIndex - 1 is released and removed; one call removes at most one row.
        if (itemCount != layerCount) {
            LayerItem removed = items.get(dragFromIndex - 1);
            removed.onLayerChanged();

            items.remove(removed);
            removeView(removed.getView());
        }

        // All positions and titles are renumbered 1 to n, which also relabels the rows above a
        // removed one.
        for (int k = 0; k < layerList.layers.size(); k++) {
            Layer tmpLayer = layerList.layers.get(k);
            tmpLayer.position = k + 1;

            items.get(k).setLayerIndex(k + 1);
            items.get(k).getView().setVisibility(View.VISIBLE);
        }

        updateSelection(layerList.getLayer(controller.getSelectedIndex() - 1));
        controller.onLayersUpdated();
        // request re-layout
        forceLayout();
    }

    public void updateSelection(Layer selectedLayer) {
        for (LayerItem i : items) {
            i.updateSelection(selectedLayer);
        }
    }
}
