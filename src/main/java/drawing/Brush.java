/*
 * Stroke contract shared by the brushes: startStroke begins a stroke, each continueStroke draws
 * onto a canvas and, where given, a mask canvas, and endStroke closes it.
 */
package drawing;

import android.graphics.Canvas;

public abstract class Brush
{
    public int color = 0;


    public abstract void setColor(int color);

    public abstract void setTexture(String assetPath);

    public abstract void startStroke(float x, float y);

    public abstract void continueStroke(Canvas canvas, Canvas maskCanvas, float x, float y);

    public abstract void endStroke(Canvas canvas, Canvas maskCanvas, float x, float y);

    public abstract void release();
}
