/*
 * Re-exports the app's layout resource ids as static int fields, each equal to the R.layout entry
 * with the same name.
 */
package res;

import com.ralnoro.iwawa.iwawadraw.R;

/** Layout ids of the app's resources. */
public final class LayoutIds {
    /**
     * Pass these to Activity.setContentView or LayoutInflater.inflate; each field is only the id
     * of a layout.
     */
    public static final int activity_camera = R.layout.activity_camera;
    public static final int activity_coloring = R.layout.activity_coloring;
    public static final int activity_game_launcher = R.layout.activity_game_launcher;
    public static final int activity_graffitis = R.layout.activity_graffitis;
    public static final int activity_main = R.layout.activity_main;
    public static final int activity_picture = R.layout.activity_picture;
    public static final int activity_save_picture = R.layout.activity_save_picture;
    public static final int activity_show = R.layout.activity_show;
    public static final int dialog_setting = R.layout.dialog_setting;
    public static final int layerItem = R.layout.layerItem;
    public static final int rotation_preview_dialog = R.layout.rotation_preview_dialog;
}
