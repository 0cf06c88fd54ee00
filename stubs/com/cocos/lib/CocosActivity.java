/*
 * Stand-in for the Cocos Creator engine's CocosActivity (the engine is not served here): it shows
 * the game surface in a content frame and runs no script. The keys the window hands to the game
 * are kept, as the engine would pass them on to the script.
 */
package com.cocos.lib;

import androidx.appcompat.app.AppCompatActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CocosActivity extends AppCompatActivity {
    /** The id of the frame that holds the surface (the engine's GameActivity field). */
    protected int contentViewId;
    private SurfaceView surfaceView;
    private final List<KeyEvent> gameKeys = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setActivity(this);
        initView();
    }

    protected void initView() {
        FrameLayout frame = new FrameLayout(this);
        contentViewId = View.generateViewId();
        frame.setId(contentViewId);
        frame.setBackgroundColor(Color.rgb(20, 40, 80));
        surfaceView = new SurfaceView(this);
        frame.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        gameKeys.add(event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        gameKeys.add(event);
        return super.onKeyUp(keyCode, event);
    }

    /** The key events the game has received, oldest first. */
    public List<KeyEvent> getGameKeys() {
        return gameKeys;
    }
}
