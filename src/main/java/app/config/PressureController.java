package app.config;

import android.view.View;
import android.view.ViewGroup;

import com.ralnoro.iwawadraw.activity.GraffitisActivity;
import com.ralnoro.iwawadraw.view.DrawView;

import res.IdRes;

/**
 * The background picker of the canvas: a tap on a picture of the background bar lays that asset
 * (the item's tag) under the drawing. start() binds the items; stop() lets go of them, as the
 * pen and sticker bars are released, and the items keep working.
 */
public class PressureController {
    private final GraffitisActivity activity;
    private final DrawView drawView;
    private ViewGroup items;

    public PressureController(GraffitisActivity activity, DrawView drawView) {
        this.activity = activity;
        this.drawView = drawView;
    }

    public void start() {
        if (items != null) {
            return;
        }
        items = activity.findViewById(IdRes.background_list);
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setOnClickListener(this::applyBackground);
        }
    }

    private void applyBackground(View item) {
        SoundEffects.play(17);
        drawView.applyBackground(drawView.loadAssetBitmap(activity, (String) item.getTag(), true), true);
    }

    public void stop() {
        items = null;
    }
}
