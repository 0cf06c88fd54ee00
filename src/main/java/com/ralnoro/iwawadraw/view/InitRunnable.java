/*
 * Posted to the UI thread once ShowView has loaded its SVG: sends the SvgView's
 * getHintpenUtilsSize value to the ShowActivity page indicator, then calls nextSvg on the view's
 * bitmap canvas.
 */
package com.ralnoro.iwawadraw.view;

import android.content.Context;

import com.ralnoro.iwawadraw.activity.ShowActivity;

class InitRunnable implements Runnable  {
    final ShowView view;
    final Context context;
    InitRunnable(ShowView view , Context context){
        this.view = view;
        this.context = context;
    }

    @Override
    public void run() {
        ((ShowActivity)context).updatePageIndicator(ShowView.getSvgView(view).getHintpenUtilsSize());
        ShowView.getSvgView(view).nextSvg(ShowView.getBitmapCanvas(view));
    }
}
