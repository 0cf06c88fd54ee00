/*
 * Runs the drawing screen. It inflates the layout, shows only the tool buttons that suit the
 * current BaseApplication.drawMode, and wires those buttons to a DrawView. Tool clicks go through
 * onClick, which keeps one tool button selected, switches among the brush, background and sticker
 * scroll lists, and passes brush and status choices to DrawView, BrushPanel, PressureController
 * and ToolIconController. DrawView reports back through the DrawListener callbacks, which update
 * the undo and redo buttons, the learning hint, the layer panel and the palette colour on the tool
 * indicator. setupViews uses the fields that getLayoutView assigns, so getLayoutView must run
 * first; shared pen state lives in static BaseApplication fields, which onDestroy resets.
 */
package com.ralnoro.iwawadraw.activity;

import drawing.PencilBrush;

import app.config.BrushPanel;
import app.config.ClickGuard;
import app.config.SoundEffects;
import app.config.PressureController;
import app.config.ScreenSize;
import app.config.ToolIconController;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralnoro.iwawadraw.application.BaseApplication;
import com.ralnoro.iwawadraw.view.DrawView;
import com.skydoves.elasticviews.ElasticImageView;
import com.skydoves.elasticviews.ElasticLayout;

import drawing.DrawMode;
import drawing.StampBrush;
import drawing.TextureBrush;
import drawing.VariableWidthBrush;

import app.ui.FullScreenActivity;

import layer.Layer;
import layer.LayerPanel;

import res.AnimRes;
import res.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutIds;
import res.StringRes;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import listener.DrawListener;

/**
 * 绘画模式的Activity
 */
public class GraffitisActivity extends FullScreenActivity implements View.OnClickListener, DrawListener {

    /**
     * hiddenView, zoomPanel and counterText are hidden together when the preview shrinks and shown
     * together again by ZoomInEndListener.
     */
    public View hiddenView;
    public RelativeLayout topBar;
    /**
     * Only one of these three lists is visible after any tool click that touches them. That click
     * sets one to VISIBLE and the other two to INVISIBLE, and the bucket reuses the brush list.
     */
    private ScrollView brushScroll, backgroundScroll, stickerScroll;
    private LinearLayout toolbarLayout;

    private ImageView backgroundButton;
    private ImageView fluorescentButton;
    private ImageView waterButton;
    private ImageView smallColorButton;
    private ImageView pencilButton;
    private ImageView penModeButton;
    private ImageView stickerButton;
    private ImageView bucketButton;
    public ImageView headerIcon;
    public TextView counterText;
    private ImageView modeIcon;
    private ElasticImageView toolIndicator;
    private ImageView clearButton;
    private ImageView exitButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private ElasticImageView helpImage;
    private ImageView canvasImage;
    private ImageView previewImage;
    public ConstraintLayout overlayLayout;
    private ElasticLayout hintLayer;
    private ImageView lockIcon;
    private ImageView titleImage;

    private LinearLayout zoomPanel;
    private RelativeLayout sideLayout, layerContainer;
    private LayerPanel layerPanel;
    /**
     * Cached translations for zoomOut. A value of 0 means it has not been computed yet, so each
     * offset is worked out on the first zoom-out and reused after that.
     */
    private float zoomOffsetX, zoomOffsetY;

    public DrawView drawView;

    /**
     * True while a pen or the paint bucket is the active tool, and false for the background and
     * sticker tools.
     */
    public boolean casualMode = true;
    /**
     * Five drawable ids that setPaletteColor cycles through by index modulo the array length.
     */
    private int[] colorPalette = {DrawableRes.palette_1, DrawableRes.palette_2, DrawableRes.palette_3, DrawableRes.palette_4, DrawableRes.palette_5};
    /**
     * Read in getLayoutView from the "FrontOrBack" intent extra, defaulting to 0.
     */
    public int frontOrBack;
    /**
     * Set when drawView.nextSvgStep() returns false. While it is set, the next hint or lock click
     * restores the learning canvas instead of stepping. Confirming a new canvas clears it.
     */
    private boolean lockedMode = false;
    public int defaultDegrees;
    /**
     * Once this is true, onMultiTouchEnd and onDrawFinished stop bringing the learning hint back.
     * Only the locked-mode branch of onClick sets it.
     */
    private boolean hintShown = false;
    /**
     * Computed in setupViews as 1 when BaseApplication.altPenStyle is set and 0 otherwise. It is
     * passed to every setBrushMode call except the bucket's, which always passes 2.
     */
    public int penStyle;
    private BrushPanel brushController;
    private PressureController pressureController;
    private ToolIconController stickerController;

