/*
 * Lays out the layer panel: a button at the top that adds a layer on click and deletes the dragged
 * layer when a layer drag is dropped on it, and below it a scroll view holding the LayerListView.
 * The controller is held through a weak reference and fetched with get() at each use. While a
 * layer drag is over the button, its image switches between delete icons; a drop deletes the layer
 * at the list's drag source index and selects the one below it. setup must be called before use,
 * since it creates the button and the list.
 */
package layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralnoro.iwawadraw.layer.SBImageView;

import java.lang.ref.WeakReference;

import res.DimenRes;
import res.DrawableRes;
import res.IdRes;

public class LayerPanelView extends RelativeLayout {
    public LayerListView layerList;
    public DragButton addButton = null;
    /**
     * Weak, so the panel does not keep the controller alive; each get() call expects it to still
     * be reachable.
     */
    public WeakReference<LayerController> controllerRef;
    /**
     * These two flags record which delete image is shown, so setAddButtonIcon skips repeated
     * calls.
     */
    public boolean deleteIconShown = false;
    public boolean activeIconShown = false;

    public LayerPanelView(Context context) {
        super(context);
    }

    public final boolean isLayerDrag(DragEvent event) {
        return event.getClipDescription() != null
                && TextUtils.equals(event.getClipDescription().getLabel(), "drag_layer_lable");
    }

    public void setup(LayerList layers, LayerController controller) {
        controllerRef = new WeakReference<>(controller);

        addButton = new DragButton(getContext());
        addButton.setId(IdRes.addLayerButton);
        addButton.setImageResource(DrawableRes.addLayerIcon);
        addButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addButton.setOnClickListener(new AddClickListener());

        int addButtonHeight = getResources().getDimensionPixelSize(DimenRes.addButtonHeight);
        // The button spans the panel's width at a fixed height.
        RelativeLayout.LayoutParams addButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                addButtonHeight);
        addButtonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(addButton, addButtonLp);

        final LayerScrollView scrollView = new LayerScrollView(getContext());
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.requestDisallowInterceptTouchEvent(true);
        scrollView.setFillViewport(true);
        RelativeLayout.LayoutParams scrollViewLp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The scroll view fills the space from under the button to the bottom, with the same
        // margin on every side.
        scrollViewLp.addRule(RelativeLayout.BELOW, addButton.getId());
        scrollViewLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        scrollViewLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollViewLp.leftMargin =
                scrollViewLp.rightMargin =
                        scrollViewLp.bottomMargin =
                                scrollViewLp.topMargin =
                                        getResources().getDimensionPixelSize(DimenRes.layerListMargin);
        addView(scrollView, scrollViewLp);

        layerList = new LayerListView(getContext());
        // The list shares the layer data and the controller passed in here.
        layerList.setup(layers, controller);
        RelativeLayout.LayoutParams layerListLp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        scrollView.addView(layerList, layerListLp);
        // The panel takes its content's width and the parent's full height.
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public final void deleteSelectedLayer() {
        setAddButtonIcon(false);
        // At least one layer must remain, so a drop while only one row exists deletes nothing.
        if (layerList.items.size() > 1) {
            if (controllerRef.get().shouldRebuildOnDelete())
                layerList.setPendingRebuild();

            // dragFromIndex is the 1-based source of the drag being dropped, so the dragged layer
            // is the one deleted.
            controllerRef.get().deleteLayer(layerList.dragFromIndex);
            // The layer below the deleted one becomes selected: deleting 3 selects 2, while
            // deleting 1 selects 1.
            if (--layerList.dragFromIndex < 1)
                layerList.dragFromIndex = 1;

            controllerRef.get().selectLayer(layerList.dragFromIndex);
            // getLayer takes a 0-based index, hence the minus one on the 1-based index.
            layerList.updateSelection(
                    layerList.layerList.getLayer(layerList.dragFromIndex - 1));
        }
    }

    public final void onDragEntered() {
        setAddButtonIcon(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // An IllegalArgumentException thrown while the children handle the event is printed,
            // and the event is reported as unhandled instead of propagating.
            return super.dispatchTouchEvent(event);
        } catch (java.lang.IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public final void onDragExited() {
        setAddButtonIcon(false);
    }

    public void refreshItems() {
        layerList.refreshItems();
    }

    public void rebuildList() {
        layerList.rebuildList();
    }

    public LayerListView getLayerListView() {
        return layerList;
    }

    public void rebuildLayers() {
        layerList.rebuildItems();
    }

    public void updateLayer(Layer layer, boolean undo) {
        layerList.reorderLayers(layer, undo);
    }

    public class AddClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            controllerRef.get().performOperation(LayerController.Operation.ADD);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch keeps it from reaching views behind the panel.
        return true;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Accepting layer drags at start lets the panel receive their later events; other drags
        // are declined.
        return isLayerDrag(event);
    }

    /**
     * dragOver is true while a drag is over the button. The two flags make repeated enter or exit
     * calls no-ops. With one item or fewer the image is left unchanged, because no delete would
     * happen, but the flags still flip.
     */
    public final void setAddButtonIcon(boolean dragOver) {
        if (dragOver) {
            if (activeIconShown)
                return;
            else {
                if (layerList.getDisplayItemCount() > 1) {
                    addButton.setImageResource(DrawableRes.deleteLayerActiveIcon);
                }
                activeIconShown = true;
                deleteIconShown = false;
            }
        } else {
            if (deleteIconShown)
                return;
            else {
                if (layerList.getDisplayItemCount() > 1) {
                    addButton.setImageResource(DrawableRes.deleteLayerIcon);
                }
                activeIconShown = false;
                deleteIconShown = true;
            }
        }
    }

    /**
     * Only the non-delete mode resets the background.
     */
    public void setDeleteLayerMode(boolean delete) {
        if (delete) {
            addButton.setImageResource(DrawableRes.deleteLayerIcon);
        } else {
            addButton.setImageResource(DrawableRes.addLayerIcon);
            addButton.setBackgroundResource(DrawableRes.addLayerButtonBackground);
        }
    }

    /**
     * index is 0-based into the rows, unlike layer positions.
     */
    public void setLayerVisible(int index) {
        LayerItem tmpItem = layerList.items.get(index);
        tmpItem.layer.visible = true;
        tmpItem.updateVisibilityIcon(true);
    }

    public class DragButton extends SBImageView {

        public DragButton(Context context) {
            super(context);
        }

        @Override
        public boolean onDragEvent(DragEvent event) {
            // A disabled button and a drag that is not a layer drag are both ignored.
            if (!isEnabled() || !isLayerDrag(event))
                return false;

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Entering and exiting swap between the two delete icons; the flags in
                    // setAddButtonIcon make repeated calls harmless.
                    onDragEntered();
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    onDragExited();
                    break;
                case DragEvent.ACTION_DROP:
                    // A drop on the button deletes the layer being dragged.
                    deleteSelectedLayer();
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // A disabled button is drawn at 30% opacity.
            if (enabled)
                setAlpha(1f);
            else
                setAlpha(0.3f);
        }
    }

    public class LayerScrollView extends ScrollView {

        public LayerScrollView(Context context) {
            super(context);
            this.setVerticalScrollBarEnabled(false);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The scroll view may take over a gesture only while no row is held, so a pressed row
            // keeps its long press and drag.
            return super.onInterceptTouchEvent(ev) && !layerList.getHandState();
        }
    }
}
