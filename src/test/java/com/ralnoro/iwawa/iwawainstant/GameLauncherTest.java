package com.ralnoro.iwawa.iwawainstant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cocos.lib.CocosActivity;
import com.ralnoro.iwawa.iwawainstant.lib.ui.GameLauncherActivity;
import com.ralnoro.iwawa.iwawainstant.lib.ui.IwiGameActivity;
import com.ralnoro.iwawa.iwawainstant.lib.ui.IwiGameLandscapeActivity;
import com.ralnoro.iwawa.iwawainstant.lib.ui.IwiGamePortraitActivity;
import com.ralnoro.iwawa.iwawadraw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.AppRun;
import host.Host;
import server.GameServer;
import z7.VirtualJoystickView;

/** The game launcher: from a game URI to the game screen on the engine, and the joystick. */
@RunWith(RobolectricTestRunner.class)
public class GameLauncherTest extends AppRun {
    /**
     * Package name shared by every test; it names both the package file <GAME>.ipk and the
     * installed folder .games/<GAME>.
     */
    private static final String GAME = "com.example.hop";
    /**
     * Folder the server takes its packages from: a package written here is expected to be
     * requested at server.url() + "files/<name>".
     */
    private File serverGames;
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh temporary folder per test keeps packages from one test out of the next; the URL
        // is read back from the server instead of being built from the port argument.
        serverGames = Files.createTempDirectory("games").toFile();
        server = new GameServer(serverGames, 0);
        // Must be set before any launch, because the download test expects its request to go to
        // this URL.
        System.setProperty("game.server.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a later test from seeing the URL of a server that is already
        // stopped.
        System.clearProperty("game.server.url");
    }

