/*
 * Opens a context for the overlay package so its resources can be read. Any failure is printed and
 * yields null.
 */
package app.config

import android.content.Context

internal fun Context.createOverlayContext(): Context? {
    return try {
        createPackageContext(
            "com.ralnoro.iwawa.iwawadrawoverlay",
            Context.CONTEXT_IGNORE_SECURITY
        )
    } catch (e: Exception) {
        println("-0--------------：" + e.message)
        null
    }
}
