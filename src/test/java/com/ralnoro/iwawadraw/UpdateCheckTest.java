/*
 * Checks the home screen's update check against an UpdateServer that serves the files of a
 * temporary releases folder. The server's URL replaces update.server.url for the whole class, and
 * the earlier value is saved so it can be restored afterwards. Before each test the folder is
 * emptied, and each test writes the release file it needs. offer idles the app and returns the
 * alert dialog only while it is showing. The tests cover an offer that downloads the file and
 * hands it to the installer, a release that brings no offer, and a check that works again after
 * the server was unreachable.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralnoro.iwawadraw.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.update.net.AppUpdater;
import host.AppRun;
import host.Host;
import server.UpdateServer;

/** The update check of the home screen against the update server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends AppRun {
    private static File releases;
    private static UpdateServer server;
    private static int port;
    private static String defaultUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        releases = Files.createTempDirectory("releases").toFile();
        server = new UpdateServer(releases, 0);
        // The server is started with port 0, and the port it reports in url() is kept so it can be
        // restarted there.
        port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/$", "$1"));
        defaultUrl = System.getProperty("update.server.url");
        System.setProperty("update.server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.setProperty("update.server.url", defaultUrl);
    }

    @Before
    public void emptyReleases() {
        // Without this, a release left by one test would bring an offer into the next.
        for (File file : releases.listFiles()) {
            file.delete();
        }
    }

    private static byte[] release(String name) throws Exception {
        byte[] bytes = new byte[3000];
        // Byte i holds i cast to byte, so the values run 0 to 127 and then -128 to -1, repeating.
        // The returned copy is compared byte for byte with the downloaded file.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(new File(releases, name).toPath(), bytes);
        return bytes;
    }

    private static AlertDialog offer() {
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that has already been dismissed counts as no offer.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = release("draw_2_1.0.1.apk");
        MainActivity home = Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        AlertDialog offer = offer();
        // The message starts with the offered version.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("V1.0.1"));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File downloaded = new File(home.getFilesDir(), "draw_2_1.0.1.apk");
        // The test allows up to 100 idle rounds for the file to appear. The extra idle after that
        // lets the app act on the finished download.
        for (int i = 0; i < 100 && !downloaded.exists(); i++) {
            Host.idle();
        }
        Host.idle();
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        // The installer receives the downloaded file as a file URI.
        assertEquals("file://" + downloaded.getAbsolutePath(), install.getDataString());
    }

    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        release("draw_1_1.0.apk");
        Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // draw_1_1.0.apk brings no dialog, whereas draw_2_1.0.1.apk does in the other tests.
        assertNull(offer());
    }

    @Test
    public void anUnreachableServerLeavesTheUpdaterFreeToCheckAgain() throws Exception {
        server.stop();
        MainActivity home = Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNull(offer());

        // Restarting on the same port means the URL still in the property reaches the new server.
        server = new UpdateServer(releases, port);
        release("draw_2_1.0.1.apk");
        // a day later: the interval since the last check has passed
        Field lastCheck = AppUpdater.class.getDeclaredField("lastUpdateTime");
        // lastUpdateTime is set to 0 on the updater singleton before checkUpdate runs again.
        lastCheck.setAccessible(true);
        lastCheck.set(AppUpdater.getInstance(home), 0L);
        AppUpdater.getInstance(home).checkUpdate(false);
        // The offer shows, so the failed check left the updater able to check again.
        assertTrue(shadowOf(offer()).getMessage().toString().startsWith("V1.0.1"));
    }
}
