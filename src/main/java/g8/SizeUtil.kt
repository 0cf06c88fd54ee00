package g8

import android.content.res.Resources

/** Converts between the screen's pixels and dp. */
object SizeUtil {
    fun toDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    fun toPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
