package download

/** A DownloadManager record: its status, the reason of a failure or pause, sizes and file. */
data class DownloadStatus(
    val status: Int,
    val reason: Int,
    val totalBytes: Long?,
    val downloadedBytes: Long?,
    val localUri: String?,
)
