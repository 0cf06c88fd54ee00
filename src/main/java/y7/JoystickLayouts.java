/*
 * Re-exports sixteen integer-array resource ids, eight for portrait and eight for landscape.
 * JoystickHandler.setLayout reads the chosen array with getIntArray and uses its first three
 * values as the stick's centre x, centre y and radius, in percent of the view's width, height and
 * shorter side.
 */
package y7;

import com.ralnoro.iwawa.iwawadraw.R;

/** The joystick layouts, one per screen aspect ratio in each orientation. */
public final class JoystickLayouts {
    /**
     * For example, an array of 20, 75, 15 on a 1000 by 600 view puts the centre at 200, 450 with a
     * radius of 90.
     */
    public static final int PORTRAIT_1 = R.array.joystick_portrait_1;
    public static final int PORTRAIT_2 = R.array.joystick_portrait_2;
    public static final int PORTRAIT_3 = R.array.joystick_portrait_3;
    public static final int PORTRAIT_4 = R.array.joystick_portrait_4;
    public static final int PORTRAIT_5 = R.array.joystick_portrait_5;
    public static final int PORTRAIT_6 = R.array.joystick_portrait_6;
    public static final int PORTRAIT_7 = R.array.joystick_portrait_7;
    public static final int PORTRAIT_8 = R.array.joystick_portrait_8;
    public static final int LANDSCAPE_1 = R.array.joystick_landscape_1;
    public static final int LANDSCAPE_2 = R.array.joystick_landscape_2;
    public static final int LANDSCAPE_3 = R.array.joystick_landscape_3;
    public static final int LANDSCAPE_4 = R.array.joystick_landscape_4;
    public static final int LANDSCAPE_5 = R.array.joystick_landscape_5;
    public static final int LANDSCAPE_6 = R.array.joystick_landscape_6;
    public static final int LANDSCAPE_7 = R.array.joystick_landscape_7;
    public static final int LANDSCAPE_8 = R.array.joystick_landscape_8;
}
