/*
 * Draws smooth strokes with a solid color or a repeating bitmap texture read from the app's
 * assets. startStroke begins a Path, continueStroke appends a quadratic segment and redraws the
 * whole path on the canvas, and on the mask canvas with an erasing paint, while endStroke drops
 * the path. setColor and setTexture both reconfigure the single stroke paint, so whichever runs
 * last decides the look.
 */
package drawing;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import res.DimenRes;

import java.io.IOException;
import java.io.InputStream;

public class TextureBrush extends Brush
{
    public float strokeScale = 0.0f;
    public Context context = null;

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = null;
    private float prevX;
    private float prevY;
    private float ctrlX;
    private float ctrlY;
    protected TouchPoint lastPoint = new TouchPoint(0.0f, 0.0f);

    public TextureBrush(Context context) {
        this.context = context;

        // Width is fixed at construction from a dimension resource, truncated to whole pixels, and
        // shared by both paints.
        int strokeWidth = (int)context.getResources().getDimension(DimenRes.textureStrokeWidth);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setDither(true);

        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeWidth(strokeWidth);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        erasePaint.setDither(true);
    }

    /**
     * Returns null when the asset cannot be opened, read or decoded; try-with-resources closes the
     * stream either way.
     */
    private Bitmap loadTexture(String assetPath) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;

        try (InputStream stream = assetManager.open(assetPath)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        // Zero makes strokes erase via DST_OUT and leaves any texture shader in place; other
        // colors drop the shader so the plain color shows.
        if (color == 0) {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        } else {
            strokePaint.setXfermode(null);

            strokePaint.setShader(null);

            strokePaint.setColor(color);
        }
    }

    @Override
    public void setTexture(String assetPath) {
        color = -1;
        // Clearing the transfer mode undoes an earlier eraser setColor(0).
        strokePaint.setXfermode(null);

        Bitmap texture = loadTexture(assetPath);
        // REPEAT tiling in both directions anchors the pattern to canvas coordinates rather than
        // to the stroke.
        Shader shader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        strokePaint.setShader(shader);
    }

    @Override
    public void startStroke(float x, float y) {
        path = new Path();
        path.moveTo(x, y);
        // Control and previous point both start at the touch-down position.
        ctrlX = (this.prevX = x);
        ctrlY = (this.prevY = y);
    }

    @Override
    public void continueStroke(Canvas canvas, Canvas maskCanvas, float x, float y) {
        if (path == null) {
            startStroke(x, y);
            return;
        }
        // Example on x: start 0, then moves to 10 and 20 append curves ending at 5 and then 15
        // with control 10, so each segment ends halfway between two touches.
        ctrlX = prevX;
        ctrlY = prevY;
        prevX = x;
        prevY = y;
        // smooth the stroke by curving through the midpoint of the last two touch points
        path.quadTo(ctrlX, ctrlY, (prevX + ctrlX) / 2.0f, (prevY + ctrlY) / 2.0f);

        // The whole path is drawn on every move, so earlier segments are painted again each time;
        // the mask is erased along the same path.
        canvas.drawPath(path, strokePaint);
        if (maskCanvas != null) maskCanvas.drawPath(path, erasePaint);

    }

    @Override
    public void endStroke(Canvas canvas, Canvas maskCanvas, float x, float y) {
        // With the path cleared, a continueStroke arriving without startStroke begins a fresh
        // stroke.
        path = null;
    }

    @Override
    public void release() {
    }
}
