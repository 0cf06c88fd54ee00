package util;

/**
 * The camera screen's frame: the canvas in pixels that the position extras (coordinatesX,
 * coordinatesY) are given in.
 */
public final class Constants {
    public static final int CANVAS_WIDTH = 960;
    public static final int CANVAS_HEIGHT = 640;
}
