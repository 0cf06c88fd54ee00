package app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.ralnoro.iwawadraw.application.BaseApplication;

import app.config.ScreenSize;

/**
 * Base of the app's screens: full screen and immersive, content from getLayoutView(), then
 * setupViews(); Back goes to onBackClicked(). The theme tune plays while a screen is in front and
 * music is on (soundSettings[0] false); it keeps playing into the next screen when
 * isActivityVisible was cleared before leaving.
 */
public abstract class FullScreenActivity extends ComponentActivity {
    public static final int IMMERSIVE_FLAGS = 5894;

    public abstract View getLayoutView();

    public abstract void setupViews();

    public abstract void onBackClicked();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        initScreenMetrics();
        View view = getLayoutView();
        if (view != null) {
            setContentView(view);
        }
        setupViews();
    }

    /** Fills ScreenSize and BaseApplication with the size of the whole display. */
    public void initScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        ScreenSize.width = ScreenSize.screenWidth = BaseApplication.screenWidth = metrics.widthPixels;
        ScreenSize.height = ScreenSize.screenHeight = BaseApplication.screenHeight = metrics.heightPixels;
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Starts the tune BaseApplication.themeRes from the beginning, looping, unless music is off. */
    public void playBackgroundMusic() {
        if (BaseApplication.soundSettings[0]) {
            return;
        }
        if (BaseApplication.musicPlayer != null) {
            BaseApplication.musicPlayer.release();
        }
        ExoPlayer player = new ExoPlayer.Builder(getApplicationContext()).build();
        player.setMediaItem(MediaItem.fromUri(new Uri.Builder().scheme("android.resource")
                .path(Integer.toString(BaseApplication.themeRes)).build()));
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.prepare();
        player.play();
        BaseApplication.musicPlayer = player;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        if (!BaseApplication.soundSettings[0] && BaseApplication.isActivityVisible) {
            playBackgroundMusic();
        }
        BaseApplication.isActivityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!BaseApplication.soundSettings[0] && BaseApplication.isActivityVisible
                && BaseApplication.musicPlayer != null) {
            BaseApplication.musicPlayer.pause();
        }
    }

    /** Back keeps the tune playing into the screen below, unless onBackClicked says otherwise. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BaseApplication.isActivityVisible = false;
            onBackClicked();
        }
        return super.onKeyDown(keyCode, event);
    }
}