    /**
     * Plays the flash in every mode, but only DRAW mode gets a layer panel. The panel is built and
     * added on the first call and reused after that, so later calls only change the container's
     * visibility. Sizing example: with a panel width of 200 px and a margin of 10 px, the panel
     * gets 200 + 10 * 2 + 8 = 228 px, centred horizontally and as tall as the container.
     */
    private void showLayerPanel(int visibility) {
        playFlashAnimation();
        if (DrawMode.DRAW == BaseApplication.drawMode) {
            if (layerPanel == null) {
                layerPanel = new LayerPanel(this, drawView.getLayerList());
                int width = getResources().getDimensionPixelSize(DimenRes.layer_panel_width);
                int margin = getResources().getDimensionPixelSize(DimenRes.layer_panel_margin);
                System.out.println("width-------------------------:" + width);
                // The width adds the panel width, a margin on each side and 8 extra pixels.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width + margin * 2 + 8, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layerContainer.addView(layerPanel.view, layoutParams);
                layerPanel.view.rebuildLayers();
            }
            layerContainer.setVisibility(visibility);
        }
    }

    /**
     * Shrinks previewImage to 28% and moves it so that, with the default centre pivot, the shrunk
     * image's left and top edges land at the parent's origin. Example: width 1000 and x 100 give a
     * thumbnail width of 280 and a margin of (1000 - 280) / 2 = 360. The offset is then -100 - 360
     * = -460, so the scaled left edge sits at 100 + 360 - 460 = 0.
     */
    private void zoomOut() {
        // Computed only while the cached value is zero, so an offset that really is 0 is
        // recomputed on every call. getX includes the current translation, which is why the result
        // is taken while the preview is at rest.
        if (zoomOffsetX == 0.0f) {
            int thumbnailWidth = (int) (previewImage.getWidth() * 0.28f);
            int horizontalMargin = (previewImage.getWidth() - thumbnailWidth) / 2;
            zoomOffsetX = -previewImage.getX() - horizontalMargin;
        }
        if (zoomOffsetY == 0.0f) {
            int thumbnailHeight = (int) (previewImage.getHeight() * 0.28f);
            int verticalMargin = (previewImage.getHeight() - thumbnailHeight) / 2;
            zoomOffsetY = -previewImage.getY() - verticalMargin;
        }

        // These controls stay hidden for as long as the preview is shrunk. Only the end of the
        // zoomIn animation brings them back.
        zoomPanel.setVisibility(View.GONE);
        hiddenView.setVisibility(View.GONE);
        counterText.setVisibility(View.INVISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(previewImage, View.SCALE_X, 1.0f, 0.28f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(previewImage, View.SCALE_Y, 1.0f, 0.28f);
        ObjectAnimator translateX = ObjectAnimator.ofFloat(previewImage, View.TRANSLATION_X, 0.0f, zoomOffsetX);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(previewImage, View.TRANSLATION_Y, 0.0f, zoomOffsetY);
        // All four animators run together for 300 ms from fixed starting values of scale 1 and
        // translation 0. onClick therefore calls this only when scaleX is exactly 1.
        animatorSet.play(scaleX).with(scaleY).with(translateX).with(translateY);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    /**
     * Animates from whatever scale, translation and rotation previewImage has now back to the
     * identity over 200 ms. The hidden controls come back only in ZoomInEndListener, so they stay
     * hidden during the shrink-back.
     */
    private void zoomIn() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(previewImage, View.SCALE_X, previewImage.getScaleX(), 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(previewImage, View.SCALE_Y, previewImage.getScaleY(), 1.0f);
        ObjectAnimator translateX = ObjectAnimator.ofFloat(previewImage, View.TRANSLATION_X, previewImage.getTranslationX(), 0.0f);
        ObjectAnimator translateY = ObjectAnimator.ofFloat(previewImage, View.TRANSLATION_Y, previewImage.getTranslationY(), 0.0f);
        ObjectAnimator rotation = ObjectAnimator.ofFloat(previewImage, View.ROTATION, previewImage.getRotation(), 0.0f);
        animatorSet.play(scaleX).with(scaleY).with(translateX).with(translateY).with(rotation);
        animatorSet.setDuration(200);

        animatorSet.addListener(new ZoomInEndListener());

        animatorSet.start();
    }

    /**
     * Registers this activity as the shared click handler for the tool buttons. Clear, undo and
     * redo get their own listeners. The screen then starts in the pencil state: a PencilBrush,
     * CASUAL_PENCIL mode, pencilButton selected, the brush list shown and both history buttons
     * off. setResult(2) is the result the calling activity receives, because no other result is
     * set here.
     */
    @Override // FullScreenActivity
    public void setupViews() {
        penModeButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        waterButton.setOnClickListener(this);
        smallColorButton.setOnClickListener(this);
        fluorescentButton.setOnClickListener(this);
        pencilButton.setOnClickListener(this);
        bucketButton.setOnClickListener(this);
        helpImage.setOnClickListener(this);
        toolIndicator.setOnClickListener(this);
        hintLayer.setOnClickListener(this);
        lockIcon.setOnClickListener(this);
        zoomPanel.setOnClickListener(this);
        previewImage.setOnClickListener(this);
        titleImage = findViewById(IdRes.title_image);
        brushScroll = findViewById(IdRes.brush_scroll);
        backgroundScroll = findViewById(IdRes.background_scroll);
        stickerScroll = findViewById(IdRes.sticker_scroll);
        // The brush list starts visible to match the pencil tool selected at the end of this
        // method.
        brushScroll.setVisibility(View.VISIBLE);
        stickerScroll.setVisibility(View.INVISIBLE);
        backgroundScroll.setVisibility(View.INVISIBLE);


        backgroundButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);


        brushController = new BrushPanel(this, drawView);
        if (BaseApplication.altPenStyle) {
            penStyle = 1;
        } else {
            penStyle = 0;
        }
        // The starting brush and the CASUAL_PENCIL mode below match the pencil branch of onClick,
        // apart from the colour slot, which is left as it is.
        drawView.setBrush(new PencilBrush(this));
        drawView.setImageView(canvasImage);
        drawView.setOnDrawListener(this);
        brushController.setBrushMode(ScreenSize.BrushStatusType.CASUAL_PENCIL, penStyle);

        // Started once here. Every pen click and the sticker click stop it, and nothing in this
        // class starts it again.
        pressureController = new PressureController(this, drawView);
        pressureController.start();

        stickerController = new ToolIconController(this, drawView);

        // Saves the drawing through saveDrawingToPicture. saveFlag is cleared first and
        // unsavedChanges afterwards, so confirmExit will then finish without asking. The click is
        // ignored when ClickGuard.isDoubleClick reports it for this id.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickGuard.isDoubleClick(IdRes.clear_button)) {
                    BaseApplication.saveFlag = false;
                    drawView.saveDrawingToPicture();
                    BaseApplication.unsavedChanges = false;
                }
            }
        });

        // Each history button keeps enabled and selected as opposites, so a disabled button is
        // drawn selected. After an undo, redo is always offered. Undo stays enabled only while
        // drawView.undo() returns true. A disabled view gets no clicks, so a false result stops
        // further taps.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickGuard.isRepeatClick(IdRes.undo_button)) {
                    boolean canUndo = drawView.undo();
                    undoButton.setEnabled(canUndo);
                    undoButton.setSelected(!canUndo);

                    redoButton.setEnabled(true);
                    redoButton.setSelected(false);


                    // layerPanel stays null until the tool indicator is first tapped in DRAW mode,
                    // so the refresh is skipped before then.
                    if (layerPanel != null) {
                        layerPanel.refresh();
                    }
                    SoundEffects.play(20);
                }
            }
        });

        // Mirrors the undo listener: redo stays usable only while drawView.redo() returns true,
        // and undo is always re-enabled afterwards.
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickGuard.isRepeatClick(IdRes.redo_button)) {
                    boolean canRedo = drawView.redo();
                    redoButton.setEnabled(canRedo);
                    redoButton.setSelected(!canRedo);

                    undoButton.setEnabled(true);
                    undoButton.setSelected(false);

                    if (layerPanel != null) {
                        layerPanel.refresh();
                    }
                    SoundEffects.play(20);
                }
            }
        });

        // There is nothing to undo or redo at start. onDrawFinished, addLayer, deleteLayer and
        // moveLayer enable undo after the first edit.
        undoButton.setEnabled(false);
        undoButton.setSelected(true);
        redoButton.setEnabled(false);
        redoButton.setSelected(true);

        pencilButton.setSelected(true);
        setResult(2);
    }

    /**
     * A child started with request code 0 that returns result 1 also closes this screen. Any other
     * request or result code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            if (resultCode == 1) {
                finish();
            }
        }
    }

    /**
     * Reads the two int extras, each defaulting to 0, inflates the layout and looks up every view
     * field that setupViews later uses. The toolbar gets 15.5% of the screen width; for example,
     * 1920 px gives (int) 297.6 = 297 px. COLORING shows the bucket and sticker tools. LEARNING
     * hides the bucket, background, sticker and layer tools and loads the sketch asset into the
     * preview. Every other mode shows the background, sticker and layer tools.
     */
    @Override
    public View getLayoutView() {
        Intent intent = getIntent();
        frontOrBack = intent.getIntExtra("FrontOrBack", 0);
        defaultDegrees = intent.getIntExtra("defaultDegrees", 0);
        View view = View.inflate(this, LayoutIds.activity_graffitis, null);
        topBar = view.findViewById(IdRes.top_bar);
        overlayLayout = view.findViewById(IdRes.overlay_layout);
        hintLayer = view.findViewById(IdRes.hint_layer);
        zoomPanel = view.findViewById(IdRes.zoom_panel);
        sideLayout = view.findViewById(IdRes.side_layout);
        layerContainer = view.findViewById(IdRes.layer_container);
        drawView = view.findViewById(IdRes.draw_view);
        modeIcon = view.findViewById(IdRes.mode_icon);
        previewImage = view.findViewById(IdRes.preview_image);
        lockIcon = view.findViewById(IdRes.lock_icon);
        backgroundButton = view.findViewById(IdRes.background_button);
        stickerButton = view.findViewById(IdRes.sticker_button);
        waterButton = view.findViewById(IdRes.water_button);
        smallColorButton = view.findViewById(IdRes.small_color_button);
        fluorescentButton = view.findViewById(IdRes.fluorescent_button);
        pencilButton = view.findViewById(IdRes.pencil_button);
        bucketButton = view.findViewById(IdRes.bucket_button);
        penModeButton = view.findViewById(IdRes.pen_mode_button);
        clearButton = view.findViewById(IdRes.clear_button);
        exitButton = view.findViewById(IdRes.exit_button);
        undoButton = view.findViewById(IdRes.undo_button);
        redoButton = view.findViewById(IdRes.redo_button);
        helpImage = view.findViewById(IdRes.help_image);
        canvasImage = view.findViewById(IdRes.canvas_image);
        toolIndicator = view.findViewById(IdRes.tool_indicator);
        headerIcon = view.findViewById(IdRes.header_icon);
        hiddenView = view.findViewById(IdRes.hidden_view);
        counterText = view.findViewById(IdRes.counter_text);
        penModeButton.setSelected(true);

        toolbarLayout = view.findViewById(IdRes.toolbar_layout);
        ViewGroup.LayoutParams layoutParams = toolbarLayout.getLayoutParams();
        layoutParams.width = (int) (BaseApplication.screenWidth * 0.155);
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        System.out.println("BaseApplication.drawMode-----------------:" + BaseApplication.drawMode);
        if (DrawMode.COLORING == BaseApplication.drawMode) {
            modeIcon.setImageResource(DrawableRes.mode_coloring);
            bucketButton.setVisibility(View.VISIBLE);
            backgroundButton.setVisibility(View.GONE);
            stickerButton.setVisibility(View.VISIBLE);
            toolIndicator.setVisibility(View.GONE);
        } else if (DrawMode.LEARNING == BaseApplication.drawMode) {
            modeIcon.setImageResource(DrawableRes.mode_learning);
            bucketButton.setVisibility(View.GONE);
            backgroundButton.setVisibility(View.GONE);
            stickerButton.setVisibility(View.GONE);
            toolIndicator.setVisibility(View.GONE);
            String sketchAsset = BaseApplication.sketchAssetName;
            // With no sketch asset name, the preview keeps whatever image the layout gives it.
            // loadAssetBitmap already catches IOException and returns null, so this catch only
            // sees other exceptions.
            if (sketchAsset != null) {
                try {
                    previewImage.setImageBitmap(loadAssetBitmap(sketchAsset));
                } catch (Exception ex) {
                    System.out.println("backwhiteNameSamll-------------:" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        } else {
            modeIcon.setImageResource(DrawableRes.mode_draw);
            bucketButton.setVisibility(View.GONE);
            backgroundButton.setVisibility(View.VISIBLE);
            stickerButton.setVisibility(View.VISIBLE);
            toolIndicator.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override // FullScreenActivity
    public void onBackClicked() {
        confirmExit();
    }

    /**
     * Keeps the indicator colour and the DrawView paint bitmap on the same index. The index must
     * not be negative, because setPaletteColor uses Java's signed remainder.
     */
    public void selectPaintBitmap(int index) {
        setPaletteColor(index);
        drawView.setPaintBitmap(index);
    }

    /**
     * The help image works as a reset control. It appears once the canvas is scaled, and tapping
     * it calls onReset, which hides it again and resets the DrawView transform.
     */
    @Override // DrawListener
    public void onScaleChanged() {
        helpImage.setVisibility(View.VISIBLE);
    }

    @Override // DrawListener
    public void onReset() {
        helpImage.setVisibility(View.INVISIBLE);
        drawView.resetTransform();
    }

    /**
     * Does nothing unless a saved URI is pending. A failed delete is logged, and savedUri is
     * cleared either way.
     */
    public void deleteSavedUri() {
        if (!BaseApplication.savedUriPending) {
            return;
        }
        try {
            getContentResolver().delete(BaseApplication.savedUri, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        BaseApplication.savedUri = null;
    }

    /**
     * Returns null when the asset cannot be opened. BitmapFactory.decodeStream also returns null
     * for data it cannot decode, so callers must handle null in both cases.
     */
    public Bitmap loadAssetBitmap(String name) {
        AssetManager assets = getResources().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream stream = assets.open(name);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Any new touch dismisses the learning hint and, in DRAW mode, closes an open layer panel.
     */
    @Override // DrawListener
    public void onTouchStart() {
        if (lockIcon != null && hintLayer.getVisibility() == View.VISIBLE) {
            hintLayer.setVisibility(View.GONE);
        }
        if (DrawMode.DRAW == BaseApplication.drawMode && layerContainer.getVisibility() == View.VISIBLE) {
            layerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * In LEARNING mode the hint returns after a multi-touch gesture unless hintShown is set or
     * canvasImage is visible.
     */
    @Override  // DrawListener
    public void onMultiTouchEnd() {
        // While isSvgPreviewPending() is true, no overlay is shown.
        if (drawView.isSvgPreviewPending()) {
            return;
        }
        if (DrawMode.LEARNING == BaseApplication.drawMode && !hintShown && hintLayer != null && canvasImage.getVisibility() != View.VISIBLE) {
            hintLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the DrawListener callbacks, this takes index as the palette index directly, with no
     * shift by one. Pending drawing is flushed before the move, and undo becomes available while
     * redo is cleared.
     */
    public void moveLayer(int index, int previousIndex, List<Long> layerIds) {
        undoButton.setEnabled(true);
        undoButton.setSelected(false);
        redoButton.setEnabled(false);
        redoButton.setSelected(true);
        drawView.flushPending();
        setPaletteColor(index);
        drawView.moveLayer(index, previousIndex, layerIds);
    }

    /**
     * Keeps the indicator colour and the panel's highlighted row in step with the layer DrawView
     * reports. Nothing happens before the panel exists.
     */
    @Override // DrawListener
    public void onLayerRefresh(int position) {
        if (layerPanel != null) {
            // Layer indices reported here are treated as 1-based and shifted to the 0-based
            // palette index, so position must be at least 1.
            setPaletteColor(position - 1);
            layerPanel.updateSelection(position);
        }
    }

    /**
     * Same colour rule as onLayerRefresh(int), but the panel is asked to select the row rather
     * than update it.
     */
    @Override // DrawListener
    public void onLayerSelected(int position) {
        if (layerPanel != null) {
            setPaletteColor(position - 1);
            layerPanel.selectLayer(position);
        }
    }

    /**
     * Same colour and selection update as onLayerRefresh(int), run after DrawView removes a layer.
     */
    @Override // DrawListener
    public void onLayerRemoved(int position) {
        if (layerPanel != null) {
            setPaletteColor(position - 1);
            layerPanel.updateSelection(position);
        }
    }

    /**
     * Example: a layer with lastIndex 3 and movePosition 1 sets palette index 2 when undo is true
     * and palette index 0 otherwise.
     */
    @Override // DrawListener
    public void onLayerMoved(Layer layer, boolean undo) {
        if (layerPanel != null) {
            // undo chooses which of the layer's two indices drives the palette colour, the front
            // one or the back one, matching the flag passed on to updateLayer.
            setPaletteColor((undo ? layer.lastIndex : layer.movePosition) - 1);
            layerPanel.updateLayer(layer, undo);
        }
    }

    /**
     * Runs after each finished stroke. Once pending drawing is flushed, LEARNING mode may bring
     * back the hint and DRAW mode refreshes an existing layer panel. COLORING does nothing
     * further.
     */
    @Override // DrawListener
    public void onDrawFinished() {
        // The undo and redo state is updated before the isSvgPreviewPending() check, so it changes even when
        // the rest of this handler is skipped.
        undoButton.setEnabled(true);
        undoButton.setSelected(false);
        redoButton.setEnabled(false);
        redoButton.setSelected(true);
        if (drawView.isSvgPreviewPending()) {
            return;
        }
        drawView.flushPending();
        if (DrawMode.LEARNING == BaseApplication.drawMode && !hintShown && hintLayer != null && canvasImage.getVisibility() != View.VISIBLE) {
            hintLayer.setVisibility(View.VISIBLE);
        } else if (DrawMode.DRAW == BaseApplication.drawMode && layerPanel != null) {
            layerPanel.refresh();
        }
    }

    /**
     * This overload carries no position. It makes DrawView show its current layer, then marks that
     * layer visible in the panel and rebuilds the rows.
     */
    @Override  // DrawListener
    public void onLayerRefresh() {
        drawView.showCurrentLayer();
        if (layerPanel != null) {
            layerPanel.view.setLayerVisible(drawView.currentLayerIndex);
            layerPanel.view.rebuildLayers();
        }
    }

    /**
     * Both the back key and onBackClicked come here. The screen closes at once when there are no
     * unsaved changes. Otherwise OK finishes and clears unsavedChanges, and Cancel only dismisses
     * the dialog.
     */
    public void confirmExit() {
        SoundEffects.play(29);
        if (BaseApplication.unsavedChanges) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(StringRes.exit_confirm).setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                    BaseApplication.unsavedChanges = false;
                }
            }).setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        } else {
            finish();
        }
    }

    public void addLayer(int index) {
        // Any new edit makes undo available and clears redo, the same as in moveLayer,
        // deleteLayer and onDrawFinished. Pending drawing is flushed before the layer list
        // changes.
        undoButton.setEnabled(true);
        undoButton.setSelected(false);
        redoButton.setEnabled(false);
        redoButton.setSelected(true);
        drawView.flushPending();
        drawView.addLayerAt(index);
    }

    /**
     * Follows the same history and flush steps as addLayer, but removes the layer at index.
     */
    public void deleteLayer(int index) {
        undoButton.setEnabled(true);
        undoButton.setSelected(false);
        redoButton.setEnabled(false);
        redoButton.setSelected(true);
        drawView.flushPending();
        drawView.removeLayerAt(index);
    }

    /**
     * Dispatches on view id. The background and sticker tools turn off DrawView touch and release
     * the brush panel. The bucket hides the mask, turns off touch and always uses brush mode 2.
     * The remaining ids handle the help reset, the layer panel, the learning hint and lock, and
     * the preview zoom. Ids not listed fall through and do nothing.
     */
    @Override  // View.OnClickListener
    public void onClick(View view) {
        int id = view.getId();

        // Every pen button follows the same pattern. It releases sticker icons, stops the pressure
        // controller, selects only itself, re-enables touch and shows the brush list. The brush,
        // the colour slot and the brush mode differ per pen, and the draw status is always
        // CASUAL_PEN.
        if (IdRes.water_button == id) {
            SoundEffects.play(17);
            stickerController.releaseIconViews();
            pressureController.stop();
            fluorescentButton.setSelected(false);
            waterButton.setSelected(true);
            smallColorButton.setSelected(false);
            pencilButton.setSelected(false);
            backgroundButton.setSelected(false);
            stickerButton.setSelected(false);
            bucketButton.setSelected(false);

            casualMode = true;
            drawView.touchEnabled = true;

            brushScroll.setVisibility(View.VISIBLE);
            backgroundScroll.setVisibility(View.INVISIBLE);
            stickerScroll.setVisibility(View.INVISIBLE);

            // Colour slots per pen: pencil 0, water 1, small colour 2. The fluorescent pen keeps
            // whatever currentColorIndex was last set.
            BaseApplication.currentColorIndex = BaseApplication.penColorIndexes[1];
            // The water pen draws with a VariableWidthBrush in CASUAL_WATER mode.
            drawView.setBrush(new VariableWidthBrush(this));
            brushController.setBrushMode(ScreenSize.BrushStatusType.CASUAL_WATER, penStyle);

            drawView.maskHidden = false;
            drawView.setDrawStatus(ScreenSize.BrushStatusType.CASUAL_PEN);


        } else if (IdRes.small_color_button == id) {
            SoundEffects.play(17);
            stickerController.releaseIconViews();
            pressureController.stop();
            fluorescentButton.setSelected(false);
            waterButton.setSelected(false);
            smallColorButton.setSelected(true);
            pencilButton.setSelected(false);
            backgroundButton.setSelected(false);
            stickerButton.setSelected(false);
            bucketButton.setSelected(false);

            casualMode = true;
            drawView.touchEnabled = true;

            brushScroll.setVisibility(View.VISIBLE);
            backgroundScroll.setVisibility(View.INVISIBLE);
            stickerScroll.setVisibility(View.INVISIBLE);

            // The small colour pen draws with a StampBrush in CASUAL_COLOR_SMALL mode.
            BaseApplication.currentColorIndex = BaseApplication.penColorIndexes[2];
            drawView.setBrush(new StampBrush(this));

            brushController.setBrushMode(ScreenSize.BrushStatusType.CASUAL_COLOR_SMALL, penStyle);

            drawView.maskHidden = false;
            drawView.setDrawStatus(ScreenSize.BrushStatusType.CASUAL_PEN);

        } else if (IdRes.fluorescent_button == id) {
            SoundEffects.play(17);
            stickerController.releaseIconViews();
            pressureController.stop();
            fluorescentButton.setSelected(true);
            waterButton.setSelected(false);
            smallColorButton.setSelected(false);
            pencilButton.setSelected(false);
            backgroundButton.setSelected(false);
            stickerButton.setSelected(false);
            bucketButton.setSelected(false);

            casualMode = true;
            drawView.touchEnabled = true;

            brushScroll.setVisibility(View.VISIBLE);
            backgroundScroll.setVisibility(View.INVISIBLE);
            stickerScroll.setVisibility(View.INVISIBLE);

            // The fluorescent pen draws with a TextureBrush in CASUAL_FLUORESCENT mode.
            drawView.setBrush(new TextureBrush(this));
            brushController.setBrushMode(ScreenSize.BrushStatusType.CASUAL_FLUORESCENT, penStyle);

            drawView.maskHidden = false;
            drawView.setDrawStatus(ScreenSize.BrushStatusType.CASUAL_PEN);

        } else if (IdRes.pencil_button == id) {
            SoundEffects.play(17);
            stickerController.releaseIconViews();
            pressureController.stop();
            fluorescentButton.setSelected(false);
            waterButton.setSelected(false);
            smallColorButton.setSelected(false);
            pencilButton.setSelected(true);
            backgroundButton.setSelected(false);
            stickerButton.setSelected(false);
            bucketButton.setSelected(false);
            casualMode = true;
            drawView.touchEnabled = true;
            brushScroll.setVisibility(View.VISIBLE);
            backgroundScroll.setVisibility(View.INVISIBLE);
            stickerScroll.setVisibility(View.INVISIBLE);
            BaseApplication.currentColorIndex = BaseApplication.penColorIndexes[0];
            drawView.setBrush(new PencilBrush(this));
            brushController.setBrushMode(ScreenSize.BrushStatusType.CASUAL_PENCIL, penStyle);
            drawView.maskHidden = false;
            drawView.setDrawStatus(ScreenSize.BrushStatusType.CASUAL_PEN);

        } else if (IdRes.exit_button == id) {
            // Asks before starting a new canvas. unsavedChanges is set before the dialog appears,
            // so it stays true even if the user cancels. Confirming clears history, unlocks a
            // locked learning step, resets the canvas and puts the indicator back to palette index
            // 0.
            BaseApplication.unsavedChanges = true;
            AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(StringRes.new_canvas_confirm).setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    SoundEffects.play(22);
                    undoButton.setEnabled(false);
                    undoButton.setSelected(true);
                    redoButton.setEnabled(false);
                    redoButton.setSelected(true);
                    if (lockedMode) {
                        lockIcon.setImageResource(DrawableRes.lock_default);
                        lockedMode = false;
                    }

                    drawView.resetCanvas();
                    setPaletteColor(0);
                }
            }).setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    SoundEffects.play(20);
                    dialogInterface.dismiss();
                }
            }).create();
            dialog.show();

        } else if (IdRes.background_button == id) {
            SoundEffects.play(17);
            fluorescentButton.setSelected(false);
            waterButton.setSelected(false);
            smallColorButton.setSelected(false);
            pencilButton.setSelected(false);
            backgroundButton.setSelected(true);
            stickerButton.setSelected(false);
            bucketButton.setSelected(false);

            // DrawView touch is turned off while the background list is shown, and sticker icons
            // are released so they stop taking input.
            casualMode = false;
            drawView.touchEnabled = false;
            backgroundScroll.setVisibility(View.VISIBLE);
            brushScroll.setVisibility(View.INVISIBLE);
            stickerScroll.setVisibility(View.INVISIBLE);

            brushController.release();
            stickerController.releaseIconViews();

            drawView.setDrawStatus(ScreenSize.BrushStatusType.BACKGROUND);
        } else {
            if (IdRes.sticker_button == id) {
                SoundEffects.play(17);
                fluorescentButton.setSelected(false);
                waterButton.setSelected(false);
                smallColorButton.setSelected(false);
                pencilButton.setSelected(false);
                backgroundButton.setSelected(false);
                stickerButton.setSelected(true);
                bucketButton.setSelected(false);
                casualMode = false;
                brushScroll.setVisibility(View.INVISIBLE);
                backgroundScroll.setVisibility(View.INVISIBLE);
                stickerScroll.setVisibility(View.VISIBLE);
                // Sticker icons get their listeners only here. Every pen and the background tool
                // release them again.
                stickerController.bindIconListeners();
                brushController.release();
                pressureController.stop();
                drawView.maskHidden = false;
                drawView.touchEnabled = false;
                drawView.setDrawStatus(ScreenSize.BrushStatusType.STICKER);

            } else if (IdRes.bucket_button == id) {
                SoundEffects.play(17);
                brushScroll.setVisibility(View.VISIBLE);
                backgroundScroll.setVisibility(View.INVISIBLE);
                stickerScroll.setVisibility(View.INVISIBLE);
                casualMode = true;
                fluorescentButton.setSelected(false);
                waterButton.setSelected(false);
                smallColorButton.setSelected(false);
                pencilButton.setSelected(false);
                backgroundButton.setSelected(false);
                stickerButton.setSelected(false);
                bucketButton.setSelected(true);
                drawView.maskHidden = true;
                drawView.touchEnabled = false;
                // The bucket is the only tool that sets maskHidden to true. The pen, sticker and
                // clear branches all set it back to false.
                brushController.setBrushMode(ScreenSize.BrushStatusType.CASUAL_THEPAINTBUCKET, 2);
                drawView.setDrawStatus(ScreenSize.BrushStatusType.CASUAL_THEPAINTBUCKET);

            } else if (IdRes.help_image == id) {
                onReset();

            } else if (IdRes.tool_indicator == id) {
                showLayerPanel(View.VISIBLE);
            } else {
                // This is the learning step flow. While nextSvgStep() returns true, each tap
                // advances a step and hides the hint. When it returns false, the lock icon
                // switches to active, dirty is set and the hint stays up. The next tap then sets
                // hintShown, restores the learning canvas, shows the overlay and disables both
                // history buttons.
                if (IdRes.hint_layer == id || IdRes.lock_icon == id) {
                    if (lockedMode) {
                        hintShown = true;
                        hintLayer.setVisibility(View.GONE);
                        drawView.restoreLearningCanvas();
                        overlayLayout.setVisibility(View.VISIBLE);
                        undoButton.setEnabled(false);
                        undoButton.setSelected(true);
                        redoButton.setEnabled(false);
                        redoButton.setSelected(true);
                        return;
                    }

                    lockedMode = !drawView.nextSvgStep();
                    if (lockedMode) {
                        lockIcon.setImageResource(DrawableRes.lock_active);
                        drawView.dirty = true;
                        return;
                    }
                    hintLayer.setVisibility(View.GONE);
                    return;

                } else if (IdRes.zoom_panel == id) {
                    // Tapping the zoom panel only shrinks the preview when it is at full size; at
                    // any other scale the tap is ignored. Tapping the shrunk preview is the way
                    // back through zoomIn.
                    if (previewImage.getScaleX() == 1.0f) {
                        zoomOut();
                        return;
                    }
                    return;

                } else if (IdRes.preview_image == id) {
                    zoomIn();
                    return;
                }
            }
        }
    }

    /**
     * Puts the shared BaseApplication pen state back to fixed defaults so the next screen starts
     * from them. It also deletes any pending saved URI and releases the DrawView. super.onDestroy
     * runs first, and any exception in the cleanup is only logged.
     */
    @Override // FullScreenActivity
    protected void onDestroy() {
        super.onDestroy();
        try {
            BaseApplication.penColors = new int[]{-16449281, -16449281, -16449281, -16449281};
            BaseApplication.penColorButtons = new int[]{IdRes.doodle_blue, IdRes.doodle_blue, IdRes.doodle_blue, IdRes.doodle_blue, IdRes.doodle_blue};
            BaseApplication.penColorIndexes = new int[]{1, 1, 1, 1, 1};
            BaseApplication.currentColorIndex = 1;
            deleteSavedUri();
            drawView.release();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override // FullScreenActivity
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The confirmation decides whether the screen is left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            // Returning true consumes the back key so the superclass does not act on it as well.
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * An inner, non-static class, so it can reach the activity's views. It brings back the
     * controls that zoomOut hid once the preview is full size again.
     */
    public class ZoomInEndListener extends AnimatorListenerAdapter {
        @Override // AnimatorListenerAdapter
        public void onAnimationEnd(Animator animator) {
            super.onAnimationEnd(animator);
            hiddenView.setVisibility(View.VISIBLE);
            zoomPanel.setVisibility(View.VISIBLE);
            counterText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wraps the index by the palette length, so 7 maps to 2. A negative index keeps its sign under
     * Java's % and would fall outside the array.
     */
    public void setPaletteColor(int index) {
        toolIndicator.setImageResource(colorPalette[index % colorPalette.length]);
    }

    /**
     * Loads the flash animation again on each call and runs it on the tool indicator.
     */
    public final void playFlashAnimation() {
        toolIndicator.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), AnimRes.flash));
    }
}
