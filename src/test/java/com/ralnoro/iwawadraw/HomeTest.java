/*
 * Tests the home screen: the settings dialog and what it stores in the "config" preferences, kid
 * profiles taken from the launch intent's kid-name extra, moving a kid's older pictures, the mode
 * buttons, and leaving. Profiles are read back by parsing the "users_json" preference with Gson
 * into Users. The picture folder is read from BaseApplication.picturesDir. Calling newIntent on
 * the same ActivityController models a relaunch for another kid without building a new activity.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.gson.Gson;
import com.ralnoro.iwawadraw.activity.ColoringActivity;
import com.ralnoro.iwawadraw.activity.MainActivity;
import com.ralnoro.iwawadraw.activity.PictureActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.bean.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import drawing.DrawMode;
import host.AppRun;
import host.Host;
import res.IdRes;
import res.ThemeResIds;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppRun {
    private static SharedPreferences prefs() {
        // The preferences file named "config", opened with mode 0, as the settings checks read it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
    }

    private static Intent launch(String kidName) {
        // The same kid-name extra key CanvasTest uses, so a name here picks the profile.
        return new Intent(Intent.ACTION_MAIN).putExtra("iwawahome2.intent.extra.kid_name", kidName);
    }

    @Test
    public void settingsDialogTogglesMusicAndSoundAndSwitchesTheTune() {
        MainActivity home = Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // getPlayWhenReady stands for "playing" throughout this class.
        assertTrue("music is on at start", BaseApplication.musicPlayer.getPlayWhenReady());
        home.findViewById(IdRes.btn_setting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());

        settings.findViewById(IdRes.iv_music).performClick();
        // The stored "music" flag is true while music is off, the reverse of the player's state;
        // the icon is selected in that state.
        assertTrue(prefs().getBoolean("music", false));
        assertTrue(settings.findViewById(IdRes.iv_music).isSelected());
        assertFalse(BaseApplication.musicPlayer.getPlayWhenReady());
        // The old player is kept so the test can check, after the second toggle, that the
        // replacement released it.
        ExoPlayer paused = BaseApplication.musicPlayer;
        settings.findViewById(IdRes.iv_music).performClick();
        assertFalse(prefs().getBoolean("music", true));
        assertTrue(BaseApplication.musicPlayer.getPlayWhenReady());
        assertTrue("the player it replaces is let go", paused.isReleased());

        // The current mute value is read rather than assumed. The default !muted makes a missing
        // key fail. Trace: if muted is false, one click sets soundMuted to true and stores "sound"
        // as false, so the stored flag is true while sound is on.
        boolean muted = BaseApplication.soundMuted;
        settings.findViewById(IdRes.iv_sound).performClick();
        assertEquals(!muted, BaseApplication.soundMuted);
        assertEquals(muted, prefs().getBoolean("sound", !muted));

        settings.findViewById(IdRes.iv_theme_c).performClick();
        // Theme c maps to theme_option2 and is stored as resId 2; only the chosen theme icon stays
        // selected.
        assertEquals(ThemeResIds.theme_option2, BaseApplication.themeRes);
        assertEquals(2, prefs().getInt("resId", 0));
        assertTrue(settings.findViewById(IdRes.iv_theme_c).isSelected());
        assertFalse(settings.findViewById(IdRes.iv_theme_a).isSelected());

        settings.findViewById(IdRes.iv_close).performClick();
        assertFalse(settings.isShowing());
    }

    @Test
    public void aKidNameAddsAProfileOnceAndMovesTheKidsOldPictures() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        // A file is placed where a kid's older pictures sit, under
        // iWawa/Users/<name>/Pictures/iWawaDraw.
        File old = new File(external, "iWawa/Users/Anna/Pictures/iWawaDraw/old.png");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1, 2, 3});

        // The first launch as Anna creates one profile with a uid, and picturesDir becomes
        // /Pictures/Draw/<uid>/. The file is moved, not copied: the old path is gone and the new
        // one exists.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launch("Anna")).setup();
        Users users = new Gson().fromJson(prefs().getString("users_json", null), Users.class);
        assertEquals(1, users.getUser().size());
        String uid = users.getUser().get(0).getUid();
        assertEquals("Anna", users.getUser().get(0).getLname());
        assertEquals("/Pictures/Draw/" + uid + "/", BaseApplication.picturesDir);
        assertFalse(old.exists());
        assertTrue(new File(external, "Pictures/Draw/" + uid + "/old.png").exists());

        // Switching to Ben changes the folder. Returning to Anna leaves two profiles, Anna and
        // Ben, not three, and restores her folder with the same uid.
        home.newIntent(launch("Ben"));
        assertNotEquals("/Pictures/Draw/" + uid + "/", BaseApplication.picturesDir);
        home.newIntent(launch("Anna"));
        users = new Gson().fromJson(prefs().getString("users_json", null), Users.class);
        assertEquals(2, users.getUser().size());
        assertEquals("/Pictures/Draw/" + uid + "/", BaseApplication.picturesDir);
    }

    @Test
    public void withoutAKidTheDefaultProfileIsKeptAndANameThatIsNoFolderMovesNothing() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // Without a kid name, a relaunch keeps the folder, and the only profile is the default one
        // with lid "100000".
        String folder = BaseApplication.picturesDir;
        home.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(folder, BaseApplication.picturesDir);
        Users users = new Gson().fromJson(prefs().getString("users_json", null), Users.class);
        assertEquals(1, users.getUser().size());
        assertEquals("100000", users.getUser().get(0).getLid());

        // With the name "..", the kid's old-picture path iWawa/Users/../Pictures/iWawaDraw
        // resolves to iWawa/Pictures/iWawaDraw; a file there must stay where it is.
        File outside = new File(Environment.getExternalStorageDirectory(), "iWawa/Pictures/iWawaDraw/kept.png");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[]{1});
        home.newIntent(launch(".."));
        assertTrue(outside.exists());
    }

    @Test
    public void modeButtonsOpenThePickerInTheirModeAndAlbumOpensTheAlbum() {
        MainActivity home = Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The buttons and modes pair up by index: learning, colouring, then draw.
        int[] buttons = {IdRes.btn_learning, IdRes.btn_color, IdRes.btn_draw};
        DrawMode[] modes = {DrawMode.LEARNING, DrawMode.COLORING, DrawMode.DRAW};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(modes[i], BaseApplication.drawMode);
            // getNextStartedActivity pops each started intent, so each loop step checks only its
            // own button's launch.
            assertEquals(ColoringActivity.class.getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(IdRes.btn_album).performClick();
        assertEquals(PictureActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitStopsTheTuneAndLeavesBackPausesIt() {
        MainActivity home = Host.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Only the key-down half of back is sent; that alone must pause the tune.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(BaseApplication.musicPlayer.getPlayWhenReady());

        // The tune is restarted so that the exit button's stop is actually observed.
        BaseApplication.musicPlayer.play();
        home.findViewById(IdRes.btn_exit).performClick();
        assertFalse(BaseApplication.musicPlayer.getPlayWhenReady());
        assertTrue(home.isFinishing());
    }
}
