/*
 * Steps through a drawing hint one step at a time, ends on the finished picture, and wraps around
 * in both directions. currentPage tracks the position, where N is svgView's hint count: 1 to N are
 * hint steps drawn by svgView, N + 1 shows the bitmap at BaseApplication.imagePath in ivPicture,
 * and 0 shows the complete hint. stepHintForward and stepHintBack change currentPage, swap which
 * view is visible and then call updatePageIndicator. binding is assigned only in getLayoutView, so
 * that must run before setupViews.
 */
package com.ralnoro.iwawadraw.activity;

import config.BitmapLoader;
import app.config.ScreenSize;
import app.ui.FullScreenActivity;

import android.content.Intent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralnoro.iwawadraw.application.BaseApplication;

import res.DrawableRes;
import res.IdRes;

import databinding.ActivityShowBinding;

/**
 * <pre>
 *     desc   : 图片展示页面
 * </pre>
 */
public class ShowActivity extends FullScreenActivity implements View.OnClickListener {

    /**
     * View binding, null until getLayoutView inflates the layout.
     */
    private ActivityShowBinding binding;
    /**
     * The page shown: 0 is the complete hint, 1 to N the steps, N + 1 the finished picture. It
     * starts on the first step.
     */
    private int currentPage = 1;
    private boolean pendingFlag = false;

    @Override
    public void setupViews() {
        binding.ivNext.setOnClickListener(this);
        binding.ivPrevious.setOnClickListener(this);
        binding.ivBack.setOnClickListener(this);
        binding.ivCamera.setOnClickListener(this);

        // The hint view and the picture are both stretched to the full ScreenSize, so switching
        // between them keeps the image in place.
        ConstraintLayout.LayoutParams svgParams = (ConstraintLayout.LayoutParams) binding.svgView.getLayoutParams();
        ConstraintLayout.LayoutParams pictureParams = (ConstraintLayout.LayoutParams) binding.ivPicture.getLayoutParams();
        svgParams.width = ScreenSize.width;
        svgParams.height = ScreenSize.height;
        pictureParams.width = ScreenSize.width;
        pictureParams.height = ScreenSize.height;
        // The camera button shows only when the device has a camera and the current camera entry
        // (loaded in the background, so possibly not yet there) enables it.
        BaseApplication.cameraAvailable = hasCamera() && BaseApplication.currentCamera != null
                && BaseApplication.currentCamera.getKey_camera_enabled();
        binding.ivCamera.setVisibility(BaseApplication.cameraAvailable ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getLayoutView() {
        binding = ActivityShowBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void onBackClicked() {
    }

    /**
     * The label counts up to totalPages + 1, so with 3 steps it reads 0/4 through 4/4. Page 0 gets
     * the "first" previous icon and page 4 the "last" next icon. Pages 1 to 3 get the plain pair,
     * and any larger value leaves the icons as they were.
     */
    public void updatePageIndicator(int totalPages) {
        int maxPages = totalPages + 1;
        String pageInfo = currentPage + "/" + maxPages;
        binding.tvPage.setText(pageInfo);

        if (currentPage > 0 && currentPage < maxPages) {
            binding.ivPrevious.setImageResource(DrawableRes.ic_previous);
            binding.ivNext.setImageResource(DrawableRes.ic_next);
        } else if (currentPage == 0) {
            binding.ivPrevious.setImageResource(DrawableRes.ic_previous_first);
            binding.ivNext.setImageResource(DrawableRes.ic_next);
        } else if (currentPage == maxPages) {
            binding.ivPrevious.setImageResource(DrawableRes.ic_previous);
            binding.ivNext.setImageResource(DrawableRes.ic_next_last);
        }
    }

    public void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        // Cleared before the camera opens; this is the flag SavePictureActivity checks before
        // pausing or restarting music.
        BaseApplication.isActivityVisible = false;
        startActivity(intent);
    }

    private void stepHintForward() {
        int totalSteps = binding.svgView.getHintpenUtilsSize();
        // With no hint steps there is nothing to step through, so the click does nothing.
        if (totalSteps == 0) return;

        int currentIndex = binding.svgView.getSvgIndex();
        // Trace with 3 steps: page 3 goes to the picture (4), page 4 goes to the complete hint
        // (0), and page 0 clears the canvas and starts again at 1. Any other page becomes the
        // svgView index read before advancing, plus 2.
        if (currentPage == totalSteps) {
            currentPage = totalSteps + 1;
            binding.svgView.setVisibility(View.INVISIBLE);
            binding.ivPicture.setVisibility(View.VISIBLE);
            // The running stroke animation is stopped because the hint view is now hidden.
            binding.svgView.cancelAnimator();
            binding.ivPicture.setImageBitmap(BitmapLoader.getInstance().loadBitmap(getApplicationContext(), BaseApplication.imagePath));
        } else if (currentPage == totalSteps + 1) {
            currentPage = 0;
            if (binding.svgView.getVisibility() == View.INVISIBLE) {
                binding.svgView.setVisibility(View.VISIBLE);
                binding.ivPicture.setVisibility(View.INVISIBLE);
            }
            // Jumps to the last hint index and shows it whole, which is what page 0 stands for.
            binding.svgView.setSvgIndex(totalSteps - 1);
            binding.svgView.showLastSvg();
        } else if (currentPage == 0) {
            currentPage = 1;
            // Clears the complete hint drawing before the first step is drawn again.
            binding.svgView.cleanPaint();
            binding.svgView.advanceSvg();
        } else {
            currentPage = currentIndex + 2;
            binding.svgView.advanceSvg();
        }
        updatePageIndicator(totalSteps);
    }

    private void stepHintBack() {
        int totalSteps = binding.svgView.getHintpenUtilsSize();
        if (totalSteps == 0) return;

        int currentIndex = binding.svgView.getSvgIndex();
        // Any running stroke animation is stopped before the view changes, whichever branch
        // follows.
        binding.svgView.cancelAnimator();

        // Going back from page 0 wraps to the finished picture at N + 1. From page 1 the last hint
        // is shown whole, and the page becomes the index read before the change.
        if (currentPage == 0) {
            currentPage = totalSteps + 1;
            binding.svgView.cancelAnimator();
            binding.svgView.setVisibility(View.INVISIBLE);
            binding.ivPicture.setVisibility(View.VISIBLE);
            binding.ivPicture.setImageBitmap(BitmapLoader.getInstance().loadBitmap(getApplicationContext(), BaseApplication.imagePath));
        } else if (currentPage == 1) {
            binding.svgView.setSvgIndex(totalSteps - 1);
            binding.svgView.showLastSvg();
            currentPage = currentIndex;
        } else {
            if (binding.svgView.getVisibility() == View.INVISIBLE) {
                binding.svgView.setVisibility(View.VISIBLE);
                binding.ivPicture.setVisibility(View.INVISIBLE);
            }

            if (currentPage == totalSteps + 1) {
                // Coming back from the picture redraws every step, so page N is shown complete.
                binding.svgView.drawAll();
                currentPage = totalSteps;
            } else {
                binding.svgView.previousSvg();
                // Otherwise steps back one hint and takes the page from the index read before the
                // step.
                currentPage = currentIndex;
            }
        }

        updatePageIndicator(totalSteps);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (IdRes.iv_back == id) {
            finish();
        } else if (IdRes.iv_next == id) {
            stepHintForward();
        } else if (IdRes.iv_previous == id) {
            stepHintBack();
        } else if (IdRes.iv_camera == id) {
            openCamera();
        }
    }
}
