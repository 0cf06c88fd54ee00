/*
 * Draws pen strokes as dense runs of round points along quadratic curves between touch midpoints,
 * with width blended across each segment. startStroke sets the base width from widthPercent
 * between minWidth and maxWidth and seeds the point history; each continueStroke shifts oldPoint,
 * lastPoint and newPoint along, draws one segment from the previous width to the current one, and
 * updates a smoothed speed. When a mask canvas is given, the same points are erased from it.
 */
package drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import res.DimenRes;

import java.util.ArrayList;

public class VariableWidthBrush extends Brush
{
    public Context context;
    private Path path = new Path();
    private ArrayList<TouchPoint> points = new ArrayList<>();
    private ArrayList<TouchPoint> samples = new ArrayList<>();
    /**
     * Set from resources in the constructor and again from widthPercent at each startStroke;
     * widthAt subtracts from it.
     */
    private int baseWidth = 5;
    /**
     * Weight given to the newest speed in the moving average.
     */
    private float smoothing = 0.2F;
    public float initialWidth = 100.0F;
    public float minWidth = 0.0F;
    public float maxWidth = 100.0F;
    public int pressurePercent = 100;
    public int widthPercent = 100;

    private Paint strokePaint;
    private Paint erasePaint;
    private TouchPoint lastPoint;
    private TouchPoint oldPoint;
    private TouchPoint newPoint;

    private float prevWidth;
    private float avgSpeed;

    // walks a quadratic curve from start through control to end, drawing points of interpolated width
    private void drawSegment(Canvas canvas, Canvas maskCanvas, TouchPoint start, TouchPoint control, TouchPoint end, Paint paint, float startWidth, float endWidth){

        // About 100 steps per segment; t 0 is skipped since it repeats the previous segment's end.
        for (float t = 0.0f; t < 1.0F; t += 0.01D){
            float ax = lerp(start.x, control.x, t);
            float ay = lerp(start.y, control.y, t);
            float bx = lerp(control.x, end.x, t);
            float by = lerp(control.y, end.y, t);
            float x = lerp(ax, bx, t);
            float y = lerp(ay, by, t);
            // Linear width blend: startWidth 4 and endWidth 8 give 6 at t 0.5.
            float width = (endWidth - startWidth) * t + startWidth;
            System.out.println("----------------:"+width);
            paint.setStrokeWidth(width);
            // The erase width follows the stroke so the mask clears the same footprint as the
            // drawn point.
            erasePaint.setStrokeWidth(width);
            if (t != 0.0F)
            {
                canvas.drawPoint(x,y,paint);
                if (maskCanvas != null) {
                    maskCanvas.drawPoint(x, y, erasePaint);
                }
            }
        }

    }

    /**
     * Callers here pass zero offset, so the result is baseWidth.
     */
    private float widthAt(float offset) {
        return baseWidth - offset;
    }
    private float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    private TouchPoint midPoint(TouchPoint first, TouchPoint second)
    {
        return new TouchPoint((first.x + second.x) / 2.0F, (first.y + second.y) / 2.0F, (first.time + second.time) / 2L);
    }

    public VariableWidthBrush(Context context) {
        this.context = context;

        // Truncated to whole pixels; startStroke replaces it.
        baseWidth = (int)context.getResources().getDimension(DimenRes.penStrokeWidth);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(baseWidth);
        strokePaint.setDither(true);

        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        erasePaint.setDither(true);

        // minWidth and maxWidth bound the range that widthPercent picks from in startStroke.
        initialWidth = context.getResources().getDimension(DimenRes.penStrokeWidth);
        minWidth = context.getResources().getDimension(DimenRes.penMinWidth);
        maxWidth = context.getResources().getDimension(DimenRes.penMaxWidth);
    }

    @Override
    public void setColor(int color)
    {
        this.color = color;
        if (color == 0) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        } else {
            strokePaint.setXfermode(null);

            strokePaint.setColor(color);
        }
    }

    @Override
    public void setTexture(String assetPath)
    {
    }

    @Override
    public void startStroke(float x, float y)
    {
        // Example: minWidth 2, maxWidth 12, widthPercent 50 gives 7; baseWidth truncates, so 7.5
        // would become 7 while the paint keeps 7.5.
        strokePaint.setStrokeWidth(minWidth + (maxWidth - minWidth) * (widthPercent / 100.0F));
        baseWidth = (int)(minWidth + (maxWidth - minWidth) * (widthPercent / 100.0F));
        points.clear();
        samples.clear();
        path.reset();
        TouchPoint p = new TouchPoint(x, y, System.currentTimeMillis());
        // All three history points share one object at touch-down, so the first segment collapses
        // onto the start point.
        newPoint = p;
        lastPoint = p;
        oldPoint = p;
        // Width the first segment starts from; later segments start from the previous segment's
        // end width.
        prevWidth = widthAt(0.0f);

    }

    @Override
    public void continueStroke(Canvas canvas, Canvas maskCanvas, float x, float y)
    {

        // The shift runs before the null check, so a brush never started has its history seeded by
        // startStroke instead of drawing.
        oldPoint = lastPoint;
        lastPoint = newPoint;
        if(lastPoint==null){
            this.startStroke(x, y);
            return;
        }
        TouchPoint p = new TouchPoint(x, y, System.currentTimeMillis());
        newPoint = p;
        // Called on the newer point so the time difference is positive as time advances.
        float speed = newPoint.speedTo(lastPoint);
        float weight = smoothing;
        float previousSpeed = avgSpeed;
        float width = widthAt(0.0f);
        TouchPoint p1 = midPoint(lastPoint,oldPoint);
        TouchPoint p2 = midPoint(newPoint,lastPoint);
                        // Curve from the midpoint of oldPoint and lastPoint, bent by lastPoint, to
                        // the midpoint of lastPoint and newPoint, with width going from prevWidth
                        // to width.
                        drawSegment(canvas, maskCanvas, p1, lastPoint, p2, strokePaint, prevWidth, width);
        // exponential moving average of the stroke speed
        avgSpeed = (speed * weight + (1.0F - weight) * previousSpeed);
        // Kept so the next segment starts at this width, keeping width continuous across joins.
        prevWidth = width;

    }

    @Override
    public void endStroke(Canvas canvas, Canvas maskCanvas, float x, float y)
    {
    }

    @Override
    public void release()
    {
    }
}
