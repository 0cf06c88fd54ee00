package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (README): launches the manifest's launcher activity the way Android does,
 * with the kid launcher's extras when -Dkid.name/-Dkid.id/-Dkid.storage are given, then carries
 * out -Dsteps (";"-separated: a view id name to tap, in the showing dialog first, "tap:x,y",
 * "stroke:x,y:x,y:...", "drag:x,y:x,y:..." (held, then dragged through the points),
 * "pinch:x,y:from:to" (two fingers around x,y moved from `from` to `to` apart),
 * "back", "wait", "script:EVENT=ARG": the game script sends an event through
 * the engine's bridge; what the script is sent back is printed, as are the keys the game gets, "start:Screen" (a screen of the
 * app started by intent, as the host does for screens nothing starts), "photo" (the camera
 * delivers a photo to the capture the screen asked for)),
 * and writes a PNG of the screen after the start and after each step to target/screens/.
 * -Dupdate.releases=DIR serves the releases of that folder as the update server at
 * -Dupdate.server.url (stubs/server/UpdateServer). -Dscreen=CLASS starts that screen instead,
 * with -Ddata=URI as an ACTION_VIEW intent's data. -Dgames=DIR serves the game packages of that
 * folder as the game server at -Dgame.server.url (stubs/server/GameServer); -Dgames.device=DIR
 * puts that folder's game packages where the device keeps its own (res_senca/iwawakids/instant/app).
 * The app's downloads are fetched as the device's download service does (Host).
 * -Dstore.catalogue=FILE serves that catalogue as the store's API host at -Dapi.server.url
 * (stubs/server/StoreServer).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppRun {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private int shot;

    @Test
    public void start() throws Exception {
        String releases = System.getProperty("update.releases");
        if (releases != null) {
            java.net.URI url = java.net.URI.create(System.getProperty("update.server.url"));
            new server.UpdateServer(new File(releases), url.getPort());
        }
        if (System.getProperty("games") != null) {
            java.net.URI url = java.net.URI.create(System.getProperty("game.server.url"));
            new server.GameServer(new File(System.getProperty("games")), url.getPort());
        }
        if (System.getProperty("games.device") != null) {
            File device = new File(android.os.Environment.getExternalStorageDirectory(), "res_senca/iwawakids/instant/app");
            device.mkdirs();
            for (File game : new File(System.getProperty("games.device")).listFiles((dir, name) -> name.endsWith(".ipk"))) {
                java.nio.file.Files.copy(game.toPath(), new File(device, game.getName()).toPath());
            }
        }
        if (System.getProperty("store.catalogue") != null) {
            java.net.URI url = java.net.URI.create(System.getProperty("api.server.url"));
            new server.StoreServer(new File(System.getProperty("store.catalogue")), url.getPort());
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (System.getProperty("screen") != null) {
            launch = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), System.getProperty("screen"));
            if (System.getProperty("data") != null) {
                launch.setData(android.net.Uri.parse(System.getProperty("data")));
            }
        }
        putExtra(launch, "kid.name", "iwawahome2.intent.extra.kid_name");
        putExtra(launch, "kid.id", "iwawahome2.intent.extra.kid_id");
        putExtra(launch, "kid.storage", "iwawahome2.intent.extra.storage");
        open(launch);
        screenshot("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.isEmpty()) {
                perform(step.trim());
                if (top() instanceof com.cocos.lib.CocosActivity) {
                    java.util.List<KeyEvent> keys = ((com.cocos.lib.CocosActivity) top()).getGameKeys();
                    for (KeyEvent key : keys) {
                        System.out.println("to the game: " + keyName(key.getKeyCode())
                                + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
                    }
                    keys.clear();
                }
                screenshot(step.trim().replaceAll("[^A-Za-z0-9_]", "_"));
            }
        }
    }

    /** The KeyEvent constant's name of a key code (Robolectric's keyCodeToString gives the number). */
    private static String keyName(int code) throws IllegalAccessException {
        for (java.lang.reflect.Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getInt(null) == code) {
                return field.getName();
            }
        }
        return String.valueOf(code);
    }

    private static void putExtra(Intent intent, String property, String extra) {
        if (System.getProperty(property) != null) {
            intent.putExtra(extra, System.getProperty(property));
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        screens.push(Robolectric.buildActivity(screen, intent).setup());
        Host.idle();
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void perform(String step) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : top().getWindow().getDecorView();
        if (step.equals("back")) {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.startsWith("start:")) {
            String screen = step.substring(6);
            open(new Intent().setClassName(top(), screen.contains(".") ? screen
                    : top().getClass().getPackage().getName() + "." + screen));
        } else if (step.equals("photo")) {
            Host.photo(top(), 0xff4caf50);
        } else if (step.startsWith("pinch:")) {
            String[] p = step.split("[:,]");
            Host.pinch(window, Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]), Float.parseFloat(p[4]));
        } else if (step.equals("wait")) {
            Host.idle();
        } else if (step.startsWith("script:")) {
            com.cocos.lib.JsbBridgeWrapper bridge = com.cocos.lib.JsbBridgeWrapper.getInstance();
            bridge.setScriptReceiver((event, arg) -> System.out.println("to the script: " + event + " " + arg));
            String[] event = step.substring("script:".length()).split("=", 2);
            bridge.sendToNative(event[0], event.length > 1 ? event[1] : "");
        } else if (step.startsWith("tap:") || step.startsWith("stroke:") || step.startsWith("drag:")) {
            String[] points = step.substring(step.indexOf(':') + 1).split(":");
            float[] xy = new float[points.length * 2 + (points.length == 1 ? 2 : 0)];
            for (int i = 0; i < points.length; i++) {
                String[] p = points[i].split(",");
                xy[2 * i] = Float.parseFloat(p[0]);
                xy[2 * i + 1] = Float.parseFloat(p[1]);
            }
            if (points.length == 1) {
                xy[2] = xy[0];
                xy[3] = xy[1];
            }
            if (step.startsWith("drag:")) {
                Host.drag(window, xy);
            } else {
                Host.stroke(window, xy);
            }
        } else {
            int id = top().getResources().getIdentifier(step, "id", top().getPackageName());
            if (id == 0) {
                // a dialog's own buttons: button1 (positive), button2 (negative)
                id = top().getResources().getIdentifier(step, "id", "android");
            }
            View view = window.findViewById(id);
            if (view == null) {
                view = top().findViewById(id);
            }
            if (view == null) {
                throw new IllegalArgumentException("no view " + step + " on " + top().getClass().getSimpleName());
            }
            // a finger's tap on its middle, as a user gives it
            Host.stroke(view, view.getWidth() / 2f, view.getHeight() / 2f);
        }
        Host.idle();
        Intent next;
        while ((next = shadowOf(top()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                // for another app (the installer, the store): nothing here handles it
                System.out.println("to another app: " + next);
            } else {
                open(next);
            }
        }
        while (screens.size() > 1 && top().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().start().resume();
            Host.idle();
        }
    }

    private void screenshot(String name) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File folder = new File("target/screens");
        folder.mkdirs();
        File file = new File(folder, String.format("%02d-%s-%s.png", shot++, top().getClass().getSimpleName(), name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
