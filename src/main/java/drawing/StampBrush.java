/*
 * Draws strokes by repeatedly stamping a tinted bitmap along smoothed curves. loadStamp decodes
 * the stamp drawable, scales it by hardness between dimension limits and tints it with tintBitmap.
 * startStroke seeds three history points with the touch position; each continueStroke shifts them
 * along and hands stampSegment a quadratic curve between midpoints of consecutive touches, so that
 * successive segments join end to end. stampSegment draws the stamp only where it has moved far
 * enough from the last stamp, which is tracked in stampPoint across calls.
 */
package drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import res.DimenRes;
import res.DrawableRes;
import com.ralnoro.iwawadraw.application.BaseApplication;

public class StampBrush extends Brush
{
    /**
     * Tinted, scaled stamp; stampSegment reads its width, so it must be non-null while drawing,
     * and release sets it to null.
     */
    Bitmap stamp = null;
    public float sizeMax = 100.0F;
    public float sizeMin = 0.0F;
    public float widthMax = 100.0F;
    public int alpha = 100;
    /**
     * Read as a percentage in loadStamp: 0 gives a stamp sizeMin wide, 100 gives widthMax.
     */
    public int hardness = 40;
    public Context context = null;
    Matrix matrix = new Matrix();
    /**
     * Position of the last drawn stamp; kept across segments and strokes, since startStroke does
     * not reset it, so spacing carries over.
     */
    protected TouchPoint stampPoint = new TouchPoint(0.0F, 0.0F);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected TouchPoint lastPoint;

    protected TouchPoint oldPoint;
    protected TouchPoint anchorPoint = new TouchPoint(0.0F, 0.0F);
    private TouchPoint curPoint;
    /**
     * Averages coordinates and times; curves run between such midpoints so each one starts exactly
     * where the previous one ended.
     */
    private TouchPoint midPoint(TouchPoint first, TouchPoint second){
        return new TouchPoint((first.x+second.x)/2.0F, (first.y+second.y)/2.0F, (first.time+second.time)/2L);
    }

    public StampBrush(Context context) {
        this.context = context;

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setDither(true);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        erasePaint.setDither(true);

        // Loads the stamp in a preset pen color so the brush can draw before setColor is called.
        loadStamp(BaseApplication.penColors[2]);
    }

    @Override
    public void startStroke(float x, float y){

        // All three history points start at the touch-down position, so the first continueStroke
        // curves out from that point.
        lastPoint = new TouchPoint(x, y, System.currentTimeMillis());
        oldPoint = new TouchPoint(x, y, System.currentTimeMillis());
        curPoint = new TouchPoint(x, y, System.currentTimeMillis());
    }

    @Override
    public void continueStroke(Canvas canvas, Canvas maskCanvas, float x, float y) {
        // A brush that never saw startStroke treats this move as its start and draws nothing.
        if(oldPoint!=null && lastPoint!=null && curPoint!=null){
            oldPoint = lastPoint;
            lastPoint = curPoint;
            System.out.println("oldPoint--------------:"+oldPoint);
            System.out.println("lastPoint--------------:"+lastPoint);
            System.out.println("curPoint--------------:"+curPoint);

            curPoint = new TouchPoint(x, y, System.currentTimeMillis());
            TouchPoint p1 = midPoint(lastPoint, oldPoint);
            TouchPoint  p2 = midPoint(curPoint,lastPoint);
            // Example: touches at x 0, 10, 20 give a curve from 5 to 15 bent by 10. The width
            // arguments only set strokePaint's stroke width, which drawBitmap does not use.
            stampSegment(canvas, maskCanvas, p1, lastPoint, p2, 20.0f, 20.0f);
        }else{
            this.startStroke(x, y);
            return;
        }

    }

    @Override
    public void endStroke(Canvas canvas, Canvas maskCanvas, float x, float y)
    {
    }

    @Override
    public void release() {
        if (stamp != null) {
            stamp.recycle();
            stamp = null;
        }
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        // Zero makes the stamp erase via DST_OUT; any other color clears the transfer mode,
        // dropping the SRC_IN set in the constructor, and rebuilds the stamp in that color.
        if (color == 0) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        } else {
            strokePaint.setXfermode(null);
            loadStamp(color);
        }
    }

    @Override
    public void setTexture(String assetPath) {
    }

    // scales each RGB channel by the target color, keeping alpha
    public Bitmap tintBitmap(Bitmap source, int color)
    {
        Bitmap tinted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tinted);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        Paint paint = new Paint();
        // Each diagonal entry is the channel value over 255, so red 128 halves the red channel and
        // a white source pixel becomes exactly the target color.
        float[] colorMatrixValues = { red / 255.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, green / 255.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, blue / 255.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F };
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.set(colorMatrixValues);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrixValues));
        canvas.drawBitmap(source, new Matrix(), paint);
        return tinted;
    }

    // walks a quadratic curve from start through control to end, stamping the bitmap at spaced steps
    public void stampSegment(Canvas canvas, Canvas maskCanvas, TouchPoint start, TouchPoint control, TouchPoint end, float startWidth, float endWidth){

        // About 100 samples per segment; t 0 is skipped because it repeats the previous segment's
        // end point.
        for (float t = 0.0f; t < 1.0F; t += 0.01D){
            float ax = lerp(start.x, control.x, t);
            float ay = lerp(start.y, control.y, t);
            float bx = lerp(control.x, end.x, t);
            float by = lerp(control.y, end.y, t);
            // Interpolating between the two lerped points gives the quadratic Bézier point at t.
            float x = lerp(ax, bx, t);
            float y = lerp(ay, by, t);
            float width = (endWidth - startWidth) * t + startWidth;
            strokePaint.setStrokeWidth(width);
            int stampWidth = stamp.getWidth();
            int stampHeight = stamp.getWidth();
            if (t != 0.0F)
            {
                matrix.reset();
                matrix.postTranslate(x - stampWidth / 2, y - stampHeight / 2 );
                TouchPoint previous = stampPoint;
                // Spacing rule: draw only beyond one eighth of the stamp width, in integer
                // division, from the last stamp; a 64-pixel stamp gives 8 pixels.
                if (BitmapUtils.distance(previous.x, previous.y, x, y) > stamp.getWidth() / 8) {
                    canvas.drawBitmap(stamp, matrix,  strokePaint);
                    stampPoint.x = x;
                    stampPoint.y = y;
                }
            }
        }

    }

    protected float lerp(float from, float to, float fraction)
    {
        return from + (to - from) * fraction;
    }

    public void loadStamp(int color)        {
        // Limits are reread from resources on each load, overwriting any values set on these
        // public fields.
        sizeMax = context.getResources().getDimension(DimenRes.stampSizeMax);
        sizeMin = context.getResources().getDimension(DimenRes.stampSizeMin);
        widthMax = context.getResources().getDimension(DimenRes.stampWidthMax);

        Bitmap source = BitmapFactory.decodeResource(context.getResources(), DrawableRes.stamp);
        // Target width is hardness percent of the way from sizeMin to widthMax, divided by the
        // source width to get a scale. Example: hardness 40, sizeMin 10, widthMax 60 gives 30
        // pixels, so a 300-pixel source scales by 0.1.
        Bitmap scaled = BitmapUtils.scaleBitmap(source, (hardness / 100.0F * (widthMax - sizeMin) + sizeMin) / source.getWidth(), 255, false);
        stamp = tintBitmap(scaled, color);
        // The intermediate copy is recycled because tintBitmap drew it into a separate bitmap.
        if (scaled != null)
            scaled.recycle();
    }
}
