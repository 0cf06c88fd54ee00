package events

import kotlinx.serialization.Serializable

/** The script asks for a sub-package of the running game. */
@Serializable
data class LoadRequest(val requestId: String, val subpackageName: String)

@Serializable
data class SubpackageFailure(val requestId: String, val errorCode: Int, val errorMessage: String?)

@Serializable
data class SubpackageComplete(val requestId: String)

/** Download progress: percent done, total and downloaded bytes. */
@Serializable
data class DownloadProgress(val requestId: String, val progress: Int, val totalBytes: Long, val downloadedBytes: Long)
