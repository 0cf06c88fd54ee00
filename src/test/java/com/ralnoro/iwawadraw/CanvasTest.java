/*
 * Drives the drawing screen under Robolectric, reaching it as a user does: the home screen's mode
 * button, then the first picture in the picker. openCanvas is the shared entry point, and
 * LayersTest also calls it. drawLine draws a fixed horizontal stroke, so pixel (400, 300) lies on
 * it and (400, 340) does not. The tests check pixels in one of two places: the composed picture
 * from Host.picture, or drawView.paintBitmap, which holds only the strokes. Global state such as
 * pictureAsset and picturesDir is read from BaseApplication's static fields.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.GridLayout;

import com.ralnoro.iwawadraw.activity.ColoringActivity;
import com.ralnoro.iwawadraw.activity.GraffitisActivity;
import com.ralnoro.iwawadraw.activity.MainActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import host.AppRun;
import host.Host;
import res.IdRes;

/** The picture picker and the canvas: open a picture, draw with the pencil, save, new, leave. */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest extends AppRun {
    /**
     * The pixel value the pencil leaves in the colour the canvas starts with; the tests compare it
     * in the live bitmap and in the saved file.
     */
    private static final int BLUE = 0xff0500ff;

    /** Home, a mode button, the first picture of the picker: the canvas, loaded. */
    static GraffitisActivity openCanvas(int modeButton) {
        // The kid-name extra makes the home screen set up a profile, and with it the picture
        // folder that the save test lists.
        MainActivity home = Host.start(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("iwawahome2.intent.extra.kid_name", "Anna"));
        home.findViewById(modeButton).performClick();
        ColoringActivity picker = Host.next(home, ColoringActivity.class);
        ((GridLayout) picker.findViewById(IdRes.picture_grid)).getChildAt(0).performClick();
        GraffitisActivity canvas = Host.next(picker, GraffitisActivity.class);
        // Either signal counts as loaded: a pending SVG preview, or a non-empty undo stack.
        // Callers can then read pixels at once.
        Host.await(() -> canvas.drawView.isSvgPreviewPending() || canvas.drawView.undoManager.undoStack.size() > 0);
        return canvas;
    }

    static void drawLine(GraffitisActivity canvas) {
        // Read as x,y pairs: six points 40 pixels apart along y = 300, from x = 300 to 500, so x =
        // 400 falls on the stroke.
        Host.stroke(canvas.drawView, 300, 300, 340, 300, 380, 300, 420, 300, 460, 300, 500, 300);
    }

    @Test
    public void eachModeButtonOpensThePickerAndAPictureOpensTheCanvasOnIt() {
        GraffitisActivity coloring = openCanvas(IdRes.btn_color);
        // Each mode button leads to the first picture of its own asset folder, and pictureAsset
        // records which one was opened.
        assertEquals("coloring/1.png", BaseApplication.pictureAsset);
        // the circle's outline, scaled to the canvas
        assertEquals(Color.BLACK, Host.picture(coloring.drawView).getPixel(283, 320));

        GraffitisActivity draw = openCanvas(IdRes.btn_draw);
        assertEquals("draw/1.png", BaseApplication.pictureAsset);
        // A draw-mode picture is laid under the drawing, so a spot far from any stroke shows the
        // picture's own pixel.
        assertEquals(0xfffff9c4, Host.picture(draw.drawView).getPixel(100, 400));

        GraffitisActivity learning = openCanvas(IdRes.btn_learning);
        assertEquals("svg/animal/1.svg", BaseApplication.pictureAsset);
        assertEquals("svg/animal/1.png", BaseApplication.sketchAssetName);
        // Learning mode pairs an SVG with a PNG sketch; getHintpenUtilsSize reaches 4 only after
        // loading, hence await instead of assert.
        Host.await(() -> learning.drawView.getHintpenUtilsSize() == 4);
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void aPictureOfTheScreensOwnSizeStaysUnderTheDrawing() {
        // At mdpi, 480 by 320 dp is 480 by 320 pixels, so the picture matches the screen. The
        // stroke at y = 150 must show on top while the background still shows at (50, 200).
        GraffitisActivity draw = openCanvas(IdRes.btn_draw);
        Host.stroke(draw.drawView, 300, 150, 340, 150, 380, 150);
        assertEquals(0xfffff9c4, Host.picture(draw.drawView).getPixel(50, 200));
        assertEquals(BLUE, Host.picture(draw.drawView).getPixel(340, 150));
    }

    @Test
    public void twoFingersZoomAndMoveTheCanvasAsTheyGoAndTheHelpButtonRestoresIt() {
        GraffitisActivity canvas = openCanvas(IdRes.btn_draw);
        // the fingers go from 125 to 200 apart after the first move: 1.6 times the size
        Host.pinch(canvas.drawView, 480, 320, 100, 200);
        assertEquals(1.6f, canvas.drawView.getScaleX(), 0.001f);
        float start = canvas.drawView.getTranslationX();
        // The second gesture passes an extra value of 40, and translationX is expected to grow by
        // exactly 30 from where the first gesture left it.
        Host.pinch(canvas.drawView, 480, 320, 100, 100, 40);
        assertEquals(start + 30, canvas.drawView.getTranslationX(), 0.01f);

        // The help button resets zoom and pan, bringing scale back to 1 and translation back to 0.
        canvas.findViewById(IdRes.help_image).performClick();
        assertEquals(1f, canvas.drawView.getScaleX(), 0.001f);
        assertEquals(0f, canvas.drawView.getTranslationX(), 0.001f);
    }

    @Test
    public void thePencilDrawsAlongTheStrokeAndColourZeroErases() {
        GraffitisActivity canvas = openCanvas(IdRes.btn_draw);
        drawLine(canvas);
        assertEquals(BLUE, canvas.drawView.paintBitmap.getPixel(400, 300));
        // paintBitmap holds only strokes, so a pixel 40 below the line is fully transparent, not
        // background.
        assertEquals(0, Color.alpha(canvas.drawView.paintBitmap.getPixel(400, 340)));

        // doodle_black is the colour zero: drawing over the line with it clears pixels to
        // transparent instead of painting black.
        canvas.findViewById(IdRes.doodle_black).performClick();
        drawLine(canvas);
        assertEquals(0, Color.alpha(canvas.drawView.paintBitmap.getPixel(400, 300)));
    }

    @Test
    public void saveWritesThePictureIntoTheKidsFolderAndNewCanvasClearsIt() {
        GraffitisActivity canvas = openCanvas(IdRes.btn_draw);
        drawLine(canvas);
        // Pressing clear_button writes the picture to picturesDir. The folder must then hold
        // exactly one file, which merges the stroke with the background.
        canvas.findViewById(IdRes.clear_button).performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), BaseApplication.picturesDir).listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(BLUE, picture.getPixel(400, 300));
        assertEquals(0xfffff9c4, picture.getPixel(100, 400));

        // The exit button asks first; only the positive button starts a new canvas. Host.idle runs
        // the posted work before the stroke is checked gone.
        canvas.findViewById(IdRes.exit_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, Color.alpha(canvas.drawView.paintBitmap.getPixel(400, 300)));
    }

    @Test
    public void backWithUnsavedStrokesAsksBeforeLeaving() {
        GraffitisActivity canvas = openCanvas(IdRes.btn_draw);
        drawLine(canvas);
        // Both halves of a real key press are sent. The dialog must be showing while the activity
        // is not yet finishing.
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertFalse(canvas.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(canvas.isFinishing());
    }
}
