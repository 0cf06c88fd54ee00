/*
 * Builds and drives one row of a layer list: it inflates a row holding a thumbnail, a visibility
 * icon and a title, binds a Layer to it, and turns touches into selection, visibility toggles or a
 * drag. A press posts a long-press task that fires after 200 ms and, when the controller allows
 * it, starts a platform drag carrying the layer's 1-based position; moving past the touch slop or
 * lifting the finger cancels it. The held state of a press is reported through DragStateListener
 * and selections through SelectListener, both set by the owning list. Handlers are attached only
 * on the first bind, so layer and controller are set before any of them runs.
 */
package layer;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoro.iwawadraw.layer.SBImageView;

import res.AnimRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutIds;

public class LayerItem {
    public TextView titleView;
    public Layer layer;
    public ViewGroup itemView;
    public SBImageView visibilityIcon;
    public ImageView thumbnail;
    public LayerController controller;
    public SelectListener selectListener = null;
    public View.DragShadowBuilder shadowBuilder;
    public DragStateListener dragListener = null;

    public LayerItem(Context context, ViewGroup parent) {
        itemView = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.layerItem, parent, false);
        thumbnail = itemView.findViewById(IdRes.layerThumbnail);
        visibilityIcon = itemView.findViewById(IdRes.layerVisibilityIcon);
        titleView = itemView.findViewById(IdRes.layerTitle);
        // The drag shadow is drawn from the whole row, not only the thumbnail.
        shadowBuilder = new LayerShadowBuilder(itemView);
    }

    public void setLocked(boolean locked) {
        layer.locked = locked;
    }

    public class LayerShadowBuilder extends View.DragShadowBuilder {

        public LayerShadowBuilder(View v) {
            super(v);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            // The superclass sizes the shadow to the row and centres the touch point; the set call
            // below writes back those same values.
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
            System.out.println("point2--------------------:" + outShadowTouchPoint.x + ":" + outShadowTouchPoint.y);
            outShadowTouchPoint.set(outShadowTouchPoint.x, outShadowTouchPoint.y);
        }
    }

    /**
     * Called only from the first bind, so a rebound row keeps a single set of listeners.
     */
    public final void attachListeners() {
        visibilityIcon.setOnClickListener(new VisibilityClickListener());
        itemView.setOnTouchListener(new LayerTouchListener());
        itemView.setOnClickListener(new SelectClickListener());
    }

    /**
     * Consumes every event of the row, so the view's own click handling never runs and the click
     * is raised here on ACTION_UP through performClick.
     */
    public class LayerTouchListener implements View.OnTouchListener {

        public int downX;
        public int downY;
        /**
         * Set on DOWN and cleared on UP or CANCEL; only a set flag lets UP raise a click, and
         * moving past the slop does not clear it.
         */
        public boolean pressed = false;
        /**
         * One instance is reused, so removeCallbacks cancels exactly the task that DOWN posted.
         */
        public Runnable longPressTask = new LongPressRunnable();

        public class LongPressRunnable implements Runnable {
            @Override
            public void run() {
                System.out.println("run--------------------------------------");
                // A drag needs at least two layers and no drag already running in the controller.
                if (!controller.isDragging() && controller.getLayerCount() > 1) {
                    if (dragListener != null) {
                        // Releases the held state before the drag, so LayerScrollView may
                        // intercept again.
                        dragListener.onDragging(false);
                    }

                    // LayerListView and LayerPanelView recognise a layer drag by this label; the
                    // clip carries no text.
                    ClipData data = ClipData.newPlainText("drag_layer_lable", null);
                    // A true result means the controller handled the start itself, and no platform
                    // drag is begun here.
                    if (controller.handleDragStart(itemView, data, shadowBuilder))
                        return;

                    // The row is selected, without the flash, before the drag begins. The local
                    // state layer.position is read by LayerListView as the 1-based source index.
                    refreshAfterChange(false);
                    itemView.startDrag(data, shadowBuilder, layer.position, 0);
                    System.out.println("startDrag--------------------------------------");
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Coordinates are relative to the row, truncated to whole pixels.
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    downX = x;
                    downY = y;
                    if (dragListener != null) {
                        // While held, LayerScrollView does not intercept, so the scroll view
                        // cannot take the press during the 200 ms wait.
                        dragListener.onDragging(true);
                    }
                    // 200 ms is how long a press must be held before the long press fires.
                    itemView.postDelayed(longPressTask, 200);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int deltaX = Math.abs(downX - x);
                    int deltaY = Math.abs(downY - y);
                    // Touch slop is the platform's scaled distance in pixels. With the press at
                    // x=10, a move to x=30 gives deltaX 20, which cancels the long press on a
                    // device whose slop is 16.
                    int touchSlopThreshold = ViewConfiguration.get(itemView.getContext()).getScaledTouchSlop();

                    if (deltaX > touchSlopThreshold || deltaY > touchSlopThreshold) {
                        itemView.removeCallbacks(longPressTask);
                        if (dragListener != null) {
                            dragListener.onDragging(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A gesture taken away cancels the pending long press and releases the held
                    // state, without a click.
                    itemView.removeCallbacks(longPressTask);
                    pressed = false;
                    if (dragListener != null) {
                        dragListener.onDragging(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragListener != null) {
                        dragListener.onDragging(false);
                    }

                    // Lifting before 200 ms removes the pending long press, so a short tap only
                    // clicks.
                    itemView.removeCallbacks(longPressTask);
                    if (pressed) {
                        pressed = false;
                        // performClick runs SelectClickListener, which the view would not reach on
                        // its own because this listener consumes the event.
                        view.performClick();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    public class VisibilityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The flag is flipped first, so the controller and the icon both see the new value.
            layer.visible = !layer.visible;
            controller.onVisibilityChanged(layer);
            updateVisibilityIcon(layer.visible);
        }
    }

    public final void updateVisibilityIcon(boolean visible) {
        visibilityIcon.setImageResource(visible ? DrawableRes.layerVisibleIcon : DrawableRes.layerHiddenIcon);
    }

    public class SelectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Positions and the controller's selected index are both 1-based; tapping the row that
            // is already selected does nothing.
            if (layer.position == controller.getSelectedIndex())
                return;

            refreshAfterChange(true);
        }
    }

    public final void selectItem(boolean playAnim) {
        // The controller is told only when the thumbnail is already marked selected or the
        // controller forces selection, and only then is the layer's lock cleared.
        if (thumbnail.isSelected() || controller.isSelectionForced()) {
            setLocked(false);
            controller.onItemSelected(this);
        }

        if (playAnim)
            playFlashAnimation();
    }

    /**
     * selectItem runs before notifySelect, so whatever onItemSelected changes is in place when the
     * list's select listener reads the controller.
     */
    public final void refreshAfterChange(boolean playAnim) {
        selectItem(playAnim);
        notifySelect();
    }

    public final void playFlashAnimation() {
        itemView.startAnimation(
                AnimationUtils.loadAnimation(itemView.getContext(), AnimRes.layerFlash));
    }

    public Layer getLayer() {
        return layer;
    }

    public View getView() {
        return itemView;
    }

    public final void notifySelect() {
        if (selectListener != null) {
            selectListener.onSelected(layer, this);
        }
    }

    public boolean bind(Layer newLayer, LayerController controller) {
        // Rebinding the same layer object does nothing and returns false; a different layer
        // returns true.
        if (newLayer == layer)
            return false;
        // Captured before layer is replaced; only the first bind attaches listeners.
        boolean firstBind = layer == null;
        this.controller = controller;
        layer = newLayer;
        layer.prepare();

        // When called from LayerListView.addItem, the select listener is not set yet, so this
        // notify does nothing there.
        notifySelect();

        thumbnail.setImageBitmap(layer.bitmap);
        // The title is the 1-based position, e.g. "3" for the third row from the bottom.
        titleView.setText(layer.position + "");
        updateVisibilityIcon(layer.visible);
        if (firstBind)
            attachListeners();
        return true;
    }

    /**
     * Called when the row's layer goes away; it runs the layer's release while the row keeps its
     * reference.
     */
    public void onLayerChanged() {
        if (layer != null) {
            layer.release();
        }
    }

    public void setDragListener(DragStateListener listener) {
        this.dragListener = listener;
    }

    public void setLayerIndex(int value) {
        // Keeps the layer's position and the title in step; LayerListView calls it whenever rows
        // are renumbered.
        layer.position = value;
        titleView.setText(value + "");
    }

    public void setSelectListener(SelectListener listener) {
        selectListener = listener;
    }

    public void setSelectedState(boolean selected) {
        // Skips setSelected when the state is unchanged.
        if (thumbnail.isSelected() == selected)
            return;
        thumbnail.setSelected(selected);
    }

    public void updateSelection(Layer selectedLayer) {
        // Identity comparison: a row counts as selected only when it holds the very same Layer
        // object.
        boolean selected = selectedLayer == layer;
        setSelectedState(selected);
        itemView.setBackgroundResource(thumbnail.isSelected() ? DrawableRes.layerItemSelectedBackground : DrawableRes.layerItemBackground);
    }

    /**
     * Implemented by LayerListView, which forwards each selection to the controller.
     */
    public interface SelectListener {
        void onSelected(Layer layer, LayerItem item);
    }

    /**
     * held is true from the press until the press moves past the slop, ends or a drag starts;
     * LayerListView stores it in handHeld.
     */
    public interface DragStateListener {
        void onDragging(boolean held);
    }
}
