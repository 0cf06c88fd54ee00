/*
 * Checks the canvas's tools in draw mode. It covers the colour each pen draws, which colour button
 * is widened as chosen, where a sticker lands, what a background changes, undo and redo of the
 * last stroke, and tool sounds with and without mute. Each test opens the canvas through
 * CanvasTest.openCanvas and mostly taps buttons with performClick. Undo and redo instead get a
 * real touch through tap. Stroke colours are read from drawView.paintBitmap and compared within a
 * tolerance by assertColour, while backgrounds are read from the whole Host.picture.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.ralnoro.iwawadraw.activity.GraffitisActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

import app.config.SoundEffects;
import host.AppRun;
import host.Host;
import res.IdRes;
import res.ThemeResIds;

/** The canvas's tools: pens and colours, stickers, backgrounds, undo and redo, tool sounds. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends AppRun {
    private static final int RED = 0xffff0000;
    private static final int GREEN = 0xff0f8c00;

    /**
     * This drops the alpha byte and is used only in the failure message.
     */
    private static int rgb(int color) {
        return color & 0xffffff;
    }

    /** Same colour, give or take the rounding of a pixel the stroke's edge only partly covers. */
    private static void assertColour(int expected, int actual) {
        // Shifts 0, 8 and 16 take the blue, green and red bytes, and each may differ by up to 8.
        // So 0xff128a03 passes for GREEN: red 0x12 vs 0x0f, green 0x8a vs 0x8c, blue 0x03 vs 0x00.
        // Alpha only has to be non-zero.
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = ((expected >> shift) & 0xff) - ((actual >> shift) & 0xff);
            assertTrue(String.format("%06x is not %06x", rgb(actual), rgb(expected)), Math.abs(difference) <= 8);
        }
        assertTrue(Color.alpha(actual) > 0);
    }

    /** Clears the canvas's layer, then strokes a horizontal line through (400, y). */
    private static int strokeColour(GraffitisActivity canvas, int y) {
        // The stroke has six points 40 apart, from x 300 to 500. x 400 lies between the third and
        // fourth points, so the pixel read from paintBitmap is in the middle of the line.
        Host.stroke(canvas.drawView, 300, y, 340, y, 380, y, 420, y, 460, y, 500, y);
        return canvas.drawView.paintBitmap.getPixel(400, y);
    }

    @Test
    public void eachPenDrawsInTheColourChosenForIt() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        int[] pens = {IdRes.pencil_button, IdRes.water_button, IdRes.small_color_button, IdRes.fluorescent_button};
        // y grows by 40 before each stroke, giving rows 140 to 420 for the eight strokes, so no
        // two lines overlap.
        int y = 100;
        for (int pen : pens) {
            canvas.findViewById(pen).performClick();
            // Each pen is given red and then the doodle_blue2 colour, GREEN, right after it is
            // chosen.
            canvas.findViewById(IdRes.doodle_red).performClick();
            assertColour(RED, strokeColour(canvas, y += 40));
            canvas.findViewById(IdRes.doodle_blue2).performClick();
            assertColour(GREEN, strokeColour(canvas, y += 40));
        }
    }

    @Test
    public void aColourTapHighlightsItsButtonAndUnhighlightsTheLastAlsoOnTheFirstTap() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        // The red button's width before any tap is the normal width. Blue is already wider because
        // it is the starting choice.
        int normal = canvas.findViewById(IdRes.doodle_red).getLayoutParams().width;
        View blue = canvas.findViewById(IdRes.doodle_blue);
        assertTrue(blue.getLayoutParams().width > normal);

        canvas.findViewById(IdRes.water_button).performClick();
        canvas.findViewById(IdRes.doodle_red).performClick();
        assertTrue(canvas.findViewById(IdRes.doodle_red).getLayoutParams().width > normal);
        assertEquals(normal, blue.getLayoutParams().width);
        // After the water pen is chosen, slot 1 of the pen arrays holds its choice: index 2 and
        // RED.
        assertEquals(2, BaseApplication.penColorIndexes[1]);
        assertEquals(RED, BaseApplication.penColors[1]);

        canvas.findViewById(IdRes.pencil_button).performClick();
        // Switching back to the pencil restores its own colour, so blue widens again and red
        // shrinks.
        assertTrue("the pencil keeps its own colour", blue.getLayoutParams().width > normal);
        assertEquals(normal, canvas.findViewById(IdRes.doodle_red).getLayoutParams().width);
    }

    @Test
    public void aStickerLandsWhereTheCanvasIsTapped() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        canvas.findViewById(IdRes.sticker_button).performClick();
        View sticker = canvas.findViewById(IdRes.stickerIcon01);
        // The first tap picks the sticker and the second places it on the canvas. At (200, 320),
        // 120 below, the layer stays transparent.
        Host.stroke(sticker, 10, 10);
        Host.stroke(canvas.drawView, 200, 200);
        Bitmap layer = canvas.drawView.paintBitmap;
        assertEquals(0xffe53935, layer.getPixel(200, 200));
        assertEquals(0, Color.alpha(layer.getPixel(200, 320)));
    }

    @Test
    public void aChosenBackgroundReplacesTheCanvasBackgroundAlsoAfterAPen() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        ViewGroup backgrounds = canvas.findViewById(IdRes.background_list);
        canvas.findViewById(IdRes.background_button).performClick();
        backgrounds.getChildAt(1).performClick();
        // The pixel is read from the whole drawn view, at a point no stroke has touched.
        assertEquals(0xffe1f5fe, Host.picture(canvas.drawView).getPixel(100, 400));

        // Choosing a pen in between must not stop the next background pick from taking effect.
        canvas.findViewById(IdRes.pencil_button).performClick();
        canvas.findViewById(IdRes.background_button).performClick();
        backgrounds.getChildAt(2).performClick();
        assertEquals(0xffe8f5e9, Host.picture(canvas.drawView).getPixel(100, 400));
    }

    /** A finger's tap on the button, past the double-tap guard. */
    private static void tap(GraffitisActivity canvas, int button) {
        // This advances 600 ms on the clock the app reads before the tap lands.
        SystemClock.sleep(600);
        View view = canvas.findViewById(button);
        // This is a touch at the button's centre rather than performClick.
        Host.stroke(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    @Test
    public void undoRemovesTheLastStrokeAndRedoBringsItBack() {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        View undo = canvas.findViewById(IdRes.undo_button);
        View redo = canvas.findViewById(IdRes.redo_button);
        assertFalse(undo.isEnabled());
        // Tapping undo with nothing to undo leaves redo disabled.
        tap(canvas, IdRes.undo_button);
        assertFalse(redo.isEnabled());

        // With no colour chosen, the stroke is the starting blue, and drawing it enables undo.
        assertColour(0xff0500ff, strokeColour(canvas, 300));
        assertTrue(undo.isEnabled());
        tap(canvas, IdRes.undo_button);
        // Undo removes the stroke from the layer entirely, leaving alpha 0 at its middle.
        assertEquals(0, Color.alpha(canvas.drawView.paintBitmap.getPixel(400, 300)));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        // Redo restores the stroke and swaps which button is enabled.
        tap(canvas, IdRes.redo_button);
        assertColour(0xff0500ff, canvas.drawView.paintBitmap.getPixel(400, 300));
        assertFalse(redo.isEnabled());
        assertTrue(undo.isEnabled());
    }

    @Test
    public void toolTapsSoundUnlessSoundIsOff() throws Exception {
        GraffitisActivity canvas = CanvasTest.openCanvas(IdRes.btn_draw);
        // soundPool is a private static field, so it is read with get(null).
        Field pool = SoundEffects.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(null));
        // soundMuted is a static of BaseApplication, which Host resets after every test, so
        // setting it here does not carry over.
        BaseApplication.soundMuted = false;
        canvas.findViewById(IdRes.water_button).performClick();
        assertTrue(sounds.wasResourcePlayed(ThemeResIds.sound_tool));
        canvas.findViewById(IdRes.doodle_red).performClick();
        // Tool taps and colour taps each play their own sound.
        assertTrue(sounds.wasResourcePlayed(ThemeResIds.color_sound_2));

        // Earlier plays are forgotten so the next check sees only what the muted tap does.
        sounds.clearPlayed();
        BaseApplication.soundMuted = true;
        canvas.findViewById(IdRes.pencil_button).performClick();
        assertFalse(sounds.wasResourcePlayed(ThemeResIds.sound_tool));
    }
}
