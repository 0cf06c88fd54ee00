/*
 * Drives the step viewer ShowActivity and CameraActivity under Robolectric. pick opens a mode's
 * picture picker from home and taps one picture to reach the canvas, which sets what the viewer
 * shows; show starts the viewer once BaseApplication.currentCamera is loaded, and camera opens the
 * camera from the viewer. Tests page through the viewer's steps and store a preview rotation from
 * the settings dialog, then read it back after a restart. Others take photos through Host.photo or
 * fail them through Host.photoNotSaved, checking where each photo is handed on and that double
 * taps open only one dialog.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;

import com.ralnoro.iwawadraw.activity.CameraActivity;
import com.ralnoro.iwawadraw.activity.ColoringActivity;
import com.ralnoro.iwawadraw.activity.GraffitisActivity;
import com.ralnoro.iwawadraw.activity.MainActivity;
import com.ralnoro.iwawadraw.activity.SavePictureActivity;
import com.ralnoro.iwawadraw.activity.ShowActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.db.DrawDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Executors;

import drawing.DrawMode;
import host.AppRun;
import host.Host;
import res.DrawableRes;
import res.IdRes;

/** The step viewer (ShowActivity) and the camera: settings, capture, and the photo's hand-off. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends AppRun {
    /**
     * Colour of the test photo; the canvas check accepts each channel within 8 of it.
     */
    private static final int GREEN = 0xff4caf50;

    /** Home, a mode button and a picture of its picker: the canvas on it. */
    private static GraffitisActivity pick(MainActivity home, int modeButton, int picture) {
        // Both the mode button and the picture tap start the next screen, which is taken with
        // Host.next; picture is a child index in the picker's grid.
        home.findViewById(modeButton).performClick();
        ColoringActivity picker = Host.next(home, ColoringActivity.class);
        ((GridLayout) picker.findViewById(IdRes.picture_grid)).getChildAt(picture).performClick();
        return Host.next(picker, GraffitisActivity.class);
    }

    private static MainActivity home() {
        return Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** The step viewer, started by intent (nothing in the app starts it) on what the picker set last. */
    private static ShowActivity show() {
        // Waiting for the settings matters, because a viewer started while currentCamera is null
        // hides its camera button.
        Host.await(() -> BaseApplication.currentCamera != null);
        ShowActivity show = Host.start(ShowActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShowActivity.class));
        // An empty page label means the viewer has not loaded its steps yet.
        Host.await(() -> ((TextView) show.findViewById(IdRes.tv_page)).getText().length() > 0);
        return show;
    }

    /** The camera screen from the viewer's camera button, once both cameras are found. */
    private static CameraActivity camera(ShowActivity show) {
        show.findViewById(IdRes.iv_camera).performClick();
        CameraActivity camera = Host.next(show, CameraActivity.class);
        Host.await(() -> camera.findViewById(IdRes.switch_camera_button).isEnabled());
        return camera;
    }

    /** The camera from the step viewer of a learning picture, with a colour picture picked last. */
    private static CameraActivity colourModeCamera() {
        MainActivity home = home();
        pick(home, IdRes.btn_learning, 1);
        pick(home, IdRes.btn_color, 0);
        return camera(show());
    }

    private static void assertPage(ShowActivity show, String label, int previous, int next) {
        assertEquals(label, ((TextView) show.findViewById(IdRes.tv_page)).getText().toString());
        // getDrawable returns a new Drawable on each call, so icons are compared by ConstantState,
        // which drawables from the same resource share.
        assertEquals(show.getDrawable(previous).getConstantState(),
                ((ImageView) show.findViewById(IdRes.iv_previous)).getDrawable().getConstantState());
        assertEquals(show.getDrawable(next).getConstantState(),
                ((ImageView) show.findViewById(IdRes.iv_next)).getDrawable().getConstantState());
    }

    private static void click(ShowActivity show, int id) {
        show.findViewById(id).performClick();
        // Idling lets the click's page change run before the caller's assertions.
        Host.idle();
    }

    @Test
    public void theStepViewerPagesThroughTheShapesThenThePicture() {
        pick(home(), IdRes.btn_learning, 1);
        ShowActivity show = show();
        // Pages run from 1/4 to 4/4; next from 4/4 wraps to 0/4, which shows svg_view with the
        // first-page icon, and previous from 0/4 goes back to 4/4.
        assertPage(show, "1/4", DrawableRes.ic_previous, DrawableRes.ic_next);
        click(show, IdRes.iv_next);
        click(show, IdRes.iv_next);
        assertPage(show, "3/4", DrawableRes.ic_previous, DrawableRes.ic_next);
        click(show, IdRes.iv_next);
        assertPage(show, "4/4", DrawableRes.ic_previous, DrawableRes.ic_next_last);
        assertEquals(View.VISIBLE, show.findViewById(IdRes.iv_picture).getVisibility());
        click(show, IdRes.iv_next);
        assertPage(show, "0/4", DrawableRes.ic_previous_first, DrawableRes.ic_next);
        assertEquals(View.VISIBLE, show.findViewById(IdRes.svg_view).getVisibility());
        click(show, IdRes.iv_previous);
        assertPage(show, "4/4", DrawableRes.ic_previous, DrawableRes.ic_next_last);
        click(show, IdRes.iv_previous);
        assertPage(show, "3/4", DrawableRes.ic_previous, DrawableRes.ic_next);

        assertEquals(View.VISIBLE, show.findViewById(IdRes.iv_camera).getVisibility());
        camera(show);
        // Back is sent as a down and then an up, as a real key press would be; the viewer is
        // expected to finish after the pair.
        show.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        show.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(show.isFinishing());
    }

    @Test
    public void theStepViewerOpenedBeforeTheCameraSettingsAreLoadedHasNoCameraButton() {
        pick(home(), IdRes.btn_learning, 1);
        Host.await(() -> BaseApplication.currentCamera != null);
        // Cleared after loading, so this start sees no settings.
        BaseApplication.currentCamera = null;
        ShowActivity show = Host.start(ShowActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShowActivity.class));
        assertEquals(View.GONE, show.findViewById(IdRes.iv_camera).getVisibility());
    }

    private static int storedPreviewRotation() throws Exception {
        // Reads the back preview rotation of the first stored row on another thread.
        return Executors.newSingleThreadExecutor().submit(() -> DrawDb.Companion
                .getInstance(RuntimeEnvironment.getApplication()).getDao().getAll().get(0)
                .getKey_camera_preview_rotation_back()).get();
    }

    @Test
    public void theSettingsDialogsRotationIsStoredAndReadBackOnTheNextStart() throws Exception {
        pick(home(), IdRes.btn_learning, 1);
        CameraActivity camera = camera(show());
        // a double tap opens one dialog
        camera.findViewById(IdRes.settings_button).performClick();
        camera.findViewById(IdRes.settings_button).performClick();
        assertEquals(1, showingDialogs());
        ShadowDialog.getLatestDialog().findViewById(IdRes.rotate_90_button).performClick();
        // Tapping rotate 90 is expected to reach the database, so the check retries until the
        // stored value is 90.
        Host.await(() -> {
            try {
                return storedPreviewRotation() == 90;
            } catch (Exception e) {
                // The read declares checked exceptions, so a failure is wrapped in an unchecked
                // AssertionError inside the condition.
                throw new AssertionError(e);
            }
        });

        // A full restart of host and application, so the dialog can only show 90 if the value came
        // from the stored row.
        Host.shutDown();
        RuntimeEnvironment.getApplication().onCreate();
        Host.boot();
        pick(home(), IdRes.btn_learning, 1);
        camera(show()).findViewById(IdRes.settings_button).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, settings.findViewById(IdRes.preview_rotation_90).getVisibility());
        assertEquals(View.GONE, settings.findViewById(IdRes.preview_rotation_0).getVisibility());
    }

    @Test
    public void aPhotoTakenInColourModeOpensTheCanvasInColourModeOnIt() throws Exception {
        CameraActivity camera = colourModeCamera();
        // colour mode takes the front camera first; the switch turns to the back one
        camera.findViewById(IdRes.switch_camera_button).performClick();
        Host.idle();
        camera.findViewById(IdRes.capture_button).performClick();
        // Host.photo answers the capture with a photo of GREEN and returns its Uri.
        Uri photo = Host.photo(camera, GREEN);
        // peek leaves the intent in the queue, so Host.next below can still take it.
        Intent toCanvas = org.robolectric.Shadows.shadowOf(camera).peekNextStartedActivity();
        // The default of -1 makes a missing extra fail; after the switch the back lens is
        // expected.
        assertEquals(CameraSelector.LENS_FACING_BACK, toCanvas.getIntExtra("FrontOrBack", -1));
        GraffitisActivity canvas = Host.next(camera, GraffitisActivity.class);
        assertEquals(photo, BaseApplication.imageUri);
        assertEquals(DrawMode.COLORING, BaseApplication.drawMode);
        assertEquals("coloring/1.png", BaseApplication.coloringAsset);
        // Either condition shows that the canvas has started loading the picture.
        Host.await(() -> canvas.drawView.isSvgPreviewPending() || canvas.drawView.undoManager.undoStack.size() > 0);
        // the photo lies under the line art where the camera showed its preview (top left)
        int base = Host.picture(canvas.drawView).getPixel(20, 20);
        // Allowing 8 per channel lets the photo's colour shift slightly when it is drawn under the
        // line art.
        assertTrue(Integer.toHexString(base), Math.abs(Color.red(base) - Color.red(GREEN)) < 8
                && Math.abs(Color.green(base) - Color.green(GREEN)) < 8 && Math.abs(Color.blue(base) - Color.blue(GREEN)) < 8);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aPhotoTakenInAnotherModeOpensTheSavedPictureScreenOnIt() throws Exception {
        pick(home(), IdRes.btn_learning, 1);
        CameraActivity camera = camera(show());
        // a double tap: one "taking the picture" box, gone with the photo
        camera.findViewById(IdRes.capture_button).performClick();
        camera.findViewById(IdRes.capture_button).performClick();
        assertEquals(1, showingDialogs());
        Uri photo = Host.photo(camera, GREEN);
        // The progress dialog is expected to be gone once the first photo arrives.
        assertEquals(0, showingDialogs());
        // the second tap's capture ends with the screen
        Host.photoNotSaved(camera);
        SavePictureActivity saved = Host.next(camera, SavePictureActivity.class);
        assertEquals(photo.toString(), saved.getIntent().getStringExtra("imageFileUri"));
        assertTrue(camera.isFinishing());
    }

    private static long showingDialogs() {
        // Counts dialogs that are still showing; distinct stops one dialog that was shown twice
        // from counting twice.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count();
    }

    @Test
    public void aPhotoThatCannotBeSavedLeavesTheCameraReadyToTakeItAgain() throws Exception {
        CameraActivity camera = colourModeCamera();
        camera.findViewById(IdRes.capture_button).performClick();
        // Closing is disabled while a capture is running.
        assertFalse(camera.findViewById(IdRes.close_button).isEnabled());
        Host.photoNotSaved(camera);
        assertEquals(0, showingDialogs());
        // A failed save re-enables capture, close and switch, keeps the landscape orientation and
        // leaves the screen open.
        assertTrue(camera.findViewById(IdRes.capture_button).isEnabled());
        assertTrue(camera.findViewById(IdRes.close_button).isEnabled());
        assertTrue(camera.findViewById(IdRes.switch_camera_button).isEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, camera.getRequestedOrientation());
        assertFalse(camera.isFinishing());
    }
}
