/*
 * Base for full-screen activities: onCreate hides the title and status bar, applies immersive
 * flags, then builds content from the subclass's initView followed by initData. It reapplies the
 * flags whenever the system changes UI visibility, and every 5 seconds while resumed. It also
 * drives the shared player held in BaseApplication, resuming and pausing it only when
 * soundSettings[0] is false, gated by BaseApplication.isActivityVisible. Back navigation clears
 * that flag and every resume sets it. Each resume also checks the write-storage permission and, if
 * it is missing, shows a blocking box that leads to the runtime request or to the app's settings
 * page.
 */
package com.ralnoro.iwawadraw.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.permissionutil.PermissionListener;
import com.permissionutil.PermissionUtil;
import com.ralnoro.iwawa.iwawadraw.R;
import com.ralnoro.iwawadraw.application.BaseApplication;

import app.ui.FullScreenActivity;

import java.util.List;

public abstract class BaseActivity extends FragmentActivity {
    boolean isHomePressed = false;
    /**
     * Both exist only between onResume and onPause; stopHandlerForImmersive drops the handler, and
     * the runnable is kept for reuse.
     */
    private Handler mImmersiveHandler;
    private Runnable mImmersiveRunnable;

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去除电池条
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before any content is set, which is why both window calls
        // precede super.onCreate and setContentView.
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Whenever the system changes the bars, for example after a swipe, the immersive flags
            // are put back straight away.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @SuppressLint("NewApi")
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    getWindow().getDecorView().setSystemUiVisibility(FullScreenActivity.IMMERSIVE_FLAGS);
                }
            });
            decorView.setSystemUiVisibility(FullScreenActivity.IMMERSIVE_FLAGS);
        }
        //初始化视图
        setContentView(initView());

        //加载数据
        initData();


    }


    //播放背景音乐
    public void startMusic() {
        if (BaseApplication.soundSettings[0] == false) {
            // The old player is released and cleared first, so each call replaces the shared
            // player rather than adding a second one.
            if (BaseApplication.player != null) {
                BaseApplication.player.release();
                BaseApplication.player = null;
            }
            try {
                //背景加载
                BaseApplication.player = MediaPlayer.create(this, BaseApplication.themeRes);
                System.out.println("BaseApplication.player:" + BaseApplication.player);
                System.out.println("BaseApplication.themeRes:" + BaseApplication.themeRes);
                //循环播放
                BaseApplication.player.setLooping(true);
                //启动
                BaseApplication.player.start();
            } catch (IllegalStateException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
            // isActivityVisible is read before it is set to true below. When this activity is
            // reached by back navigation, the flag is still false, so the player left running by
            // the activity above keeps playing instead of being recreated.
            if (BaseApplication.soundSettings[0] == false && BaseApplication.isActivityVisible == true&&hasStoragePermission()) {
                startMusic();
            }
        // The first immersive reapply runs 2000 ms after resume.
        startHandlerForImmersive();


        BaseApplication.isActivityVisible = true;
        // Runs on every resume, so coming back from the permission request or from settings hides
        // or shows the box to match the current grant.
        permissionsBox();
}

    @Override
    protected void onPause() {
        super.onPause();
        // The loop is stopped before pausing, so no reapply runs while the activity is in the
        // background.
        stopHandlerForImmersive();
        System.out.println("BaseApplication.soundSettings[0]" + BaseApplication.soundSettings[0] + ",BaseApplication.isActivityVisible" + BaseApplication.isActivityVisible);
        // When leaving through back, isActivityVisible is false, so the shared player keeps running
        // into the activity underneath.
        if (BaseApplication.soundSettings[0] == false && BaseApplication.isActivityVisible) {
            if (BaseApplication.player != null) {
                BaseApplication.player.pause();
            }
        }
    }
    //抽象
    public abstract View initView();

    //数据
    public abstract void initData();

    //返回
    public abstract void goBack();



    private void startHandlerForImmersive(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        // A fresh handler is made on each resume because onPause nulls it. The runnable reads
        // mImmersiveHandler when it runs, so it reposts on whichever handler is current.
        if(mImmersiveHandler == null){
            mImmersiveHandler = new Handler();
            if(mImmersiveRunnable == null){
                mImmersiveRunnable = new Runnable() {
                    @SuppressLint("NewApi")
                    public void run() {
                        getWindow().getDecorView().setSystemUiVisibility(FullScreenActivity.IMMERSIVE_FLAGS);
                        // Each run posts itself again 5000 ms later, forming a loop that only
                        // removeCallbacks ends.
                        mImmersiveHandler.postDelayed(mImmersiveRunnable, 5000);

                    }
                };
            }
        }
        mImmersiveHandler.postDelayed(mImmersiveRunnable, 2000);
    }
    }

    private void stopHandlerForImmersive(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if(mImmersiveHandler != null){
                // Callbacks are removed before the field is nulled; a pending run would otherwise
                // fire and dereference a null handler.
                mImmersiveHandler.removeCallbacks(mImmersiveRunnable);
                mImmersiveHandler =null;
            }
        }
    }

    public void backib(View view) {
        // Cleared before goBack, so the onPause that follows leaves the shared player running.
        BaseApplication.isActivityVisible = false;
        goBack();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //手机自带的返回
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key clears the flag the same way backib does.
            BaseApplication.isActivityVisible = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /////////////////////////////////////////////////////////权限

    private Dialog mSettingDialog, mDialog;
    /**
     * Created on first request and reused.
     */
    private PermissionUtil permissionUtil;
    private String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * 权限盒子
     */
    private void permissionsBox() {
        if (!hasStoragePermission()) {
            // When this activity is not the root of its task, it starts MainActivity and returns
            // without showing the box.
            if(!isTaskRoot()){
                startActivity(new Intent(this,MainActivity.class));
                return;
            }
            // While the settings dialog is showing, the box is not shown, so the two never appear
            // together.
            if (mSettingDialog != null && mSettingDialog.isShowing()) {

            } else {
                if (mDialog == null) {
                    // Built once and then reshown on later resumes; mSettingDialog, in contrast,
                    // is rebuilt each time it is shown.
                    mDialog = new Dialog(this, R.style.dialog);
                    mDialog.setContentView(R.layout.permission_box);
                    mDialog.setCancelable(false);
                    Button mBtnPermissions = mDialog.findViewById(R.id.btn_permissions);
                    TextView mTvTitle = mDialog.findViewById(R.id.tv_title);
                    mTvTitle.setText(getString(R.string.permisson_dlg_msg_start, getString(R.string.draw)));
                    mBtnPermissions.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mDialog.dismiss();
                            // The box is dismissed before the request; if the permission is still
                            // missing, the next resume shows it again.
                            requestPermissions();

                        }
                    });
                    // Every key is consumed, back included, so together with setCancelable(false)
                    // the box can only be left through its button.
                    mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            return true;
                        }
                    });
                    mDialog.show();
                } else {
                    if (!mDialog.isShowing()) {
                        mDialog.show();
                    }

                }
            }


        } else {
           // Once the permission is granted, a box left showing from before is hidden.
           if (mDialog != null) {
                mDialog.dismiss();
            }

        }
    }

    public void requestPermissions() {
        if (mSettingDialog != null && mSettingDialog.isShowing()) {
            return;
        }

        if (permissionUtil == null) {
            permissionUtil = new PermissionUtil(this);
        }
        // onGranted and onDenied do nothing here; the system permission dialog pauses this
        // activity, and the onResume that follows re-checks the grant.
        permissionUtil.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, new PermissionListener() {

            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(List<String> deniedPermission) {

            }

            @Override
            public void onShouldShowRationale(List<String> deniedPermission) {
                // When PermissionUtil reports the rationale case, the user is sent to the settings
                // dialog instead.
                settingPermissions();

            }
        });
    }


    public void onGranted() {
    }


    public void settingPermissions() {
        if (mSettingDialog != null && mSettingDialog.isShowing()) {
            return;
        }
        String message = getString(R.string.permisson_dlg_msg_must, getString(R.string.draw));
        // Not cancelable, and its only button opens this app's details settings. Returning from
        // there resumes the activity and runs permissionsBox again.
        mSettingDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permisson_dlg_title)
                .setMessage(message)
                .setPositiveButton(R.string.permisson_dlg_btn_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
                        startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    public boolean hasStoragePermission() {
        return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);

    }

    public boolean isPermissionGranted(String permissionName, int questCode) {
        boolean isPermissionOk = true;
        // Below API 23 permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermision = checkSelfPermission(permissionName);

            if (hasPermision != PackageManager.PERMISSION_GRANTED) {
                isPermissionOk = false;

            }
        }

        return isPermissionOk;
    }



}
