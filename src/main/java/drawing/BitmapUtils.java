/*
 * Bitmap helpers: distance gives the straight-line gap between two points via hypot, and
 * scaleBitmap redraws a bitmap into a new ARGB_8888 bitmap scaled uniformly, with bitmap filtering
 * and a set alpha.
 */
package drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

public class BitmapUtils
{
    public static float distance(float x1, float y1, float x2, float y2) {
        return hypot (x1 - x2, y1 - y2);
    }

    static float hypot(float x, float y) {
        return (float)Math.sqrt(x*x + y*y);
    }

    public static Bitmap scaleBitmap(Bitmap source, float scale, int alpha, boolean recycleSource) {
        System.out.println("scale----:"+scale);
        // Output sizes are truncated toward zero: a 200-pixel width at scale 0.3 gives 60.
        Bitmap scaled = Bitmap.createBitmap((int) (source.getWidth() * scale), (int) (source.getHeight() * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(alpha);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        canvas.drawBitmap(source, matrix, paint);
        canvas.setBitmap(null);
        // The source is recycled only on request, and only after it has been drawn.
        if (recycleSource)
            source.recycle();

        return scaled;


    }
}
