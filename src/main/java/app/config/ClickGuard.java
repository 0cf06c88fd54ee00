package app.config;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Debounces taps per view id: true means the tap came too soon after the last one on the same
 * view and is to be ignored.
 */
public class ClickGuard {
    private static final long MIN_INTERVAL_MS = 500;
    private static final Map<Integer, Long> lastClicks = new HashMap<>();

    public static boolean isDoubleClick(int viewId) {
        long now = SystemClock.uptimeMillis();
        Long last = lastClicks.put(viewId, now);
        return last != null && now - last < MIN_INTERVAL_MS;
    }

    public static boolean isRepeatClick(int viewId) {
        return isDoubleClick(viewId);
    }
}
