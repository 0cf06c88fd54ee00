/*
 * Shows a saved picture full screen over an oversized, continuously rotating background, then
 * returns either to the caller or to PictureActivity. getLayoutView does all the work: it inflates
 * the layout, reads the "imageFileUri" extra, sizes the views from the screen dimensions, loads
 * the image with Glide and starts the rotation. onClick decides how the screen closes. The
 * lifecycle methods pause or restart the shared music player in BaseApplication, using
 * isActivityVisible to tell a move to another screen from an ordinary pause.
 */
package com.ralnoro.iwawadraw.activity;

import app.config.SoundEffects;
import app.config.ScreenSize;
import app.ui.FullScreenActivity;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.ralnoro.iwawadraw.application.BaseApplication;

import res.AnimRes;
import res.ColorRes;
import res.IdRes;
import res.LayoutIds;

/**
 * <pre>
 *     desc   : 保存图片页面
 * </pre>
 */
public class SavePictureActivity extends FullScreenActivity implements View.OnClickListener {

    private ImageView ivPicture, ivRotation, ivBtnClose, ivBtnBack;//imageview控件


    @Override
    public void setupViews() {


    }

    /**
     * 加载布局文件
     */
    @Override
    public View getLayoutView() {

        View view = View.inflate(this, LayoutIds.activity_save_picture, null);

        SoundEffects.play(24);

        // Without this extra there is nothing to show, so the activity finishes and returns null
        // before any view is looked up or sized.
        String imageFileUri = this.getIntent().getStringExtra("imageFileUri");

        if (imageFileUri == null) {
            finish();
            return null;
        }


        RelativeLayout rlContainer = view.findViewById(IdRes.rl_container);
        ivPicture = view.findViewById(IdRes.iv_picture);
        ivRotation = view.findViewById(IdRes.iv_rotation);
        ivBtnClose = view.findViewById(IdRes.iv_btn_close);
        ivBtnBack = view.findViewById(IdRes.iv_btn_back);


        ivBtnClose.setOnClickListener(this);
        ivBtnBack.setOnClickListener(this);

        //设置背景旋转控件大小
        FrameLayout.LayoutParams rotationParams = new FrameLayout.LayoutParams(BaseApplication.screenWidth + BaseApplication.screenHeight,
                BaseApplication.screenWidth + BaseApplication.screenHeight);
        // The square's side is screenWidth + screenHeight, which is never shorter than the screen
        // diagonal, so the rotating image covers the screen at every angle. The negative margins
        // centre it: for 1920 x 1080 the side is 3000, the left and right margins are -540 and the
        // top is -420 - 540 = -960.
        rotationParams.setMargins(-BaseApplication.screenHeight / 2, (-(BaseApplication.screenWidth - BaseApplication.screenHeight) / 2)
                - BaseApplication.screenHeight / 2, -BaseApplication.screenHeight / 2, 0);
        ivRotation.setLayoutParams(rotationParams);

        //展示图片
        int width = (int) (ScreenSize.width * 0.7);
        // The picture area takes 70% of each ScreenSize dimension, e.g. 1344 x 756 on a 1920 x
        // 1080 screen, and the image inside it reuses the same size.
        int height = (int) (ScreenSize.height * 0.7);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, height);
        containerParams.gravity = Gravity.CENTER;
        // Moves the centred area up by 3% of screenWidth, about 57 px on a 1920-wide screen.
        containerParams.setMargins(0, -(int) (BaseApplication.screenWidth * 0.03), 0, 0);
        rlContainer.setLayoutParams(containerParams);

        android.widget.RelativeLayout.LayoutParams rlParam = new android.widget.RelativeLayout.LayoutParams(
                width, height);
        rlParam.addRule(RelativeLayout.CENTER_IN_PARENT);

        Glide.with(BaseApplication.getInstance())
                .load(imageFileUri)
                .placeholder(ColorRes.picture_placeholder)
                .into(ivPicture);

        // The ImageView fills the container at the same 70% size, centred in it.
        ivPicture.setLayoutParams(rlParam);

        Animation operatingAnim = AnimationUtils.loadAnimation(this, AnimRes.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        // The linear interpolator makes the rotation run at a constant speed instead of easing in
        // and out.
        ivRotation.startAnimation(operatingAnim);


        return view;
    }

    @Override
    public void onBackClicked() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (IdRes.iv_btn_close == id) {

            SoundEffects.play(20);
            // isActivityVisible is cleared before finishing so that onPause skips pausing the
            // shared music player, and music keeps playing on the next screen.
            setResult(2);
            BaseApplication.isActivityVisible = false;

        } else if (IdRes.iv_btn_back == id) {

            Intent intent = new Intent(this, PictureActivity.class);
            startActivity(intent);

        } else {
            // Clicks from any other view leave the activity open.
            return;
        }

        finish();
    }

    /**
     * 设置背景音乐
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Music is paused only when soundSettings[0] is false, isActivityVisible is still true (an
        // ordinary pause) and a player exists.
        if (!BaseApplication.soundSettings[0]) {
            if (BaseApplication.isActivityVisible) {
                if (BaseApplication.musicPlayer != null) {
                    BaseApplication.musicPlayer.pause();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen visible again so that later pauses stop the music.
        BaseApplication.isActivityVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!BaseApplication.soundSettings[0]) {
            // onStart runs before onResume, so this check sees the flag as the previous screen
            // left it, and a false value keeps the player from restarting.
            if (BaseApplication.isActivityVisible && BaseApplication.musicPlayer != null) {
                BaseApplication.musicPlayer.prepare();
                BaseApplication.musicPlayer.play();
            }
        }
    }
}
