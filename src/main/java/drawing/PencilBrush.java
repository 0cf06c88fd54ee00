package drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import res.DimenRes;

/**
 * The pencil: a thin solid line in the chosen colour, smoothed through the midpoints of the touch
 * points. Colour 0 erases (DST_OUT).
 */
public class PencilBrush extends Brush {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawing;
    private float prevX, prevY;
    private float midX, midY;

    public PencilBrush(Context context) {
        float width = context.getResources().getDimension(DimenRes.pencilStrokeWidth);
        for (Paint paint : new Paint[]{strokePaint, erasePaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(width);
        }
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        strokePaint.setXfermode(color == 0 ? new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) : null);
        strokePaint.setColor(color == 0 ? Color.BLACK : color);
    }

    /** The pencil has no texture. */
    @Override
    public void setTexture(String assetPath) {
    }

    @Override
    public void startStroke(float x, float y) {
        drawing = true;
        prevX = midX = x;
        prevY = midY = y;
    }

    @Override
    public void continueStroke(Canvas canvas, Canvas maskCanvas, float x, float y) {
        if (!drawing) {
            startStroke(x, y);
            return;
        }
        // the curve runs from the last midpoint to the new one, bending at the last touch point
        Path segment = new Path();
        segment.moveTo(midX, midY);
        midX = (prevX + x) / 2f;
        midY = (prevY + y) / 2f;
        segment.quadTo(prevX, prevY, midX, midY);
        prevX = x;
        prevY = y;
        draw(canvas, maskCanvas, segment);
    }

    @Override
    public void endStroke(Canvas canvas, Canvas maskCanvas, float x, float y) {
        if (drawing) {
            Path segment = new Path();
            segment.moveTo(midX, midY);
            segment.lineTo(x, y);
            draw(canvas, maskCanvas, segment);
        }
        drawing = false;
    }

    private void draw(Canvas canvas, Canvas maskCanvas, Path segment) {
        canvas.drawPath(segment, strokePaint);
        if (maskCanvas != null) {
            maskCanvas.drawPath(segment, erasePaint);
        }
    }

    @Override
    public void release() {
        drawing = false;
    }
}
