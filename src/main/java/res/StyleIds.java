package res;

import com.ralnoro.iwawa.iwawadraw.R;

/** Style ids of the app's resources. */
public final class StyleIds {
    public static final int dialog_theme = R.style.dialog_theme;
    public static final int transparentFrameWindowStyle = R.style.transparentFrameWindowStyle;
}
