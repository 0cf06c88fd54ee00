package listener;

/**
 * Told by the album's picture view when the user pinches or drags the picture.
 */
public interface PictureListener {
    void onPinch();
}
