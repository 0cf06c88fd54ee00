/*
 * Turns the drawing screen's sticker icons into controls that place a stamp on the canvas.
 * bindIconListeners looks up the 18 icon views once and gives them one shared touch listener. When
 * a finger lifts, the listener plays a sound, maps the touched view's id to a sticker asset name
 * and passes that name to DrawView.loadStamp. releaseIconViews drops the cached views so the next
 * bind looks them up again.
 */
package app.config;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralnoro.iwawadraw.activity.GraffitisActivity;
import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.view.DrawView;

import res.IdRes;

/**
 * 处理工具栏贴图图标的选择和触摸事件
 */
public class ToolIconController {

    /**
     * Used only to find the icon views, so bindIconListeners must run after the activity's layout
     * is set.
     */
    private GraffitisActivity activity;
    private Bitmap bitmap;
    /**
     * Filled on the first bind and kept until releaseIconViews; index i holds the view for icon
     * number i + 1.
     */
    private ImageView[] iconViews;
    private DrawView drawView;

    public ToolIconController(GraffitisActivity activity, DrawView drawView) {
        this.drawView = drawView;
        this.activity = activity;
    }

    public void bindIconListeners() {
        // All 18 ids must exist in the activity's current layout; a missing one leaves a null
        // entry that fails when the listener is attached below.
        if (null == iconViews) {
            iconViews = new ImageView[18];
            iconViews[0] = activity.findViewById(IdRes.stickerIcon01);
            iconViews[1] = activity.findViewById(IdRes.stickerIcon02);
            iconViews[2] = activity.findViewById(IdRes.stickerIcon03);
            iconViews[3] = activity.findViewById(IdRes.stickerIcon04);
            iconViews[4] = activity.findViewById(IdRes.stickerIcon05);
            iconViews[5] = activity.findViewById(IdRes.stickerIcon06);
            iconViews[6] = activity.findViewById(IdRes.stickerIcon07);
            iconViews[7] = activity.findViewById(IdRes.stickerIcon08);
            iconViews[8] = activity.findViewById(IdRes.stickerIcon09);
            iconViews[9] = activity.findViewById(IdRes.stickerIcon10);
            iconViews[10] = activity.findViewById(IdRes.stickerIcon11);
            iconViews[11] = activity.findViewById(IdRes.stickerIcon12);
            iconViews[12] = activity.findViewById(IdRes.stickerIcon13);
            iconViews[13] = activity.findViewById(IdRes.stickerIcon14);
            iconViews[14] = activity.findViewById(IdRes.stickerIcon15);
            iconViews[15] = activity.findViewById(IdRes.stickerIcon16);
            iconViews[16] = activity.findViewById(IdRes.stickerIcon17);
            iconViews[17] = activity.findViewById(IdRes.stickerIcon18);
        }
        // A new listener is attached on every call and replaces the previous one on each view.
        IconTouchListener iconTouchListener = new IconTouchListener();

        for (int iPos = 0; iPos < iconViews.length; iPos++) {
            iconViews[iPos].setOnTouchListener(iconTouchListener);
        }
    }

    public void releaseIconViews() {
        iconViews = null;
    }

    /**
     * 图标触摸事件监听器
     */
    class IconTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // ACTION_MASK strips the pointer index bits, so only the lift of the sole or last
            // finger counts; another finger lifting reports ACTION_POINTER_UP and is ignored.
            if ((MotionEvent.ACTION_MASK & motionEvent.getAction()) == MotionEvent.ACTION_UP) {
                SoundEffects.play(18);

                int id = v.getId();
                // Kept as the default, so an id outside the 18 icons still places the first
                // sticker. Icon N maps to the asset with the same two-digit suffix, so
                // stickerIcon07 gives ic_tietu_datu07.png.
                String assetPath = "ic_tietu_datu01.png";

                if (IdRes.stickerIcon01 == id) {
                    assetPath = "ic_tietu_datu01.png";
                } else if (IdRes.stickerIcon02 == id) {
                    assetPath = "ic_tietu_datu02.png";
                } else if (IdRes.stickerIcon03 == id) {
                    assetPath = "ic_tietu_datu03.png";
                } else if (IdRes.stickerIcon04 == id) {
                    assetPath = "ic_tietu_datu04.png";
                } else if (IdRes.stickerIcon05 == id) {
                    assetPath = "ic_tietu_datu05.png";
                } else if (IdRes.stickerIcon06 == id) {
                    assetPath = "ic_tietu_datu06.png";
                } else if (IdRes.stickerIcon07 == id) {
                    assetPath = "ic_tietu_datu07.png";
                } else if (IdRes.stickerIcon08 == id) {
                    assetPath = "ic_tietu_datu08.png";
                } else if (IdRes.stickerIcon09 == id) {
                    assetPath = "ic_tietu_datu09.png";
                } else if (IdRes.stickerIcon10 == id) {
                    assetPath = "ic_tietu_datu10.png";
                } else if (IdRes.stickerIcon11 == id) {
                    assetPath = "ic_tietu_datu11.png";
                } else if (IdRes.stickerIcon12 == id) {
                    assetPath = "ic_tietu_datu12.png";
                } else if (IdRes.stickerIcon13 == id) {
                    assetPath = "ic_tietu_datu13.png";
                } else if (IdRes.stickerIcon14 == id) {
                    assetPath = "ic_tietu_datu14.png";
                } else if (IdRes.stickerIcon15 == id) {
                    assetPath = "ic_tietu_datu15.png";
                } else if (IdRes.stickerIcon16 == id) {
                    assetPath = "ic_tietu_datu16.png";
                } else if (IdRes.stickerIcon17 == id) {
                    assetPath = "ic_tietu_datu17.png";
                } else if (IdRes.stickerIcon18 == id) {
                    assetPath = "ic_tietu_datu18.png";
                }

                // 添加贴图
                drawView.loadStamp(assetPath);

                if (null != bitmap) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }

            // Runs for every event, including down and move, not only for the lift.
            BaseApplication.isForeground = true;
            // Returning true on ACTION_DOWN makes Android send the later ACTION_UP to this
            // listener; it also keeps the views' own click handling from receiving these events.
            return true;
        }
    }
}
