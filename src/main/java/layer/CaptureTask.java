package layer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import listener.DrawListener;

/**
 * Runs when the canvas is touched while the layer it paints on is hidden: that layer is shown
 * again. Touches that come before it ran start nothing more.
 */
public class CaptureTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DrawListener listener;
    private boolean pending;

    public CaptureTask(Context context, DrawListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (pending || listener == null) {
            return;
        }
        pending = true;
        handler.post(() -> {
            pending = false;
            listener.onLayerRefresh();
        });
    }
}