    /** A game package: manifest.json and one asset. */
    static void ipk(File file, int versionCode, int minEngine, String control, String orientation) throws Exception {
        // Callers pass paths such as the device's res_senca/.../app folder or .updates, whose
        // folders may not exist yet; FileOutputStream throws instead of creating them.
        file.getParentFile().mkdirs();
        // versionName is "1." + versionCode, so 3 gives "1.3" and 5 gives "1.5" as the tests
        // expect; minEngine becomes versionRange.min against a fixed max of 9 (the engine test
        // passes 7), and control and orientation fill controlType and the single entry's
        // orientation.
        String manifest = "{\"title\":\"Star Hop\",\"versionName\":\"1." + versionCode + "\",\"versionCode\":"
                + versionCode + ",\"versionRange\":{\"min\":" + minEngine + ",\"max\":9},\"controlType\":\""
                + control + "\",\"subpackages\":[{\"name\":\"forest\",\"root\":\"forest\"}],"
                + "\"assets\":{\"icon\":\"icon.png\",\"entries\":[{\"orientation\":\"" + orientation + "\"}]}}";
        // Closing the stream in try-with-resources writes the zip's central directory, without
        // which the archive could not be read back; the asset lands under assets/, where the
        // install test looks for it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/main.js"));
            zip.write("// game".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File games() {
        // Root of the launcher's storage as the tests expect it, with .games, .updates and
        // .download folders below it.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "iwawainstant");
    }

    static GameLauncherActivity launch(String query) {
        // An explicit VIEW intent whose URI carries the query, for example
        // package=com.example.hop&lang=en&orientation=portrait.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("iwawainstant://game?" + query))
                .setClass(RuntimeEnvironment.getApplication(), GameLauncherActivity.class);
        return Host.start(GameLauncherActivity.class, view);
    }

    private static Intent gameStarted(Activity launcher) {
        // The launcher finishing is taken as the sign that it has sent the game intent;
        // getNextStartedActivity also removes that intent from the shadow's queue, so each
        // launcher is read once.
        Host.await(launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void aPackagedGameIsInstalledUnpackedAndStartedWithItsExtras() throws Exception {
        File packaged = new File(Environment.getExternalStorageDirectory(), "res_senca/iwawakids/instant/app/" + GAME + ".ipk");
        // Version 3, engine minimum 1, no joystick, portrait: a package that is only on the device
        // and not yet installed.
        ipk(packaged, 3, 1, "None", "Portrait");

        Intent game = gameStarted(launch("package=" + GAME + "&lang=en&orientation=portrait"));

        // Both the query and the manifest say portrait here, so the portrait subclass is expected.
        assertEquals(IwiGamePortraitActivity.class.getName(), game.getComponent().getClassName());
        File root = new File(games(), ".games/" + GAME);
        assertEquals(root.getAbsolutePath(), game.getStringExtra(IwiGameActivity.EXTRA_GAME_ROOT));
        assertEquals(GAME, game.getStringExtra(IwiGameActivity.EXTRA_GAME_PACKAGE_NAME));
        assertEquals("1.3", game.getStringExtra(IwiGameActivity.EXTRA_GAME_VERSION_NAME));
        assertEquals(3, game.getIntExtra(IwiGameActivity.EXTRA_GAME_VERSION_CODE, 0));
        // The default of true means this passes only if the extra is present and false.
        assertFalse(game.getBooleanExtra(IwiGameActivity.EXTRA_IS_NO_ADS, true));
        assertTrue(new File(root, "assets/main.js").isFile());
        assertTrue("the device's own package stays", packaged.isFile());
        // Starting the screen from the launcher's own intent is expected to set the static package
        // name and show the engine's surface.
        IwiGameActivity screen = Host.start(IwiGamePortraitActivity.class, game);
        assertEquals(GAME, IwiGameActivity.Companion.getGamePackageName());
        assertTrue(screen.getSurfaceView().isShown());
    }

    @Test
    public void anInstalledGameStartsAgainAndAnUpdateReplacesItFirst() throws Exception {
        File installed = new File(games(), ".games/" + GAME);
        // Only an installed copy exists here: version 3, landscape.
        unpack(3, "Landscape", installed);
        assertEquals(3, gameStarted(launch("package=" + GAME)).getIntExtra(IwiGameActivity.EXTRA_GAME_VERSION_CODE, 0));

        File update = new File(games(), ".updates/" + GAME + ".ipk");
        // An update waiting in .updates: the next launch is expected to install version 4 over the
        // installed 3 before starting it.
        ipk(update, 4, 1, "None", "Landscape");
        Intent game = gameStarted(launch("package=" + GAME));

        // The query has no orientation, so the class comes from the manifest: Landscape picks the
        // landscape subclass.
        assertEquals(IwiGameLandscapeActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(4, game.getIntExtra(IwiGameActivity.EXTRA_GAME_VERSION_CODE, 0));
        assertFalse("the update is used up", update.exists());
    }

    @Test
    public void aGameFoundNowhereIsFetchedFromTheServerDownloadedAndStarted() throws Exception {
        // Only the server has this package; Sensor orientation is expected to pick the base
        // IwiGameActivity rather than a fixed-orientation subclass.
        ipk(new File(serverGames, GAME + ".ipk"), 5, 1, "None", "Sensor");
        GameLauncherActivity launcher = launch("package=" + GAME);
        TextView title = launcher.findViewById(R.id.title);
        // The manifest's title is expected on screen before any download request is made.
        Host.await(() -> "Star Hop".contentEquals(title.getText()));

        DownloadManager downloads = (DownloadManager) launcher.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        // Exactly one request is expected, to the server's files/ path, saved as
        // .download/<GAME>.ipk.download under the games root.
        Host.await(() -> shadow.getRequestCount() == 1);
        DownloadManager.Request request = shadow.getRequest(0);
        assertEquals(server.url() + "files/" + GAME + ".ipk", shadowOf(request).getUri().toString());
        assertEquals(new File(games(), ".download/" + GAME + ".ipk.download"), new File(shadowOf(request).getDestination().getPath()));

        Intent game = gameStarted(launcher);
        assertEquals(IwiGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(5, game.getIntExtra(IwiGameActivity.EXTRA_GAME_VERSION_CODE, 0));
        assertEquals("1.5", ((TextView) launcher.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void aGameForAnotherEngineIsNotStartedAndAUriWithoutAGameFinishes() throws Exception {
        // Minimum engine 7 both in the device folder and on the server, so neither copy can be
        // used.
        ipk(new File(Environment.getExternalStorageDirectory(), "res_senca/iwawakids/instant/app/" + GAME + ".ipk"),
                3, 7, "None", "Landscape");
        ipk(new File(serverGames, GAME + ".ipk"), 3, 7, "None", "Landscape");
        GameLauncherActivity launcher = launch("package=" + GAME);
        TextView message = launcher.findViewById(R.id.message);
        Host.await(() -> message.getText().toString().startsWith("The download failed"));
        assertFalse(launcher.isFinishing());
        // Maps null to 0, so this asserts that no activity was started.
        assertEquals(0, shadowOf(launcher).getNextStartedActivity() == null ? 0 : 1);

        // A package name containing ../ is rejected with the invalid-game message.
        TextView invalid = launch("package=../" + GAME).findViewById(R.id.message);
        assertEquals(launcher.getString(R.string.invalidGame), invalid.getText().toString());
        // a game folder named by the link outside the games folder is not read
        File elsewhere = new File(Environment.getExternalStorageDirectory(), "hop");
        unpack(3, "Landscape", elsewhere);
        GameLauncherActivity outside = launch("package=" + GAME + "&path=" + elsewhere.getPath());
        Host.idle();
        assertEquals(launcher.getString(R.string.invalidGame), ((TextView) outside.findViewById(R.id.message)).getText().toString());
        assertFalse(outside.isFinishing());
        // Unlike an invalid link, which leaves its message on screen, a URI with no package at all
        // makes the launcher finish.
        assertTrue(launch("lang=en").isFinishing());
    }

    @Test
    public void anInstalledGameWithoutItsManifestShowsTheInstallFailure() throws Exception {
        File root = new File(games(), ".games/" + GAME);
        unpack(3, "Landscape", root);
        new File(root, "manifest.json").delete();
        // With the manifest gone the installed game cannot be read, so installFailed is expected
        // and the launcher stays open.
        GameLauncherActivity launcher = launch("package=" + GAME);
        Host.idle();
        assertEquals(launcher.getString(R.string.installFailed), ((TextView) launcher.findViewById(R.id.message)).getText().toString());
        assertFalse(launcher.isFinishing());
    }

    /** A game package unpacked into folder, as the launcher installs one. */
    private static void unpack(int versionCode, String orientation, File folder) throws Exception {
        // Always a Joystick package with engine minimum 1, written to a scratch game.ipk in the
        // games root and unzipped into folder, so the folder holds manifest.json and
        // assets/main.js.
        ipk(new File(games(), "game.ipk"), versionCode, 1, "Joystick", orientation);
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(games(), "game.ipk"))) {
            util.ZipUtils.unzip(in, folder);
        }
    }

    @Test
    public void theJoystickTurnsADragIntoDirectionKeys() throws Exception {
        File root = new File(games(), ".games/" + GAME);
        unpack(3, "Landscape", root);
        // The game screen is started directly with the extras the launcher would send, skipping
        // the launcher.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IwiGameLandscapeActivity.class)
                .putExtra(IwiGameActivity.EXTRA_GAME_ROOT, root.getPath())
                .putExtra(IwiGameActivity.EXTRA_GAME_PACKAGE_NAME, GAME)
                .putExtra(IwiGameActivity.EXTRA_GAME_VERSION_NAME, "1.3")
                .putExtra(IwiGameActivity.EXTRA_GAME_VERSION_CODE, 3);
        CocosActivity game = Host.start(IwiGameLandscapeActivity.class, intent);
        ViewGroup frame = (ViewGroup) game.getSurfaceView().getParent();
        // The joystick is expected as the last child of the surface view's parent, which puts it
        // above the surface.
        VirtualJoystickView stick = (VirtualJoystickView) frame.getChildAt(frame.getChildCount() - 1);

        // Touch points scale with the view: the drag starts 17% across and 72% down and moves by
        // 22% of the shorter side; on an 800 by 480 view that is from (136, 345.6) by 105.6 px.
        float shorter = Math.min(stick.getWidth(), stick.getHeight());
        float x = stick.getWidth() * 0.17f;
        float y = stick.getHeight() * 0.72f;
        float radius = shorter * 0.22f;
        // up and to the right, then on to the right only, then let go
        Host.stroke(stick, x, y, x + radius, y - radius, x + radius, y);

        List<KeyEvent> keys = game.getGameKeys();
        // Read as action:keyCode, with ACTION_DOWN 0, ACTION_UP 1, DPAD_RIGHT 22 and DPAD_UP 19:
        // right and up are pressed on the diagonal, up is released when the drag levels out, and
        // right is released on letting go.
        assertEquals("[0:22, 0:19, 1:19, 1:22]", describe(keys));
    }

    private static String describe(List<KeyEvent> keys) {
        // The separator is added only once the builder holds more than the opening bracket, so the
        // first key has none; a right press and release give "[0:22, 1:22]".
        StringBuilder text = new StringBuilder("[");
        for (KeyEvent key : keys) {
            text.append(text.length() > 1 ? ", " : "").append(key.getAction()).append(':').append(key.getKeyCode());
        }
        return text.append(']').toString();
    }
}
