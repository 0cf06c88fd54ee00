package link

import android.net.Uri

/**
 * The game URI GameLauncherActivity reads:
 * `iwawainstant://game?package=<package>&lang=<language>&orientation=<sensor|portrait|landscape>`.
 */
object GameLinks {
    fun build(packageName: String, lang: String?, orientation: String): Uri =
        Uri.Builder().scheme("iwawainstant").authority("game")
            .appendQueryParameter("package", packageName)
            .apply { if (lang != null) appendQueryParameter("lang", lang) }
            .appendQueryParameter("orientation", orientation)
            .build()
}
