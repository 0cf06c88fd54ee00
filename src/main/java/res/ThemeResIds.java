/*
 * Re-exports raw audio resource ids from R.raw as static int fields. Most fields carry the name of
 * their R.raw entry; the music_theme fields are second names for the theme entries.
 */
package res;

import com.ralnoro.iwawa.iwawadraw.R;

/** Raw sound and music ids of the app's resources. */
public final class ThemeResIds {
    /**
     * Fifteen numbered ids run from color_sound_0 to color_sound_14. They are separate fields, so
     * code that picks one by number must map the number to the field itself.
     */
    public static final int color_sound_0 = R.raw.color_sound_0;
    public static final int color_sound_1 = R.raw.color_sound_1;
    public static final int color_sound_2 = R.raw.color_sound_2;
    public static final int color_sound_3 = R.raw.color_sound_3;
    public static final int color_sound_4 = R.raw.color_sound_4;
    public static final int color_sound_5 = R.raw.color_sound_5;
    public static final int color_sound_6 = R.raw.color_sound_6;
    public static final int color_sound_7 = R.raw.color_sound_7;
    public static final int color_sound_8 = R.raw.color_sound_8;
    public static final int color_sound_9 = R.raw.color_sound_9;
    public static final int color_sound_10 = R.raw.color_sound_10;
    public static final int color_sound_11 = R.raw.color_sound_11;
    public static final int color_sound_12 = R.raw.color_sound_12;
    public static final int color_sound_13 = R.raw.color_sound_13;
    public static final int color_sound_14 = R.raw.color_sound_14;
    /**
     * These are aliases: music_theme_a, b and c hold the same ids as theme_default, theme_option1
     * and theme_option2 below, so comparing an id from either set with == finds a match.
     */
    public static final int music_theme_a = R.raw.theme_default;
    public static final int music_theme_b = R.raw.theme_option1;
    public static final int music_theme_c = R.raw.theme_option2;
    public static final int sound_button = R.raw.sound_button;
    public static final int sound_delete = R.raw.sound_delete;
    public static final int sound_exit = R.raw.sound_exit;
    public static final int sound_new_canvas = R.raw.sound_new_canvas;
    public static final int sound_page = R.raw.sound_page;
    public static final int sound_save = R.raw.sound_save;
    public static final int sound_shutter = R.raw.sound_shutter;
    public static final int sound_sticker = R.raw.sound_sticker;
    public static final int sound_tool = R.raw.sound_tool;
    public static final int sound_undo = R.raw.sound_undo;
    public static final int theme_default = R.raw.theme_default;
    public static final int theme_option1 = R.raw.theme_option1;
    public static final int theme_option2 = R.raw.theme_option2;
}
