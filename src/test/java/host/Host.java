package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.util.Size;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.imagecapture.RequestWithCallback;
import androidx.camera.core.imagecapture.TakePictureManagerImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.cocos.lib.JsbBridgeWrapper;
import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.DragEventBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.time.Duration;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The host's part around the app under Robolectric: a fresh process for each run (the app's
 * singletons emptied), the permissions an installer grants, the media provider, the app's sounds,
 * and a finger.
 */
public final class Host {
    private static final String[][] SINGLETONS = {
            {"app.config.SharedPrefsHelper", "prefs"},
            {"app.update.net.AppUpdater", "instance"},
            {"com.ralnoro.iwawadraw.db.DrawDb", "instance"},
            {"app.update.net.RetrofitClient", "updateService"},
            {"com.ralnoro.iwawadraw.application.BaseApplication", "currentCamera"},
            {"com.ralnoro.iwawadraw.application.BaseApplication", "musicPlayer"},
            {"app.config.RotationPreviewDialog", "instance"},
            {"com.ralnoro.iwawadraw.area.ProgressDialogUtils", "mInstance"},
    };
    /** Classes whose static state a freshly started process has anew. */
    private static final String[] STATICS = {
            "com.ralnoro.iwawadraw.application.BaseApplication",
            "com.ralnoro.iwawa.iwawainstant.lib.ui.IwiGameActivity",
            "com.cocos.lib.GlobalObject",
            "com.ralnoro.iwawa.iwawainstant.lib.iwiability.IwiAdsAbility",
            "com.ralnoro.iwawa.iwawainstant.lib.iwiability.IwiPaymentAbility",
            "com.ralnoro.iwawa.iwawainstant.lib.iwiability.IwiSubpackageAbility",
            "com.ralnoro.iwawa.iwawainstant.shared.billing.BillingClientLifecycle",
            "com.android.billingclient.api.BillingClient",
    };
    /** The app's static state as a freshly started process has it. */
    private static Map<Field, Object> freshState;

    private Host() {
    }

    private static Object copy(Object value) {
        if (value instanceof int[]) {
            return ((int[]) value).clone();
        }
        return value instanceof boolean[] ? ((boolean[]) value).clone() : value;
    }

