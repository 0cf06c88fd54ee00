/*
 * Tests the game-centre page, the teaching page, the storage-permission box they show, and a
 * broadcast receiver's logging. Each test starts its screen directly, through Host.start or an
 * ActivityController. It then inspects Robolectric shadows: started intents, dialogs, requested
 * permissions and log entries. The permission test depends on a fixed order: deny, show the box,
 * request, deliver a denial with rationale, open settings, grant, then pause and resume so the
 * screen checks again.
 */
package com.ralnoro.iwawadraw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawadraw.R;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.activity.GameCenterActivity;
import com.ralnoro.iwawadraw.activity.TeachingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import host.AppRun;
import host.Host;

/** The screens on BaseActivity (started by the host): teaching page, game centre, permission box. */
@RunWith(RobolectricTestRunner.class)
public class GameCentreTest extends AppRun {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void installOpensTheGameCentresPageInTheStoreAppWhenItIsThere() {
        GameCenterActivity centre = Host.start(GameCenterActivity.class, new Intent());
        // Opening the centre starts the shared player on the theme tune whose resource id
        // BaseApplication.themeRes holds.
        assertTrue(BaseApplication.player.isPlaying());
        assertEquals(BaseApplication.themeRes, shadowOf(BaseApplication.player).getSourceResId());
        // With no store app installed, the market intent carries no package, so any app that
        // handles it may open it.
        centre.findViewById(R.id.btn_install).performClick();
        Intent plain = shadowOf(centre).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals("market://details?id=com.ralnoro.key.gamecenter", plain.getDataString());
        assertNull(plain.getPackage());

        // Once a package named com.android.vending exists, the same click pins the intent to it.
        // getNextStartedActivity pops each intent, so this read sees only the second click.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(centre.getPackageManager()).installPackage(store);
        centre.findViewById(R.id.btn_install).performClick();
        Intent pinned = shadowOf(centre).getNextStartedActivity();
        assertEquals("market://details?id=com.ralnoro.key.gamecenter", pinned.getDataString());
        assertEquals("com.android.vending", pinned.getPackage());

        // The back icon finishes the centre.
        centre.findViewById(R.id.iv_gamecenter_back).performClick();
        assertTrue(centre.isFinishing());
    }

    @Test
    public void theTeachingPageGoesBackByItsButton() {
        TeachingActivity teaching = Host.start(TeachingActivity.class, new Intent());
        // The test expects no dialog on the teaching page in its default setup, so the permission
        // box is not in the way of the back button.
        assertNull(ShadowDialog.getLatestDialog());
        teaching.findViewById(R.id.iv_teaching_back).performClick();
        assertTrue(teaching.isFinishing());
    }

    @Test
    public void withoutStorageTheBoxAsksForItThenSettingsThenClosesOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is denied before the activity is built, so the box appears during setup.
        shadowOf(app).denyPermissions(STORAGE);
        // An ActivityController is kept instead of Host.start so that the same activity can be
        // paused and resumed later.
        ActivityController<TeachingActivity> screen = Robolectric.buildActivity(TeachingActivity.class, new Intent()).setup();
        TeachingActivity teaching = screen.get();
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        // The box title is the message string formatted with the app name "Draw".
        assertEquals(teaching.getString(R.string.permisson_dlg_msg_start, "Draw"),
                ((TextView) box.findViewById(R.id.tv_title)).getText().toString());

        box.findViewById(R.id.btn_permissions).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(teaching).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Popped here so that the later read returns the settings intent, not this one.
        shadowOf(teaching).getNextStartedActivity(); // Android's permission screen
        // denied, and Android says to explain: the settings dialog opens the app's settings page
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Robolectric does not deliver a permission result by itself, so the test calls the
        // callback with a denial.
        teaching.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.idle lets the click's posted work start the settings page before it is read.
        Host.idle();
        Intent page = shadowOf(teaching).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        // The intent opens this app's details page, addressed by a "package:" URI.
        assertEquals("package:" + app.getPackageName(), page.getDataString());

        // back from the settings page with the permission granted
        shadowOf(app).grantPermissions(STORAGE);
        // Pausing and resuming makes the screen check the permission again, and the box closes now
        // that it is granted.
        screen.pause().resume();
        assertFalse(box.isShowing());
    }

    @Test
    public void theReceiverLogsScreenOffOnAndUnlockOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Four broadcasts: screen off, screen on and unlock are each expected to log once under
        // tag "TAG". Battery low must log nothing, so the total is 3.
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON,
                Intent.ACTION_USER_PRESENT, Intent.ACTION_BATTERY_LOW}) {
            app.sendBroadcast(new Intent(action));
        }
        // Host.idle delivers the queued broadcasts before the log count is read.
        Host.idle();
        assertEquals(3, ShadowLog.getLogsForTag("TAG").size());
    }
}
