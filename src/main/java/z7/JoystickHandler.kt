package z7

import android.app.Activity
import android.graphics.PointF
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/**
 * Turns the on-screen stick's touches (and a game controller's stick) into the game's direction
 * keys: a key is down while the stick leans that way past the dead zone, diagonals press two.
 */
class JoystickHandler(private val activity: Activity) :
    View.OnKeyListener, View.OnTouchListener, View.OnGenericMotionListener {

    /** Centre x, centre y and radius, in percent of the view's width, height and shorter side. */
    private var layout = intArrayOf(20, 75, 15)
    private var view: View? = null
    private var tracking = false
    private val pressed = mutableSetOf<Int>()
    private var downTime = 0L

    /** Where the knob is, relative to the centre, in pixels. */
    val knob = PointF()

    fun setLayout(layoutId: Int) {
        layout = activity.resources.getIntArray(layoutId)
    }

    fun attachTo(view: View) {
        this.view = view
    }

    fun centerX(): Float = (view?.width ?: 0) * layout[0] / 100f

    fun centerY(): Float = (view?.height ?: 0) * layout[1] / 100f

    fun radius(): Float = min(view?.width ?: 0, view?.height ?: 0) * layout[2] / 100f

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean = false

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val dx = event.x - centerX()
        val dy = event.y - centerY()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Touches away from the stick go on to the game.
                if (hypot(dx, dy) > radius() * 1.5f) return false
                tracking = true
                lean(dx, dy)
            }
            MotionEvent.ACTION_MOVE -> if (tracking) lean(dx, dy)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracking = false
                lean(0f, 0f)
            }
        }
        return tracking || event.actionMasked == MotionEvent.ACTION_UP
    }

    override fun onGenericMotion(v: View, event: MotionEvent): Boolean {
        if (event.source and InputDevice.SOURCE_JOYSTICK != InputDevice.SOURCE_JOYSTICK) return false
        lean(event.getAxisValue(MotionEvent.AXIS_X) * radius(), event.getAxisValue(MotionEvent.AXIS_Y) * radius())
        return true
    }

    private fun lean(dx: Float, dy: Float) {
        val radius = radius()
        val distance = hypot(dx, dy)
        val scale = if (distance > radius && distance > 0) radius / distance else 1f
        knob.set(dx * scale, dy * scale)
        val dead = radius * 0.4f
        val keys = mutableSetOf<Int>()
        if (knob.x > dead) keys += KeyEvent.KEYCODE_DPAD_RIGHT
        if (knob.x < -dead) keys += KeyEvent.KEYCODE_DPAD_LEFT
        if (knob.y > dead) keys += KeyEvent.KEYCODE_DPAD_DOWN
        if (knob.y < -dead) keys += KeyEvent.KEYCODE_DPAD_UP
        for (key in pressed - keys) send(KeyEvent.ACTION_UP, key)
        for (key in keys - pressed) send(KeyEvent.ACTION_DOWN, key)
        pressed.clear()
        pressed += keys
        view?.invalidate()
    }

    private fun send(action: Int, keyCode: Int) {
        val now = SystemClock.uptimeMillis()
        if (action == KeyEvent.ACTION_DOWN) downTime = now
        activity.dispatchKeyEvent(KeyEvent(downTime, now, action, keyCode, 0))
    }
}
