/*
 * Re-exports the app's dimension resource ids as static int fields, one for each R.dimen entry and
 * with the same name, so drawing and layout code can refer to them from this package.
 */
package res;

import com.ralnoro.iwawa.iwawadraw.R;

/** Dimension ids of the app's resources. */
public final class DimenRes {
    /**
     * Each field is an id, not a size: Resources.getDimension or getDimensionPixelSize turns it
     * into pixels for the current screen density, so one id gives different pixel counts on
     * different screens.
     */
    public static final int addButtonHeight = R.dimen.addButtonHeight;
    public static final int grid_spacing = R.dimen.grid_spacing;
    public static final int hintStrokeWidth = R.dimen.hintStrokeWidth;
    public static final int layerItemHeight = R.dimen.layerItemHeight;
    public static final int layerItemWidth = R.dimen.layerItemWidth;
    public static final int layerListMargin = R.dimen.layerListMargin;
    public static final int layer_panel_margin = R.dimen.layer_panel_margin;
    public static final int layer_panel_width = R.dimen.layer_panel_width;
    public static final int paint_height_n = R.dimen.paint_height_n;
    public static final int paint_height_s = R.dimen.paint_height_s;
    public static final int paint_width_n = R.dimen.paint_width_n;
    public static final int paint_width_s = R.dimen.paint_width_s;
    /**
     * The min and max pairs are separate ids, and nothing here keeps one below the other.
     */
    public static final int penMaxWidth = R.dimen.penMaxWidth;
    public static final int penMinWidth = R.dimen.penMinWidth;
    public static final int penStrokeWidth = R.dimen.penStrokeWidth;
    public static final int pencilStrokeWidth = R.dimen.pencilStrokeWidth;
    public static final int stampSizeMax = R.dimen.stampSizeMax;
    public static final int stampSizeMin = R.dimen.stampSizeMin;
    public static final int stampWidthMax = R.dimen.stampWidthMax;
    public static final int strokeWidth = R.dimen.strokeWidth;
    public static final int textureStrokeWidth = R.dimen.textureStrokeWidth;
}
