/*
 * Checks that the app starts to a home screen with six visible buttons. It also checks that camera
 * settings are loaded into BaseApplication.currentCamera, stored as one DrawDb row, and read back
 * from that row after the app is created again. Helpers poll the static field and run database
 * calls on a separate thread.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.ralnoro.iwawadraw.activity.MainActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.bean.CameraEntity;
import com.ralnoro.iwawadraw.db.DrawDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import host.AppRun;
import host.Host;
import res.IdRes;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppRun {
    @Test
    public void startsToTheHomeScreenWithItsSixButtons() {
        MainActivity home = Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        for (int id : new int[]{IdRes.btn_setting, IdRes.btn_exit, IdRes.btn_learning, IdRes.btn_color,
                IdRes.btn_draw, IdRes.btn_album}) {
            View button = home.findViewById(id);
            assertNotNull(button);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }

    private static <T> T offMain(Callable<T> work) throws Exception {
        // Each call makes a new single-thread executor and blocks on get, so a failure inside work
        // comes back as an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static CameraEntity loadedCamera() throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, and returns null if the settings
        // never load.
        for (int i = 0; i < 250 && BaseApplication.currentCamera == null; i++) {
            Thread.sleep(20);
        }
        return BaseApplication.currentCamera;
    }

    @Test
    public void cameraSettingsComeFromTheConfigurationFileFirstThenFromTheDatabase() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        CameraEntity camera = loadedCamera();
        assertEquals(1, camera.getVersion());
        assertEquals(true, camera.getKey_camera_picture_mirror_horizontal_front());
        // the database is only used off the main thread; the app stores the row right after
        List<CameraEntity> rows = offMain(() -> DrawDb.Companion.getInstance(app).getDao().getAll());
        // The same five-second budget applies to the row the app stores after loading.
        for (int i = 0; i < 250 && rows.isEmpty(); i++) {
            Thread.sleep(20);
            rows = offMain(() -> DrawDb.Companion.getInstance(app).getDao().getAll());
        }
        assertEquals(1, rows.size());
        assertEquals(camera, rows.get(0));

        camera.setKey_camera_preview_rotation_back(90);
        offMain(() -> {
            DrawDb.Companion.getInstance(app).getDao().save(camera);
            return null;
        });
        // Clearing the static makes loadedCamera wait for the reload instead of returning the old
        // object; the expected 90 shows that the stored row wins over the configuration file on
        // the next start.
        BaseApplication.currentCamera = null;
        Host.shutDown();
        app.onCreate();
        assertEquals(90, loadedCamera().getKey_camera_preview_rotation_back());
    }
}
