/*
 * Draws the stick from a JoystickHandler's state: a faint ring at the handler's centre and radius,
 * and a brighter, smaller circle offset by the handler's knob. Nothing is drawn until
 * setJoystickHandler is called.
 */
package z7

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** The on-screen stick over the game: a base ring and a knob that follows the finger. */
class VirtualJoystickView(context: Context) : View(context) {
    private var joystickHandler: JoystickHandler? = null
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 255, 255, 255) }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(200, 255, 255, 255) }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun setJoystickHandler(handler: JoystickHandler) {
        this.joystickHandler = handler
    }

    override fun onDraw(canvas: Canvas) {
        val handler = joystickHandler ?: return
        val x = handler.centerX()
        val y = handler.centerY()
        canvas.drawCircle(x, y, handler.radius(), basePaint)
        // The knob's radius is the ring's radius divided by 2.5, so a ring of radius 90 gets a
        // knob of 36.
        canvas.drawCircle(x + handler.knob.x, y + handler.knob.y, handler.radius() / 2.5f, knobPaint)
    }
}
