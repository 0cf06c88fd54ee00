/*
 * Tests draw-mode layers: the panel opened from the tool indicator, and undo and redo of layer
 * steps. The canvas comes from CanvasTest.openCanvas. The helpers turn positions into touches: tap
 * strokes once at a view's centre, dragRow long-presses a row's window centre and moves through a
 * midpoint to the target, and line draws across a given y. shown reads the composed picture at x =
 * 400, which every line crosses. assertRowsFollow checks after each step that the panel's rows and
 * drawView.layerList stay matched one to one.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnoro.iwawadraw.activity.GraffitisActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.AppRun;
import host.Host;
import layer.Layer;
import layer.LayerItem;
import layer.LayerPanelView;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;

/** Layers in draw mode: the panel from the tool indicator, and the layer steps' undo and redo. */
@RunWith(RobolectricTestRunner.class)
public class LayersTest extends AppRun {

    /** The layer panel, opened from the tool indicator as a user opens it. */
    private static LayerPanelView panel(GraffitisActivity canvas) {
        // Every call taps the indicator again and reads the container's first child.
        tap(canvas.findViewById(IdRes.tool_indicator));
        return (LayerPanelView) ((ViewGroup) canvas.findViewById(IdRes.layer_container)).getChildAt(0);
    }

    /** The panel's row of the layer at the 1-based position. */
    private static LayerItem row(GraffitisActivity canvas, int position) {
        // Positions are 1-based, as the row titles show, and the items list is 0-based.
        return panel(canvas).layerList.items.get(position - 1);
    }

    private static void tap(View view) {
        // A single point at the view's centre, which Host.stroke turns into a tap.
        Host.stroke(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger's tap on the undo or redo button, past the double-tap guard. */
    private static void tapButton(GraffitisActivity canvas, int button) {
        // The 600 ms pause comes before the tap, so two button taps in a row are spaced at least
        // that far apart.
        SystemClock.sleep(600);
        tap(canvas.findViewById(button));
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        // Window coordinates, so the rows, the add button and the canvas share one frame for the
        // drag.
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** Long-presses the row of the layer at the 1-based position and drops it on target. */
    private static void dragRow(GraffitisActivity canvas, int position, View target) {
        float[] from = centre(row(canvas, position).itemView);
        float[] to = centre(target);
        // Three points: the row's centre, the midpoint, then the target's centre.
        Host.drag(canvas.drawView, from[0], from[1], (from[0] + to[0]) / 2, (from[1] + to[1]) / 2, to[0], to[1]);
    }

    private static void line(GraffitisActivity canvas, int y) {
        Host.stroke(canvas.drawView, 300, y, 340, y, 380, y, 420, y, 460, y, 500, y);
    }

    private static int shown(GraffitisActivity canvas, int y) {
        return Host.picture(canvas.drawView).getPixel(400, y);
    }

    /** The panel's rows show the canvas's layers in the canvas's order, the painted one selected. */
    private static void assertRowsFollow(GraffitisActivity canvas) {
        List<Layer> layers = canvas.drawView.layerList;
        List<LayerItem> rows = panel(canvas).layerList.items;
        assertEquals(layers.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertSame(layers.get(i), rows.get(i).layer);
            // Titles number the rows from 1, and only the thumbnail at currentLayerIndex is
            // selected.
            assertEquals(String.valueOf(i + 1), rows.get(i).titleView.getText().toString());
            assertEquals(i == canvas.drawView.currentLayerIndex, rows.get(i).thumbnail.isSelected());
        }
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void thePanelsMarginsAreTheirFourDpOnADenseScreen() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        LayerPanelView panel = panel(canvas);
        // At xhdpi, 1 dp is 2 pixels, so a 4 dp margin is 8 pixels. The panel is the width
        // dimension plus both margins plus another 8.
        assertEquals(8, panel.layerList.margin);
        int width = canvas.getResources().getDimensionPixelSize(DimenRes.layer_panel_width);
        assertEquals(width + 8 * 2 + 8, panel.getLayoutParams().width);
    }

    @Test
    public void aPressTakenAwayAndAnotherKindOfDragLeaveThePanelAsItWas() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        View row = row(canvas, 1).itemView;
        long down = SystemClock.uptimeMillis();
        // A down followed by a cancel on the first row; Host.idle runs posted callbacks before the
        // hold state is read.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        Host.idle();
        assertFalse("the list is not held after the gesture is gone", panel(canvas).layerList.getHandState());

        // a drag of another kind (a text selection's, no label) is not the panel's
        ClipData text = ClipData.newPlainText(null, "words");
        // A drag start carrying a plain-text description must not add, move or remove a layer.
        canvas.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(text.getDescription()).build());
        Host.idle();
        assertEquals(1, canvas.drawView.layerList.size());
    }

    @Test
    public void aHiddenLayerLeavesTheCanvasAndDrawingOnItShowsItAgain() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        line(canvas, 200);
        int pen = shown(canvas, 200);
        tap(panel(canvas).addButton);
        // Two adds give three layers, and with three the indicator shows palette_3.
        tap(panel(canvas).addButton);
        assertEquals(3, canvas.drawView.layerList.size());
        assertRowsFollow(canvas);
        ImageView swatch = canvas.findViewById(IdRes.tool_indicator);
        assertEquals(DrawableRes.palette_3, shadowOf(swatch.getDrawable()).getCreatedFromResId());

        // Tapping row 2 makes layer index 1 current, so the next stroke lands in its bitmap.
        tap(row(canvas, 2).itemView);
        line(canvas, 300);
        Bitmap second = canvas.drawView.layerList.get(1).bitmap;
        assertEquals(pen, second.getPixel(400, 300));
        assertEquals(pen, shown(canvas, 300));

        // Hiding row 2 removes its line at y = 300 from the picture, while layer 1's line at y =
        // 200 still shows.
        tap(row(canvas, 2).visibilityIcon);
        assertNotEquals(pen, shown(canvas, 300));
        assertEquals(pen, shown(canvas, 200));

        // a stroke on the hidden layer draws nothing and shows the layer again
        line(canvas, 400);
        // Nothing is painted into the hidden layer's bitmap, yet its older line shows again.
        assertEquals(0, Color.alpha(second.getPixel(400, 400)));
        assertEquals(pen, shown(canvas, 300));
        assertTrue(row(canvas, 2).layer.visible);
    }

