/*
 * Shows a modal dialog where a preview rotation of 0, 90, 180 or 270 degrees can be picked, and
 * reports each pick to a RotationListener. getInstance returns one lazily created object whose
 * dialog and rotationViews map are replaced on every show. show closes any earlier dialog,
 * inflates the layout, binds the four rotation views keyed by degrees, shows only the one that
 * matches the setting and wires the buttons. Rotate buttons update the visible view and notify the
 * listener. Only the close button dismisses, because the dialog is not cancelable.
 */
package app.config;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralnoro.iwawadraw.bean.CameraSetting;

import java.util.HashMap;
import java.util.Map;

import listener.RotationListener;
import res.IdRes;
import res.LayoutIds;
import res.StyleIds;

/**
 * Holds one shared preview dialog. Each show() closes the one before, then builds a new Dialog and
 * rebinds the rotation views.
 */
public class RotationPreviewDialog {
    /**
     * Created on the first getInstance call, which is synchronized on the class so only one
     * instance is made.
     */
    private static RotationPreviewDialog instance;
    private Dialog dialog;
    /**
     * Keys are rotation degrees. bindRotationViews fills it after each show, and dismiss empties
     * it.
     */
    private Map<Integer, View> rotationViews = new HashMap<>();

    private RotationPreviewDialog() {

    }

    public synchronized static RotationPreviewDialog getInstance() {
        if (instance == null) {
            instance = new RotationPreviewDialog();
        }
        return instance;
    }

    /**
     * The map is cleared even when no dialog exists, so showRotation never touches views of a
     * dialog that was already closed.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        rotationViews.clear();
    }

    /**
     * Needs dialog to be non-null with its content view set, otherwise findViewById cannot resolve
     * the ids. show calls this only after setContentView.
     */
    public void bindRotationViews() {
        rotationViews.put(0, dialog.findViewById(IdRes.preview_rotation_0));
        rotationViews.put(90, dialog.findViewById(IdRes.preview_rotation_90));
        rotationViews.put(180, dialog.findViewById(IdRes.preview_rotation_180));
        rotationViews.put(270, dialog.findViewById(IdRes.preview_rotation_270));
    }

    @SuppressLint("ResourceAsColor")
    public void show(Context context, CameraSetting cameraSetting, RotationListener rotateListener) {
        // Closes any earlier dialog and drops its views before the new one is bound, so at most
        // one dialog is shown at a time.
        dismiss();
        dialog = new Dialog(context, StyleIds.dialog_theme);
        dialog.setContentView(LayoutIds.rotation_preview_dialog);
        // Back presses and outside taps do not close the dialog, which leaves the close button as
        // the only way to dismiss it.
        dialog.setCancelable(false);

        TextView text = dialog.findViewById(IdRes.preview_title);
        text.setText(cameraSetting.getPreview_title());
        bindRotationViews();
        // A stored rotation that is not one of the four keys hides all four views.
        showRotation(cameraSetting.getPreview_rotation());
        dialog.findViewById(IdRes.preview_close).setOnClickListener(view -> onCloseClicked(view));
        dialog.findViewById(IdRes.rotate_0_button).setOnClickListener(view -> onRotate0Clicked(rotateListener, view));
        dialog.findViewById(IdRes.rotate_90_button).setOnClickListener(view -> onRotate90Clicked(rotateListener, view));
        dialog.findViewById(IdRes.rotate_180_button).setOnClickListener(view -> onRotate180Clicked(rotateListener, view));
        dialog.findViewById(IdRes.rotate_270_button).setOnClickListener(view -> onRotate270Clicked(rotateListener, view));
        dialog.show();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onRotate0Clicked(RotationListener rotateListener, View view) {
        showRotation(0);
        rotateListener.setRotation(0);
    }

    private void onRotate90Clicked(RotationListener rotateListener, View view) {
        showRotation(90);
        rotateListener.setRotation(90);
    }

    private void onRotate180Clicked(RotationListener rotateListener, View view) {
        showRotation(180);
        rotateListener.setRotation(180);
    }

    private void onRotate270Clicked(RotationListener rotateListener, View view) {
        showRotation(270);
        rotateListener.setRotation(270);
    }

    /**
     * Shows the view for the given degrees and hides the rest. For example, showRotation(90) makes
     * the 90 view VISIBLE and the 0, 180 and 270 views GONE. The Integer key is unboxed for the
     * comparison, and an empty map changes nothing.
     */
    public void showRotation(int rotation) {
        for (Integer rotate : rotationViews.keySet()) {
            View rotateView = rotationViews.get(rotate);
            rotateView.setVisibility(rotation == rotate ? View.VISIBLE : View.GONE);
        }
    }
}
