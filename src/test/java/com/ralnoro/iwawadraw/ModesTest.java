/*
 * Drives the app through its home, picker and canvas screens and checks canvas pixels in colour
 * mode and in learning mode. open clicks through home, a mode button and a picture, then waits for
 * the loading dialog to go; colouring and bucketFill build on it. Pixels are read either from
 * Host.picture, which draws the whole view, or from drawView.paintBitmap. The learning test reads
 * the hint pen's private fields svgView and pathAnimator by reflection, so renaming either field
 * makes those helpers throw.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridLayout;

import com.ralnoro.iwawadraw.activity.ColoringActivity;
import com.ralnoro.iwawadraw.activity.GraffitisActivity;
import com.ralnoro.iwawadraw.activity.MainActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.area.SvgView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import host.AppRun;
import host.Host;
import res.IdRes;

/** Colour mode (regions, bucket, eraser) and learning mode (the hint pen's steps) on the canvas. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest extends AppRun {
    /**
     * These are whole ARGB values, alpha included, compared with getPixel. BLUE is what a stroke
     * draws before any colour button is tapped. GREEN is the colour the doodle_blue2 button gives.
     */
    private static final int BLUE = 0xff0500ff;
    private static final int RED = 0xffff0000;
    private static final int GREEN = 0xff0f8c00;
    private static final int HIGHLIGHT = 0xffff6f00;

    /** Home, a mode button, a picture of the picker: the canvas, once its loading box has gone. */
    private static GraffitisActivity open(int modeButton, int picture) {
        MainActivity home = Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(modeButton).performClick();
        // Host.next fails unless the click just made started exactly this activity, and then
        // starts it from that intent. picture counts the grid's children from 0, so learning's 1
        // opens the second picture.
        ColoringActivity picker = Host.next(home, ColoringActivity.class);
        ((GridLayout) picker.findViewById(IdRes.picture_grid)).getChildAt(picture).performClick();
        GraffitisActivity canvas = Host.next(picker, GraffitisActivity.class);
        // The canvas is only touched once the latest dialog is gone or hidden, and with no dialog
        // at all the wait ends at once. await idles up to 50 rounds and throws an AssertionError
        // if the dialog stays.
        Host.await(() -> {
            Dialog loading = ShadowDialog.getLatestDialog();
            return loading == null || !loading.isShowing();
        });
        return canvas;
    }

    /** Colour mode on the circle outline (centre 480,320, outline at radius 194-206). */
    private static GraffitisActivity colouring() {
        return open(IdRes.btn_color, 0);
    }

    private static void bucketFill(GraffitisActivity canvas, int colour, float x, float y) {
        // This picks the bucket tool and then the colour, and taps once at (x, y). A stroke with a
        // single point is a down and an up at that point.
        canvas.findViewById(IdRes.bucket_button).performClick();
        canvas.findViewById(colour).performClick();
        Host.stroke(canvas.drawView, x, y);
    }

    @Test
    public void aStrokeStartedInsideARegionLeavesTheOutsideUnchanged() {
        GraffitisActivity canvas = colouring();
        // The stroke starts at the centre and runs right to 760, past the outline, which ends at
        // 686 on this row (480 + 206).
        Host.stroke(canvas.drawView, 480, 320, 560, 320, 640, 320, 720, 320, 760, 320);
        Bitmap seen = Host.picture(canvas.drawView);
        // x 600 is 120 from the centre, so it is inside and drawn. x 740 is 260 out, so it is
        // outside, and the stroke's part there stays unpainted.
        assertEquals(BLUE, seen.getPixel(600, 320));
        assertEquals(0xffffffff, seen.getPixel(740, 320));
    }

    @Test
    public void theBucketFillsExactlyTheTappedRegion() {
        GraffitisActivity canvas = colouring();
        bucketFill(canvas, IdRes.doodle_red, 480, 320);
        // The test waits until the tapped pixel turns red before it checks any other pixel.
        Host.await(() -> canvas.drawView.paintBitmap.getPixel(480, 320) == RED);
        Bitmap seen = Host.picture(canvas.drawView);
        // These are distances from the centre. (480,140) is 180 and (320,320) is 160, both inside,
        // so both are red. (480,120) is 200, on the outline, so it stays black. (480,100) is 220,
        // past the outline, so it stays white.
        assertEquals(RED, seen.getPixel(480, 140));
        assertEquals(RED, seen.getPixel(320, 320));
        assertEquals(0xff000000, seen.getPixel(480, 120));
        assertEquals(0xffffffff, seen.getPixel(480, 100));
        // A fill counts as a step that undo can take back.
        assertTrue(canvas.findViewById(IdRes.undo_button).isEnabled());

        // the outside, most of the canvas, up to its far corners
        bucketFill(canvas, IdRes.doodle_blue2, 100, 500);
        // (100, 500) lies 380 left of and 180 below the centre, so it is outside the circle. Its
        // fill reaches both (0, 0) and (959, 639) but leaves the red circle as it was.
        Host.await(() -> canvas.drawView.paintBitmap.getPixel(100, 500) == GREEN);
        seen = Host.picture(canvas.drawView);
        assertEquals(GREEN, seen.getPixel(959, 639));
        assertEquals(GREEN, seen.getPixel(0, 0));
        assertEquals(RED, seen.getPixel(480, 320));
    }

    @Test
    public void theEraserShowsTheLineArtsRegionAgain() {
        GraffitisActivity canvas = colouring();
        bucketFill(canvas, IdRes.doodle_red, 480, 320);
        Host.await(() -> canvas.drawView.paintBitmap.getPixel(480, 320) == RED);
        // With doodle_black chosen for the pencil, the stroke erases.
        canvas.findViewById(IdRes.pencil_button).performClick();
        canvas.findViewById(IdRes.doodle_black).performClick();
        Host.stroke(canvas.drawView, 400, 320, 440, 320, 480, 320, 520, 320, 560, 320);
        Bitmap seen = Host.picture(canvas.drawView);
        // Where the black stroke passed, the pixel is white again rather than black. 70 pixels
        // above it, the red fill remains.
        assertEquals(0xffffffff, seen.getPixel(480, 320));
        assertEquals(RED, seen.getPixel(480, 250));
    }

    private static SvgView hintPen(GraffitisActivity canvas) throws Exception {
        // svgView is private to the draw view's class, so it is read by reflection. If the field
        // is renamed, getDeclaredField throws.
        Field field = canvas.drawView.getClass().getDeclaredField("svgView");
        field.setAccessible(true);
        return (SvgView) field.get(canvas.drawView);
    }

    /** Whether the hint pen traces a shape now. */
    private static boolean tracing(SvgView hintPen) {
        try {
            Field field = SvgView.class.getDeclaredField("pathAnimator");
            field.setAccessible(true);
            Object trace = field.get(hintPen);
            // When no animator is set yet, the pen counts as not tracing. isRunning is called by
            // reflection on whatever type the field holds.
            return trace != null && (boolean) trace.getClass().getMethod("isRunning").invoke(trace);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being read as false.
            throw new AssertionError(e);
        }
    }

    @Test
    public void threeShapesGiveThreeStepsTracedInOrderAndTheLastFinishesLearning() throws Exception {
        GraffitisActivity canvas = open(IdRes.btn_learning, 1);
        // Picture index 1 loads asset 2 of the animal set, and that picture has three shapes,
        // hence three steps.
        assertEquals("svg/animal/2.svg", BaseApplication.pictureAsset);
        assertEquals(3, canvas.drawView.getHintpenUtilsSize());
        SvgView hintPen = hintPen(canvas);
        View hint = canvas.findViewById(IdRes.hint_layer);
        // a point on each shape: the wall's left side, the roof's left slope, the door's left side
        int[][] onShape = {{300, 400}, {370, 160}, {430, 470}};
        // Each round waits for the hint pen to settle and checks the shown step, 0, 1 and then 2.
        // It then checks the zoom above 1.5 and the HIGHLIGHT pixel on the shape. Finally it draws
        // over the shape and taps the lock.
        for (int step = 0; step < 3; step++) {
            // the screen draws the canvas each frame; the hint pen starts after the first one
            Host.await(() -> Host.picture(canvas.drawView) != null && !hintPen.isFirst
                    && !tracing(hintPen) && !hintPen.isRunningAnimation());
            assertEquals(step, hintPen.getSvgIndex());
            assertTrue("zoomed onto the shape", canvas.drawView.getScaleX() > 1.5f);
            assertEquals(HIGHLIGHT, Host.picture(canvas.drawView).getPixel(onShape[step][0], onShape[step][1]));
            // the user draws over it, then taps the lock to go on
            int x = onShape[step][0];
            int y = onShape[step][1];
            // This is a vertical stroke from y - 20 to y + 20 in 10-pixel steps, drawn in the
            // starting colour BLUE.
            Host.stroke(canvas.drawView, x, y - 20, x, y - 10, x, y, x, y + 10, x, y + 20);
            assertEquals(View.VISIBLE, hint.getVisibility());
            // A lock tap moves to the next step, but on the last step the index stays at 2.
            canvas.findViewById(IdRes.lock_icon).performClick();
        }
        assertEquals("the last step stays", 2, hintPen.getSvgIndex());
        assertTrue(canvas.drawView.learningMode);
        // A lock tap on the last step ends learning and hides the hint layer.
        canvas.findViewById(IdRes.lock_icon).performClick();
        Host.idle();
        assertFalse(canvas.drawView.learningMode);
        assertEquals(View.GONE, hint.getVisibility());
        Bitmap seen = Host.picture(canvas.drawView);
        // The user's strokes survive the end of learning.
        assertEquals("the drawing stays", BLUE, seen.getPixel(300, 400));
        assertEquals(BLUE, seen.getPixel(430, 470));
    }
}