    /** Call before the app's first screen starts. */
    public static void boot() throws Exception {
        if (freshState == null) {
            freshState = new HashMap<>();
            for (String name : STATICS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        freshState.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        bindableServices();
        camera();
        sounds();
    }

    /**
     * The app's own sounds, as a device's media player decodes them from res/raw (Robolectric's
     * knows no source until told): a source android.resource://PACKAGE/ID of a raw resource has
     * that file's length; any other source is unknown.
     */
    private static void sounds() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Uri uri = Uri.parse(ReflectionHelpers.getField(source, "dataSource"));
            if (!ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()) || !app.getPackageName().equals(uri.getAuthority())) {
                return null;
            }
            try {
                int id = Integer.parseInt(uri.getLastPathSegment());
                if (!"raw".equals(app.getResources().getResourceTypeName(id))) {
                    return null;
                }
                try (AudioInputStream sound = AudioSystem.getAudioInputStream(
                        new BufferedInputStream(app.getResources().openRawResource(id)))) {
                    return new ShadowMediaPlayer.MediaInfo((int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate()), 0);
                }
            } catch (NumberFormatException | Resources.NotFoundException | IOException | UnsupportedAudioFileException e) {
                return null;
            }
        });
    }

    /** The device's back and front cameras as the camera service reports them, and leave to use them. */
    private static void camera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA,
                PackageManager.FEATURE_CAMERA_FRONT}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameras.getCameraIdList().length > 0) {
                return;
            }
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new AssertionError(e);
        }
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(camera);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(0x21 /* BLOB: JPEG */, new Size(640, 480)).addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                    .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
            shadowOf(cameras).addCamera(facing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1", camera);
        }
    }

    /** The app's services, as Android hands a client the binder of the service it binds. */
    private static void bindableServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            if (!info.enabled) {
                continue; // can't be bound (CameraX's metadata holder)
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
            Intent intent = new Intent(app, type);
            IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), binder);
        }
    }

    /** Call when the run ends: the next run starts as a new process would. */
    public static void shutDown() throws Exception {
        ListenableFuture<Void> cameraX = ProcessCameraProvider.Companion.shutdown();
        for (int i = 0; i < 50 && !cameraX.isDone(); i++) {
            idle();
        }
        for (Map.Entry<Field, Object> state : freshState.entrySet()) {
            state.getKey().set(null, copy(state.getValue()));
        }
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof AutoCloseable) {
                ((AutoCloseable) field.get(null)).close();
            }
            field.set(null, null);
        }
        // the engine's bridge outlives the game screens: it forgets their listeners, as a new process would
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        Field events = JsbBridgeWrapper.class.getDeclaredField("eventMap");
        events.setAccessible(true);
        ((Map<?, ?>) events.get(bridge)).clear();
        bridge.setScriptReceiver(null);
        Field clicks = Class.forName("app.config.ClickGuard").getDeclaredField("lastClicks");
        clicks.setAccessible(true);
        ((Map<?, ?>) clicks.get(null)).clear();
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    /** Runs what the main thread has queued, and waits for the app's background work and downloads. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            downloads();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The download service's part, as a device does it (Robolectric's only records the requests):
     * each request not yet done is fetched from its URI into its destination, then reported
     * successful, or failed on an HTTP error.
     */
    private static void downloads() {
        List<DownloadManager.Request> requests;
        synchronized (ShadowDownloadManager.class) {
            Map<Long, DownloadManager.Request> queue = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
            requests = new ArrayList<>(queue.values());
        }
        for (DownloadManager.Request request : requests) {
            ShadowDownloadManager.ShadowRequest download = shadowOf(request);
            if (download.getStatus() == DownloadManager.STATUS_SUCCESSFUL || download.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
                if (connection.getResponseCode() >= 400) {
                    download.setStatus(DownloadManager.STATUS_FAILED);
                    continue;
                }
                File file = new File(download.getDestination().getPath());
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                download.setTotalSize(file.length());
                download.setBytesSoFar(file.length());
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
        }
    }

    /** Lets the app run until condition holds (at most about ten seconds). */
    public static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the app did not get there");
        }
    }

    /** The screen the app shows now, started from the one before it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to start, got " + intent);
        }
        return start(screen, intent);
    }

    /** A finger drawn over view through the points {x0, y0, x1, y1, ...}. */
    public static void stroke(View view, float... points) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        long time = down;
        for (int i = 2; i < points.length; i += 2) {
            time += 16;
            view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        }
        time += 300;
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP,
                points[points.length - 2], points[points.length - 1], 0));
        idle();
    }

    /** Two fingers on view either side of (x, y), moved from `from` to `to` apart. */
    public static void pinch(View view, float x, float y, float from, float to) {
        pinch(view, x, y, from, to, 0);
    }

    /** Two fingers on view either side of (x, y), moved from `from` to `to` apart while their midpoint moves dx to the right. */
    public static void pinch(View view, float x, float y, float from, float to, float dx) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float step = Math.max(0, Math.min(i - 1, 4)) / 4f;
            float half = (from + (to - from) * step) / 2;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x + dx * step - half;
            at[1].x = x + dx * step + half;
            at[0].y = at[1].y = y;
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, actions[i], count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle();
    }

    /**
     * A finger pressed on the window of view at the first of the points {x0, y0, x1, y1, ...}
     * (window coordinates) and held; when the app starts a drag there, the platform's drag events
     * follow the finger through the points and drop at the last one. Otherwise the finger moves
     * and lifts as in stroke. The window gets a surface to drag from (Robolectric gives it none).
     */
    public static void drag(View window, float... points) {
        View view = window.getRootView();
        Surface surface = ReflectionHelpers.getField(view.getParent(), "mSurface");
        if (!surface.isValid()) {
            Surface buffer = ImageReader.newInstance(view.getWidth(), view.getHeight(), PixelFormat.RGBA_8888, 1).getSurface();
            ReflectionHelpers.callInstanceMethod(surface, "transferFrom", ClassParameter.from(Surface.class, buffer));
        }
        ShadowView.setUseRealDrawTraversals(true);
        ShadowWindowManagerGlobal.clearLastDragClipData();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowView.setUseRealDrawTraversals(false);
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        if (clip == null) {
            stroke(view, points);
            return;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, points[0], points[1], 0));
        int last = points.length / 2 - 1;
        for (int i = -1; i <= last + 2; i++) {
            int action = i < 0 ? DragEvent.ACTION_DRAG_STARTED : i <= last ? DragEvent.ACTION_DRAG_LOCATION
                    : i == last + 1 ? DragEvent.ACTION_DROP : DragEvent.ACTION_DRAG_ENDED;
            int p = Math.min(Math.max(i, 0), last) * 2;
            view.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(points[p]).setY(points[p + 1])
                    .setLocalState(ReflectionHelpers.getField(view.getParent(), "mLocalDragState"))
                    .setClipData(clip).setClipDescription(clip.getDescription()).setResult(true).build());
            idle();
        }
    }

    /**
     * The camera's part of a capture the screen has asked for (the camera service here opens the
     * camera but sends no frames): a photo of one colour written where the capture's options say,
     * then handed to the capture's callback. Returns the photo's address.
     */
    public static Uri photo(Activity screen, int color) throws Exception {
        RequestWithCallback request = capturing(screen);
        ImageCapture.OutputFileOptions options = request.getTakePictureRequest().getOutputFileOptions();
        Uri uri = options.getFile() != null ? Uri.fromFile(options.getFile())
                : options.getContentResolver().insert(options.getSaveCollection(), options.getContentValues());
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        request.onImageCaptured();
        request.onFinalResult(new ImageCapture.OutputFileResults(uri));
        idle();
        return uri;
    }

    /** The camera's part of a capture whose photo can't be saved (the storage is full): the capture reports it. */
    public static void photoNotSaved(Activity screen) throws Exception {
        RequestWithCallback request = capturing(screen);
        request.onImageCaptured();
        request.onProcessFailure(new ImageCaptureException(ImageCapture.ERROR_FILE_IO, "No space left on device", null));
        idle();
    }

    /** The capture the screen has asked for and the camera is taking. */
    private static RequestWithCallback capturing(Activity screen) throws Exception {
        ImageCapture capture = null;
        for (Field field : screen.getClass().getDeclaredFields()) {
            if (field.getType() == ImageCapture.class) {
                field.setAccessible(true);
                capture = (ImageCapture) field.get(screen);
            }
        }
        Field manager = ImageCapture.class.getDeclaredField("mTakePictureManager");
        manager.setAccessible(true);
        return ((TakePictureManagerImpl) manager.get(capture)).getCapturingRequest();
    }

    /** A picture of what view shows. */
    public static Bitmap picture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }
}
