/*
 * Re-exports string resource ids from R.string as static int fields with the same names, so code
 * in this package resolves them with Resources.getString or a view's setText.
 */
package res;

import com.ralnoro.iwawa.iwawadraw.R;

/** String ids of the app's resources. */
public final class StringRes {
    public static final int cancel = R.string.cancel;
    public static final int delete_confirm = R.string.delete_confirm;
    public static final int dialog_ok = R.string.dialog_ok;
    public static final int exit_confirm = R.string.exit_confirm;
    public static final int layer_max_size = R.string.layer_max_size;
    public static final int new_canvas_confirm = R.string.new_canvas_confirm;
    public static final int ok = R.string.ok;
    public static final int progress_loading = R.string.progress_loading;
}
