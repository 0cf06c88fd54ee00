package com.ralnoro.iwawadraw.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.ralnoro.iwawadraw.application.BaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.SoundEffects;
import app.config.ScreenSize;
import app.ui.FullScreenActivity;
import drawing.DrawMode;
import res.IdRes;
import res.LayoutIds;

/**
 * Picture picker of the mode in BaseApplication.drawMode: a grid of the pictures that ship for it
 * in assets/ (colouring/ line art, draw/ backgrounds, svg/animal/ tracing steps with a preview
 * picture of the same name). A tap sets what the canvas reads and opens it.
 */
public class ColoringActivity extends FullScreenActivity {

    @Override
    public View getLayoutView() {
        return View.inflate(this, LayoutIds.activity_coloring, null);
    }

    @Override
    public void setupViews() {
        findViewById(IdRes.btn_back).setOnClickListener(view -> {
            SoundEffects.play(21);
            BaseApplication.isActivityVisible = false;
            finish();
        });
        GridLayout grid = findViewById(IdRes.picture_grid);
        int size = ScreenSize.width / 6;
        for (String asset : listPictures()) {
            ImageView item = new ImageView(this);
            item.setBackgroundColor(Color.WHITE);
            item.setImageBitmap(loadThumbnail(asset));
            item.setOnClickListener(view -> openPicture(asset));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(8, 8, 8, 8);
            grid.addView(item, params);
        }
    }

    /** The SVGs of learning mode, or the PNGs of the mode's folder, as asset paths. */
    private List<String> listPictures() {
        String folder = DrawMode.LEARNING == BaseApplication.drawMode ? "svg/animal"
                : DrawMode.COLORING == BaseApplication.drawMode ? "coloring" : "draw";
        String suffix = DrawMode.LEARNING == BaseApplication.drawMode ? ".svg" : ".png";
        List<String> pictures = new ArrayList<>();
        try {
            String[] names = getAssets().list(folder);
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(suffix)) {
                    pictures.add(folder + "/" + name);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pictures;
    }

    private static String previewOf(String svgAsset) {
        return svgAsset.substring(0, svgAsset.length() - ".svg".length()) + ".png";
    }

    private Bitmap loadThumbnail(String asset) {
        String picture = asset.endsWith(".svg") ? previewOf(asset) : asset;
        try (InputStream stream = getAssets().open(picture)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void openPicture(String asset) {
        SoundEffects.play(21);
        BaseApplication.pictureAsset = asset;
        // a picked picture is coloured as it is, not over a camera photo
        BaseApplication.imageUri = null;
        if (DrawMode.LEARNING == BaseApplication.drawMode) {
            BaseApplication.svgAsset = asset;
            BaseApplication.sketchAssetName = previewOf(asset);
            BaseApplication.imagePath = previewOf(asset);
        } else if (DrawMode.COLORING == BaseApplication.drawMode) {
            // the line art is also the frame the camera shows and the overlay over its photo
            BaseApplication.coloringAsset = asset;
        }
        BaseApplication.isActivityVisible = false;
        startActivity(new Intent(this, GraffitisActivity.class));
    }

    @Override
    public void onBackClicked() {
    }
}
