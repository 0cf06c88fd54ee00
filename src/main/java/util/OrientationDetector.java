package util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows the device orientation in degrees (-1 while it lies flat) once enabled.
 */
public class OrientationDetector extends OrientationEventListener {
    public int orientation = ORIENTATION_UNKNOWN;

    public OrientationDetector(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        this.orientation = orientation;
    }
}
