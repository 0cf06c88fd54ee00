/*
 * A touch sample holding position, timestamp and a pressure value that only toString reads; it
 * supplies distance and speed between samples.
 */
package drawing;

public class TouchPoint
{
    public float x;
    public float y;
    public long time;
    private float pressure;

    public TouchPoint(float x, float y) {
        this(x, y, 0.0f, 0L);
    }

    public TouchPoint(float x, float y, float pressure, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
        this.pressure = pressure;
    }

    public TouchPoint(float x, float y, long time) {
        this(x, y, 0.0f, time);
    }

    public float distanceTo(TouchPoint other) {
        if (other == null) return 0.0f;
        float dx = other.x - x;
        float dy = other.y - y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    public float speedTo(TouchPoint other) {
        if (other == null) return 0.0f;
        if (time == other.time) return 0.0f;
        // Distance per unit of time difference, halved; null or equal times give zero. Example: 10
        // pixels apart and 20 ms later gives 0.25.
        return distanceTo(other) / (float)(time - other.time) * 0.5f;
    }

    @Override
    public String toString() {
        return "Point [x=" + x + ", y=" + y + ", time=" + time + ", pressure=" + pressure + "]";
    }
}
