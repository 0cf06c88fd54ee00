/*
 * A lazily created singleton that holds at most one spinner ProgressDialog. showProgressDialog
 * closes any current dialog and shows a new one that neither back nor outside taps can dismiss,
 * then sizes its window to three fifths of the display width, centered vertically with no
 * background dim. dismissProgressDialog closes it and drops the reference.
 */
package com.ralnoro.iwawadraw.area;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 圆圈转动的提示框工具类
 *
 */
public class ProgressDialogUtils {
    private ProgressDialogUtils() {
    }

    private static ProgressDialogUtils mInstance = null;
    private ProgressDialog mProgressDialog;

    public static synchronized ProgressDialogUtils getInstance() {
        if (mInstance == null) mInstance = new ProgressDialogUtils();
        return mInstance;
    }

    /**
     * 隐藏dialog
     */
    public void dismissProgressDialog() {
        try {
            // The reference is cleared only when the dialog was showing; an exception from dismiss
            // is printed and the reference kept, and the next show call replaces it.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示dialog
     */
    public void showProgressDialog(Context context, CharSequence message) {
        // A dialog still showing is closed first, as only the newest one is held.
        dismissProgressDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置对话框的风格
        mProgressDialog.setCancelable(false);//设置按back键不能取消显示
        mProgressDialog.setCanceledOnTouchOutside(false);//设置触摸不能没有效果

        mProgressDialog.setMessage(message);
        mProgressDialog.show();
        Point size = new Point();
        mProgressDialog.getWindow().getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        WindowManager.LayoutParams layoutParams = mProgressDialog.getWindow().getAttributes();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Integer math with the multiply first: a 1080-pixel-wide display gives 1080 * 3 / 5 = 648
        // pixels.
        layoutParams.width = screenWidth * 3 / 5;
        // 0 leaves the screen behind the dialog undarkened.
        layoutParams.dimAmount = 0;
        mProgressDialog.getWindow().setAttributes(layoutParams);

        mProgressDialog.show();
    }

}
