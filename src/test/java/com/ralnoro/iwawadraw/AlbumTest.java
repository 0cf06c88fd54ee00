/*
 * Checks the drawing app's album and its saved-picture screen under Robolectric. openAlbum starts
 * home, saves three one-colour bitmaps through PictureSaver.saveScoped, opens the album from its
 * button and waits for three grid cells. Pictures are told apart by the colour of the centre pixel
 * that shown reads from a view's rendering, so order, paging and deletion are all checked as
 * colours.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.iwawadraw.activity.MainActivity;
import com.ralnoro.iwawadraw.activity.PictureActivity;
import com.ralnoro.iwawadraw.activity.SavePictureActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import host.AppRun;
import host.Host;
import picture.PictureSaver;
import res.IdRes;

/** The album (grid, detail, paging, delete) and the saved-picture screen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends AppRun {
    /** Saved in this order; the album lists the newest first. */
    private static final int[] SAVED = {Color.RED, Color.GREEN, Color.BLUE};

    /** Home with three pictures saved into the kid's folder, then its album button. */
    private static PictureActivity openAlbum() {
        MainActivity home = Host.start(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("iwawahome2.intent.extra.kid_name", "Anna"));
        for (int color : SAVED) {
            Bitmap picture = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
            // Each picture is filled with one colour, so any pixel of it, in the grid or in the
            // detail view, identifies it.
            picture.eraseColor(color);
            PictureSaver.saveScoped(picture, home);
        }
        home.findViewById(IdRes.btn_album).performClick();
        PictureActivity album = Host.next(home, PictureActivity.class);
        // Three because SAVED holds three pictures; the tests index grid children right after
        // this.
        Host.await(() -> album.thumbnailList.getChildCount() == 3);
        return album;
    }

    private static int shown(View view) {
        // The middle pixel of the rendered view is the picture's colour, because these pictures
        // are a single colour.
        return Host.picture(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static File[] savedFiles() {
        // File.listFiles gives null if the folder does not exist, so this is only called after a
        // save.
        return new File(Environment.getExternalStorageDirectory(), BaseApplication.picturesDir).listFiles();
    }

    private static void click(PictureActivity album, int id, int expected) {
        album.findViewById(id).performClick();
        // The click alone is not enough; the picture is compared only once the detail view has
        // switched to the expected colour.
        Host.await(() -> shown(album.pictureView) == expected);
    }

    @Test
    public void twoFingersMoveAndZoomThePictureAsTheyGo() {
        PictureActivity album = openAlbum();
        // Newest first, the grid is BLUE, GREEN, RED, so child 1 is GREEN.
        album.thumbnailList.getChildAt(1).performClick();
        Host.await(() -> shown(album.pictureView) == Color.GREEN);
        float start = album.pictureView.getTranslationX();
        // the midpoint moves 30 px after the first move, which sets where the gesture starts
        Host.pinch(album.pictureView, 400, 240, 100, 100, 40);
        assertEquals(start + 30, album.pictureView.getTranslationX(), 0.01f);
        assertEquals(1f, album.pictureView.getScaleX(), 0.001f);
        // the fingers go from 125 to 200 apart after the first move: 1.6 times the size
        Host.pinch(album.pictureView, 400, 240, 100, 200);
        assertEquals(1.6f, album.pictureView.getScaleX(), 0.001f);
        assertEquals(View.VISIBLE, album.closeButton.getVisibility());
    }

    @Test
    public void theGridShowsTheSavedPicturesAndTheDetailPagesThroughThem() {
        PictureActivity album = openAlbum();
        assertEquals(Color.GREEN, shown(album.thumbnailList.getChildAt(1)));

        album.thumbnailList.getChildAt(1).performClick();
        Host.await(() -> shown(album.pictureView) == Color.GREEN);
        assertEquals(View.VISIBLE, album.detailLayout.getVisibility());
        // Next moves to the older RED, the last picture, where next is hidden; previous twice then
        // reaches BLUE, the first, where previous is hidden.
        click(album, IdRes.btn_next, Color.RED);
        assertEquals(View.GONE, album.nextButton.getVisibility());
        click(album, IdRes.btn_prev, Color.GREEN);
        click(album, IdRes.btn_prev, Color.BLUE);
        assertEquals(View.GONE, album.prevButton.getVisibility());
        assertEquals(View.VISIBLE, album.nextButton.getVisibility());

        album.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // The first back hides the detail as INVISIBLE, not GONE, and the second back finishes the
        // album.
        assertEquals(View.INVISIBLE, album.detailLayout.getVisibility());
        album.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(album.isFinishing());
    }

    @Test
    public void deleteAsksThenRemovesExactlyThatPictureAndItsThumbnail() {
        PictureActivity album = openAlbum();
        album.thumbnailList.getChildAt(1).performClick();
        Host.await(() -> shown(album.pictureView) == Color.GREEN);

        album.findViewById(IdRes.btn_delete).performClick();
        // Cancelling the dialog leaves both the files and the grid at three.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(3, savedFiles().length);
        assertEquals(3, album.thumbnailList.getAdapter().getItemCount());

        album.findViewById(IdRes.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After GREEN is deleted the detail moves on to RED, and only BLUE and RED remain in the
        // grid, in that order.
        Host.await(() -> shown(album.pictureView) == Color.RED);
        assertEquals(2, savedFiles().length);
        RecyclerView grid = album.thumbnailList;
        assertEquals(2, grid.getAdapter().getItemCount());
        Host.await(() -> grid.getChildCount() == 2 && shown(grid.getChildAt(1)) == Color.RED);
        assertEquals(Color.BLUE, shown(grid.getChildAt(0)));
    }

    @Test
    public void theSavedPictureScreenShowsItsPictureAndFinishesWithoutOne() {
        Bitmap picture = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        PictureSaver.saveLegacy(picture, RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavePictureActivity.class)
                .putExtra("imageFileUri", savedFiles()[0].getPath());
        SavePictureActivity saved = Host.start(SavePictureActivity.class, intent);
        View shown = saved.findViewById(IdRes.iv_picture);
        Host.await(() -> shown(shown) == Color.GREEN);
        saved.findViewById(IdRes.iv_btn_close).performClick();
        assertEquals(2, shadowOf(saved).getResultCode());
        assertTrue(saved.isFinishing());

        // Without that extra the screen finishes as soon as it starts.
        assertTrue(Host.start(SavePictureActivity.class, new Intent()).isFinishing());
    }
}
