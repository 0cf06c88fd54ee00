package download

import android.content.Context
import tasks.DownloadTasks

/** The saved download tasks of game files, by key. */
class Downloader(context: Context) {
    private val preferences = context.getSharedPreferences("download_tasks", Context.MODE_PRIVATE)

    fun findTask(key: String): DownloadTasks.Task? =
        if (!preferences.contains("$key.id")) null
        else DownloadTasks.Task.newBuilder()
            .setDownloadId(preferences.getLong("$key.id", 0))
            .setVersionCode(preferences.getInt("$key.version", 0))
            .build()

    fun saveTask(key: String, task: DownloadTasks.Task) {
        preferences.edit().putLong("$key.id", task.downloadId).putInt("$key.version", task.versionCode).apply()
    }

    fun removeTask(key: String) {
        preferences.edit().remove("$key.id").remove("$key.version").apply()
    }
}
