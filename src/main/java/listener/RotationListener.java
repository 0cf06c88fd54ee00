package listener;

/**
 * Told the rotation, in degrees, that the user picked in the camera's rotation dialog.
 */
public interface RotationListener {
    void setRotation(int rotation);
}
