/*
 * Keeps one download record per package name in the private preferences file iwi_preferences, as
 * three longs under "<package>.id", ".total" and ".progress". load rebuilds a
 * DownloadProto.Download from them, save writes all three, and remove deletes all three.
 */
package b8

import android.content.Context
import proto.DownloadProto

/** The saved download of each game's package, by package name. */
class IwiPreferencesDataSource(context: Context) {
    private val preferences = context.getSharedPreferences("iwi_preferences", Context.MODE_PRIVATE)

    /**
     * Only the id key decides whether a record exists; if it does, a missing total or progress
     * reads as 0.
     */
    suspend fun load(packageName: String): DownloadProto.Download? =
        if (!preferences.contains("$packageName.id")) null
        else DownloadProto.Download.newBuilder()
            .setId(preferences.getLong("$packageName.id", 0))
            .setTotal(preferences.getLong("$packageName.total", 0))
            .setProgress(preferences.getLong("$packageName.progress", 0))
            .build()

    suspend fun save(packageName: String, download: DownloadProto.Download) {
        // apply() commits to memory at once and writes to disk in the background, so a load right
        // after sees the new values.
        preferences.edit()
            .putLong("$packageName.id", download.id)
            .putLong("$packageName.total", download.total)
            .putLong("$packageName.progress", download.progress)
            .apply()
    }

    suspend fun remove(packageName: String) {
        preferences.edit()
            .remove("$packageName.id")
            .remove("$packageName.total")
            .remove("$packageName.progress")
            .apply()
    }
}
