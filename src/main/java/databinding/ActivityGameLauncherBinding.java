/*
 * Holds the views of the game launcher screen, found by id once when inflate builds the layout.
 * inflate gives the layout no parent, so the caller attaches getRoot(), for example with
 * setContentView, and then uses the public fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import res.IdRes;
import res.LayoutIds;

/**
 * The views of layout activity_game_launcher.
 */
public final class ActivityGameLauncherBinding {
    private final View root;
    public final ImageView backButton;
    public final TextView message;
    public final TextView title;
    public final ImageView icon;
    public final TextView version;

    /**
     * The lookups search only under root and run once here. The final fields keep those views for
     * the binding's whole life.
     */
    private ActivityGameLauncherBinding(View root) {
        this.root = root;
        backButton = root.findViewById(IdRes.back_button);
        message = root.findViewById(IdRes.message);
        title = root.findViewById(IdRes.title);
        icon = root.findViewById(IdRes.icon);
        version = root.findViewById(IdRes.version);
    }

    public static ActivityGameLauncherBinding inflate(LayoutInflater inflater) {
        return new ActivityGameLauncherBinding(inflater.inflate(LayoutIds.activity_game_launcher, null, false));
    }

    public View getRoot() {
        return root;
    }
}