    @Test
    public void aRowDraggedOntoAnotherReordersTheCanvasAndUndoRedoFollow() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        // Blue goes on layer 1 and red on layer 2 at the same y; the picture shows red, so a
        // higher index is drawn on top.
        line(canvas, 300);
        int blue = shown(canvas, 300);
        tap(panel(canvas).addButton);
        canvas.findViewById(IdRes.doodle_red).performClick();
        line(canvas, 300);
        int red = shown(canvas, 300);
        assertNotEquals(blue, red);

        // Dropping row 2 onto row 1 swaps them: the list becomes red then blue, and blue now shows
        // on top.
        dragRow(canvas, 2, row(canvas, 1).itemView);
        assertEquals(blue, shown(canvas, 300));
        assertEquals(red, canvas.drawView.layerList.get(0).bitmap.getPixel(400, 300));
        assertRowsFollow(canvas);

        // Undo restores the earlier order and redo applies the swap again, with the rows following
        // each time.
        tapButton(canvas, IdRes.undo_button);
        assertEquals(red, shown(canvas, 300));
        assertRowsFollow(canvas);
        tapButton(canvas, IdRes.redo_button);
        assertEquals(blue, shown(canvas, 300));
        assertRowsFollow(canvas);
    }

    @Test
    public void aRowDroppedOnTheButtonIsDeletedUndoBringsItBackAndASixthLayerIsRefused() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        // Read before any stroke, so it is the background alone.
        int background = shown(canvas, 300);
        tap(panel(canvas).addButton);
        line(canvas, 300);
        int pen = shown(canvas, 300);

        // Dropping a row on the add button deletes its layer, leaving only the background at the
        // line.
        dragRow(canvas, 2, panel(canvas).addButton);
        assertEquals(1, canvas.drawView.layerList.size());
        assertEquals(background, shown(canvas, 300));
        assertRowsFollow(canvas);

        // Undo brings the deleted layer back with its stroke intact.
        tapButton(canvas, IdRes.undo_button);
        assertEquals(2, canvas.drawView.layerList.size());
        assertEquals(pen, shown(canvas, 300));
        assertRowsFollow(canvas);

        // After the undo there are two layers, and four adds try to reach six. The count stops at
        // five and a toast names the limit, so undo removes one add, leaving four.
        for (int i = 0; i < 4; i++) {
            tap(panel(canvas).addButton);
        }
        assertEquals(5, canvas.drawView.layerList.size());
        assertEquals("At most 5 layers", ShadowToast.getTextOfLatestToast());
        tapButton(canvas, IdRes.undo_button);
        assertEquals(4, canvas.drawView.layerList.size());
        assertRowsFollow(canvas);
    }
}
