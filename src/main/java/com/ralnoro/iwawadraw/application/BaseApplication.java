/*
 * Starts the app and keeps shared state in public static fields that activities read and change
 * directly: screen sizes, the music player, pen colours, drawing mode, save flags and the current
 * camera entry. onCreate reads the music, sound and theme settings from shared preferences,
 * records the instance and main-thread objects, sets a per-launch pictures directory and registers
 * a screen-state receiver. The camera entry loads on a background thread, so currentCamera can
 * still be null while the first screens run.
 */
package com.ralnoro.iwawadraw.application;

import app.config.ConfigToCameraMapper;
import app.config.ConfigurationLoader;
import app.config.SoundEffects;
import app.config.SharedPrefsHelper;
import app.update.net.RetrofitClient;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralnoro.iwawadraw.bean.CameraEntity;
import com.ralnoro.iwawadraw.bean.ConfigurationMode;
import com.ralnoro.iwawadraw.db.DrawDb;
import com.ralnoro.iwawadraw.utils.BootCompletedReceiver;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.multidex.MultiDex;

import drawing.DrawMode;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import res.IdRes;
import res.ThemeResIds;

import dao.CameraEntityDao;

public class BaseApplication extends HiltBaseApplication {

    public static int screenWidth, screenHeight;

    public static ExoPlayer musicPlayer;

    /** The tune of the BaseActivity screens. */
    public static MediaPlayer player;

    public static int themeRes;

    public static int[] penColorButtons;

    public static String currentPicturePath;

    /**
     * Both flags stay false until onCreate reads the "music" and "sound" preferences.
     */
    public static boolean[] soundSettings = {false, false}; // 0:背景音乐；1：提示音

    public static Uri imageUri;

    public static String folderPath;

    public static String picturesDir;

    public static String coloringAsset;

    public static String svgAsset;

    public static String imagePath;

    /** Asset the canvas opens: line art (colouring), SVG (learning) or background (draw). */
    public static String pictureAsset;

    /** Asset of the preview the canvas shows in learning mode. */
    public static String sketchAssetName;

    public static DrawMode drawMode = DrawMode.DRAW;

    public static int[] penColors = {0xff0500ff, 0xff0500ff, 0xff0500ff,
            0xff0500ff};

    public static int[] penColorIndexes = {1, 1, 1, 1, 1,};

    public static int cameraPreviewTop;

    public static int cameraPreviewHeight;

    public static int cameraPreviewLeft;

    public static int cameraPreviewWidth;

    public static int toolIndex = 0;

    public static boolean isInitialized = true;

    public static int currentColorIndex = 1;

    public static boolean hasSavedImage;
    /** Set when a stroke starts, cleared when the picture is saved or the canvas left. */
    public static boolean unsavedChanges;
    public static boolean saveFlag;
    /** The picture being saved, and whether its entry is still pending (deleted on leaving if so). */
    public static Uri savedUri;
    public static boolean savedUriPending;
    public static boolean altPenStyle;
    public static boolean isDrawing;

    public static boolean isForeground;

    /**
     * SavePictureActivity reads this before pausing or restarting musicPlayer. Screens clear it
     * before navigating away, and onResume sets it again.
     */
    public static boolean isActivityVisible = true;

    public static boolean soundMuted;

    public static int currentPictureIndex;

    public static boolean cameraAvailable = true;

    /**
     * Set by loadCameraEntity on the executor thread. It is null until then, and stays null if
     * neither the database nor the configuration gives an entry.
     */
    public static CameraEntity currentCamera;

    private static Thread mainThread;
    private static BaseApplication instance;
    private static int mainThreadId;
    private static Looper mainLooper;
    private static Handler mainHandler;
    /**
     * A single thread, so background jobs such as loadCameraEntity run one at a time, off the main
     * thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public BaseApplication() {
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so that secondary dex files are available
        // before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // super.onCreate goes through HiltBaseApplication, which runs the injection step before
        // Application.onCreate.
        super.onCreate();


        RetrofitClient.getInstance().init();

        // The colour button each pen slot has selected; penColorIndexes start at 1, the blue one.
        penColorButtons = new int[]{IdRes.doodle_blue,
                IdRes.doodle_blue, IdRes.doodle_blue, IdRes.doodle_blue, IdRes.doodle_blue};

        soundSettings[0] = SharedPrefsHelper.getBoolean(this,
                "music", false);
        soundSettings[1] = SharedPrefsHelper.getBoolean(this,
                "sound", false);

        int tempIndex = SharedPrefsHelper.getInt(this,
                "resId", 0);
        // Preference "resId" 1 picks theme_option1, 2 picks theme_option2, and 0 or any other
        // value picks the default theme.
        themeRes = (tempIndex == 1) ? ThemeResIds.theme_option1 : ((tempIndex == 2) ? ThemeResIds.theme_option2 : ThemeResIds.theme_default);

        // 提示音
        if (soundSettings[1]) {
            // soundMuted always ends up as the opposite of soundSettings[1].
            soundMuted = false;
        } else {
            soundMuted = true;
        }


        instance = this;
        // The Handler is created on the thread running onCreate, so it posts to the main looper.
        mainHandler = new Handler();
        mainLooper = getMainLooper();
        mainThread = Thread.currentThread();
        mainThreadId = android.os.Process.myTid();

        // The millisecond timestamp gives each launch its own subfolder, e.g.
        // /Pictures/Draw/<ms>/.
        picturesDir = "/Pictures/Draw/" + (new Date()).getTime() + "/";


        SoundEffects.init();

        // The database is read on the executor instead of the main thread, and onCreate returns
        // without waiting for it.
        executor.execute(this::loadCameraEntity);

        // Screen off/on are delivered only to receivers registered at run time.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(new BootCompletedReceiver(), screenFilter);

    }

    private void loadCameraEntity() {
        CameraEntityDao cameraEntityDao = DrawDb.Companion.getInstance(getApplicationContext()).getDao();
        List<CameraEntity> cameraEntities = cameraEntityDao.getAll();
        if (cameraEntities != null && cameraEntities.size() > 0) {
            // Takes the last row returned by getAll as the current entry.
            currentCamera = cameraEntities.get(cameraEntities.size() - 1);
        }
        if (currentCamera == null) {
            // With no stored row, the entry is built from the loaded configuration and inserted,
            // so later launches read it from the database. If the configuration or the mapping
            // gives null, currentCamera stays null.
            ConfigurationMode config = new ConfigurationLoader(getInstance()).getConfig();
            if (config != null) {
                CameraEntity cameraEntity = new ConfigToCameraMapper().toCameraEntity(config);
                currentCamera = cameraEntity;
                if (cameraEntity != null) {
                    cameraEntityDao.insert(cameraEntity);
                }
            }
        }
        System.out.println("cameraEntity-------------:" + currentCamera);

    }

}
