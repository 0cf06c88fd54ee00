/*
 * Re-exports the app's colour resource ids under their R.color names; a field holds an id, so
 * Resources.getColor is needed to get the ARGB value.
 */
package res;

import com.ralnoro.iwawa.iwawadraw.R;

/** Colour ids of the app's resources. */
public final class ColorRes {
    public static final int highlight = R.color.highlight;
    public static final int hintStrokeCurrent = R.color.hintStrokeCurrent;
    public static final int hintStrokeOffScreen = R.color.hintStrokeOffScreen;
    public static final int hintStrokeOnScreen = R.color.hintStrokeOnScreen;
    public static final int maskBackground = R.color.maskBackground;
    public static final int picture_placeholder = R.color.picture_placeholder;
    public static final int stroke = R.color.stroke;
}
