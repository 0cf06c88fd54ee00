package app.config;

/**
 * Size of the drawing surface and of the screen in pixels, filled by
 * FullScreenActivity.initScreenMetrics(), and the tool states of the canvas.
 */
public class ScreenSize {
    public static int width, height;
    public static int screenWidth, screenHeight;

    public enum BrushStatusType {
        CASUAL_PEN, CASUAL_PENCIL, CASUAL_WATER, CASUAL_FLUORESCENT, CASUAL_COLOR_SMALL,
        CASUAL_THEPAINTBUCKET, BACKGROUND, STICKER
    }
}
