/*
 * Gives the camera screen its views. inflate builds activity_camera without a parent, and the
 * constructor finds by id the preview surface, the canvas area, the overlay picture and the
 * capture, camera switch, close and settings buttons. The caller shows getRoot() and wires the
 * buttons through the public fields, which never change after construction.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import res.IdRes;
import res.LayoutIds;

/**
 * The views of the camera screen's layout, activity_camera.
 */
public final class ActivityMainBinding {
    private final View root;
    public final ConstraintLayout container;
    public final PreviewView previewView;
    public final View canvasLayout;
    public final ImageView backgroundImage;
    public final ImageView captureButton;
    public final ImageView switchCameraButton;
    public final ImageView closeButton;
    public final ImageView settingsButton;

    private ActivityMainBinding(View root) {
        this.root = root;
        container = root.findViewById(IdRes.container);
        previewView = root.findViewById(IdRes.previewView);
        canvasLayout = root.findViewById(IdRes.canvas_layout);
        backgroundImage = root.findViewById(IdRes.background_image);
        captureButton = root.findViewById(IdRes.capture_button);
        switchCameraButton = root.findViewById(IdRes.switch_camera_button);
        closeButton = root.findViewById(IdRes.close_button);
        settingsButton = root.findViewById(IdRes.settings_button);
    }

    /**
     * With a null parent and attachToRoot false, inflate returns the layout's own root, not yet
     * attached to any window.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding(inflater.inflate(LayoutIds.activity_camera, null, false));
    }

    public View getRoot() {
        return root;
    }
}
