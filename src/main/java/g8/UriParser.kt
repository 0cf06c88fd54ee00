package g8

import android.net.Uri
import game.ScreenOrientation

/**
 * Reads a game URI, as the store builds it:
 * `iwawainstant://game?package=<package>&lang=<language>&orientation=<sensor|portrait|landscape>`,
 * optionally with `device=<device id>`, `instant=true` and `path=<game folder>`.
 */
object UriParser {
    fun packageName(uri: Uri): String? = uri.getQueryParameter("package")

    fun deviceId(uri: Uri): String? = uri.getQueryParameter("device")

    fun isInstant(uri: Uri): Boolean = uri.getBooleanQueryParameter("instant", false)

    fun orientation(uri: Uri): ScreenOrientation =
        ScreenOrientation.values().firstOrNull {
            it.name.equals(uri.getQueryParameter("orientation"), ignoreCase = true)
        } ?: ScreenOrientation.Landscape

    fun path(uri: Uri): String? = uri.getQueryParameter("path")
}
