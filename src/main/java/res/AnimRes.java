package res;

import com.ralnoro.iwawa.iwawadraw.R;

/** Animation ids of the app's resources. */
public final class AnimRes {
    public static final int flash = R.anim.flash;
    public static final int layerFlash = R.anim.layerFlash;
    public static final int rotate = R.anim.rotate;
}
