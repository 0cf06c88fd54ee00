package g8

import android.graphics.Point
import android.view.WindowManager
import java.util.Locale

object DisplayUtils {
    /** The language tag the servers take, for example "en" or "zh-CN". */
    fun languageOf(locale: Locale): String =
        if (locale.country.isEmpty()) locale.language else "${locale.language}-${locale.country}"

    /** The whole display, in pixels. */
    fun getDisplayBounds(windowManager: WindowManager): Point =
        Point().also { @Suppress("DEPRECATION") windowManager.defaultDisplay.getRealSize(it) }

    /** The part of the display the app may use, in pixels. */
    fun getDisplaySize(windowManager: WindowManager): Point =
        Point().also { @Suppress("DEPRECATION") windowManager.defaultDisplay.getSize(it) }
}
