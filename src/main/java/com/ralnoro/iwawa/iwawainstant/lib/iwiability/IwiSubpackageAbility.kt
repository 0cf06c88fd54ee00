/*
 * Handles script requests to load a named subpackage. If the manifest lists it and its root
 * directory already exists under the game root, success and complete are sent at once. Otherwise
 * it fetches download info, reuses, waits for or drops a recorded DownloadManager task, and
 * enqueues a download. The download is polled each second to report progress, then the file is
 * renamed, unzipped into the subpackage root and the result is reported. activate must run before
 * any request, because it sets the JSON instance, the activity and the coroutine scope; pollers
 * are kept by download id so a second request for a running download waits instead of enqueuing
 * again.
 */
package com.ralnoro.iwawa.iwawainstant.lib.iwiability

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.annotation.Keep
import androidx.core.net.toFile
import androidx.core.net.toUri
import com.cocos.lib.JsbBridgeWrapper
import com.ralnoro.iwawa.iwawainstant.lib.ui.IwiGameActivity
import events.DownloadProgress
import events.LoadRequest
import events.SubpackageComplete
import events.SubpackageFailure
import download.DownloadStatus
import download.DownloadStatusQuery
import dagger.hilt.android.EntryPointAccessors
import di.DownloadEntryPoint
import tasks.DownloadTasks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import util.ZipUtils

/**
 * The object keeps the Activity in a static field until deactivate clears it.
 */
@SuppressLint("StaticFieldLeak")
object IwiSubpackageAbility: IwiAbilityInterface {

    /**
     * Makes repeated activate or deactivate calls no-ops until the state flips.
     */
    private var isInitialized = false

    /**
     * Every event is encoded through json!!, so a request handled after deactivate throws a
     * NullPointerException.
     */
    private var json: Json? = null

    private var activity: Activity? = null
    /**
     * A SupervisorJob keeps one failed coroutine from cancelling the others. activate replaces the
     * scope, because a cancelled scope can no longer launch.
     */
    private var scope = CoroutineScope(SupervisorJob())
    /** The poller of each download, by download id. */
    private val pollers = mutableMapOf<Long, Job>()
    private val bridge = JsbBridgeWrapper.getInstance()

    override val name: String
        get() = "iwiSubpackage"

    override val version: String
        get() = "1.0.0"

    /**
     * Cancelling the scope stops pending loads and all pollers. The pollers map is not cleared,
     * but its cancelled Jobs are no longer active, so loadSubpackage treats them as absent.
     */
    override fun deactivate() {
        if (!isInitialized) return
        scope.cancel()
        unregisterListener()
        json = null
        activity = null
        isInitialized = false
    }

    override fun activate(activity: Activity, json: Json) {
        if (isInitialized) return
        this.json = json
        this.activity = activity
        scope = CoroutineScope(SupervisorJob())
        isInitialized = true
        registerListener()
    }

    /**
     * The payload is the raw JSON string from script, decoded in handleLoadRequest.
     */
    private fun registerListener() {
        bridge.addScriptEventListener("_iwiSubpackageAbility.loadSubpackage") { paramJson ->

            handleLoadRequest(paramJson)
        }
    }

    private fun unregisterListener() {
        bridge.removeAllListenersForEvent("_iwiSubpackageAbility.loadSubpackage")
    }

    /**
     * Script always receives fail before complete for the same request id. errorCode stays 0
     * unless a DownloadManager reason is passed.
     */
    private fun dispatchFailure(requestId: String, errorCode: Int = 0, errorMessage: String? = null) {
        val failureEvent = SubpackageFailure(requestId, errorCode, errorMessage)
        val failureJson = json!!.encodeToString(SubpackageFailure.serializer(), failureEvent)
        bridge.dispatchEventToScript("_iwiSubpackageAbility.fail", failureJson)
        val completeEvent = SubpackageComplete(requestId)
        val completeJson = json!!.encodeToString(SubpackageComplete.serializer(), completeEvent)
        bridge.dispatchEventToScript("_iwiSubpackageAbility.complete", completeJson)
    }

    /**
     * The decoder accepts a JSON null, which is ignored without any event. If decoding throws,
     * loadRequest is still null, so no failure can be sent because there is no request id.
     */
    private fun handleLoadRequest(arg: String) {
        var loadRequest: LoadRequest? = null

        try {
            loadRequest = json!!.decodeFromString(LoadRequest.serializer().nullable, arg)
            if (loadRequest != null) {
                if (loadRequest.subpackageName.isEmpty()) {
                    dispatchFailure(loadRequest.requestId, errorMessage = "Subpackage name can not be null.")
                    return;
                }
                loadSubpackage(loadRequest)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            loadRequest?.let {
                dispatchFailure(loadRequest.requestId, errorMessage = e.message)
            }
        }
    }

    /**
     * The fast path needs a non-empty game root, a manifest entry with the requested name, and an
     * existing root directory. A listed subpackage whose directory is missing is downloaded. An
     * unlisted one is also downloaded, but its unpack later fails.
     */
    private fun loadSubpackage(loadRequest: LoadRequest) {
        if (IwiGameActivity.gameRoot.isNotEmpty()) {
            val subpackages = IwiGameActivity.manifest?.subpackages
            val subpackage = subpackages?.find { subpackage -> subpackage.name == loadRequest.subpackageName }
            if (subpackage != null && File(IwiGameActivity.gameRoot, subpackage.root).exists()) {
                val successEvent = SubpackageComplete(requestId = loadRequest.requestId)
                val successJson = json!!.encodeToString(SubpackageComplete.serializer(), successEvent)
                bridge.dispatchEventToScript("_iwiSubpackageAbility.success", successJson)
                bridge.dispatchEventToScript("_iwiSubpackageAbility.complete", successJson)
                return;
            }
        }

        // Any exception in fetching info, task handling or enqueuing is caught below and reported
        // as a failure for this request.
        scope.launch(Dispatchers.Main) {
            try {
                val entryPoint = EntryPointAccessors.fromApplication(activity!!.applicationContext,
                    DownloadEntryPoint::class.java)
                val subpackageInfoProvider = entryPoint.getInfoProvider()
                val subpackageDownloader = entryPoint.getDownloader()
                val downloadManager = activity!!.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                val subpackageInfo = subpackageInfoProvider.fetchInfo(IwiGameActivity.gamePackageName,
                    loadRequest.subpackageName, IwiGameActivity.gameVersionCode)
                // Tasks are keyed by name and version, e.g. name "maps" and version "2" give
                // "maps:2", so each version has its own record.
                val downloadTaskKey = "${subpackageInfo.name}:${subpackageInfo.version}"
                var downloadTask = subpackageDownloader.findTask(downloadTaskKey)

                println("subpackageInfo: $subpackageInfo")

                if (downloadTask != null) {
                    println("downloadTask: $downloadTask")
                    // A recorded task with an older versionCode is cancelled and forgotten, and
                    // control falls through to a fresh enqueue.
                    if (downloadTask.versionCode < subpackageInfo.versionCode) {
                        downloadManager.remove(downloadTask.downloadId)
                        subpackageDownloader.removeTask(downloadTaskKey)
                    } else {
                        // A download that another request polls already is waited for, and this
                        // request then starts over.
                        val poller = pollers[downloadTask.downloadId]
                        if (poller != null && poller.isActive) {
                            // The poller also runs the unpack, so after join the retry usually
                            // takes the fast path. If that unpack failed, the task is examined
                            // again.
                            poller.join()
                            loadSubpackage(loadRequest)
                            return@launch
                        }
                        val downloadStatus = DownloadStatusQuery.query(downloadManager, downloadTask.downloadId)
                        // A download that is still known and has neither failed nor finished (its
                        // file is moved away when unpacked) gets a new poller instead of a second
                        // enqueue.
                        if (downloadStatus != null && downloadStatus.status != DownloadManager.STATUS_FAILED
                            && downloadStatus.status != DownloadManager.STATUS_SUCCESSFUL) {
                            observeDownloadStatus(
                                loadRequest.subpackageName,
                                downloadTask.downloadId,
                                loadRequest.requestId
                            )
                            return@launch
                        } else {
                            // A failed, finished or unknown download is cancelled and forgotten,
                            // and control falls through to a fresh enqueue.
                            downloadManager.remove(downloadTask.downloadId)
                            subpackageDownloader.removeTask(downloadTaskKey)
                        }
                    }
                }

                val downloadUrl = subpackageInfo.url
                // This check comes after the task handling, so any stale task has already been
                // removed before this failure is reported.
                if (downloadUrl.isNullOrEmpty()) {
                    dispatchFailure(loadRequest.requestId, errorMessage = "Download url is null.")
                    return@launch
                }

                // The last URL segment names the file. For example, name "maps" and a URL ending
                // in "/b.zip" give "iwawainstant/.download/maps.b.zip.download" under the app's
                // external files directory.
                val fileName = downloadUrl.substringAfterLast("/")
                val request = DownloadManager.Request(Uri.parse(subpackageInfo.url))
                val downloadId = downloadManager.enqueue(
                    request
                        .setDestinationInExternalFilesDir(
                            activity!!, null, "iwawainstant/.download/${subpackageInfo.name}.$fileName.download"
                        )
                )

                // The saved task lets later requests find this download id and compare
                // versionCodes.
                downloadTask = DownloadTasks.Task.newBuilder()
                    .setDownloadId(downloadId)
                    .setVersionCode(subpackageInfo.versionCode)
                    .build()
                subpackageDownloader.saveTask(downloadTaskKey, downloadTask)

                observeDownloadStatus(
                    loadRequest.subpackageName,
                    downloadId,
                    loadRequest.requestId
                )
            } catch (e: Exception) {
                dispatchFailure(loadRequest.requestId, errorMessage = e.message)
            }
        }
    }

    /**
     * downloadPath is the local URI string that DownloadManager reports for the finished download.
     */
    private fun unpackSubpackage(subpackageName: String, downloadPath: String?, requestId: String) {
        if (downloadPath.isNullOrEmpty()) {
            dispatchFailure(requestId, errorMessage = "Subpackage destination is null.")
            return;
        }

        try {
            val subpackageInfo = IwiGameActivity.manifest?.subpackages?.find {
                it.name == subpackageName
            }
            if (subpackageInfo == null) {
                dispatchFailure(requestId, errorMessage = "Can not find subpackage info in manifest.")
                return;
            }

            val downloadUri = downloadPath.toUri()
            val downloadFile = downloadUri.toFile()

            // Every ".download" occurrence is removed. For example,
            // ".../iwawainstant/.download/maps.b.zip.download" becomes
            // ".../iwawainstant//maps.b.zip", which File resolves to
            // ".../iwawainstant/maps.b.zip", outside the download folder.
            val destFilePath = downloadFile.absolutePath.replace(".download", "")
            val destFile = File(destFilePath)
            if (destFile.exists()) {
                destFile.delete()
            }
            // If the renamed file is missing, opening the stream below throws and the catch
            // reports an unpack failure.
            downloadFile.renameTo(destFile)

            val destFileInputStream = FileInputStream(destFile)
            destFileInputStream.use { stream ->
                val unpackDir = resolveInsideRoot(IwiGameActivity.gameRoot, subpackageInfo.root)
                println("unpackDir: ${unpackDir.absolutePath}, root: ${subpackageInfo.root}")
                // An older unpacked copy is removed first, so files from different versions do not
                // mix.
                if (unpackDir.exists()) {
                    unpackDir.deleteRecursively()
                }
                // A half-unpacked directory is removed, so a later request does not take it for
                // the subpackage.
                runCatching { ZipUtils.unzip(stream, unpackDir) }
                    .onFailure { unpackDir.deleteRecursively() }.getOrThrow()
            }
            // The archive is deleted only after a successful unzip. A failed unzip rethrows and
            // leaves the archive in place.
            destFile.delete()

            val successEvent = SubpackageComplete(requestId = requestId)
            val successJson = json!!.encodeToString(SubpackageComplete.serializer(), successEvent)
            bridge.dispatchEventToScript("_iwiSubpackageAbility.success", successJson)
            bridge.dispatchEventToScript("_iwiSubpackageAbility.complete", successJson)
        } catch (e: Exception) {
            dispatchFailure(requestId, errorMessage = "Unpack subpackage failed: ${e.message}")
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. For example, root "/g"
     * with child "../x" resolves to "/x" and throws. A child of "" or "." resolves to "/g" itself,
     * which lacks the "/g/" prefix and also throws.
     */
    private fun resolveInsideRoot(root: String, child: String): File {
        val rootDir = File(root, "").canonicalFile
        val target = File(root, child).canonicalFile
        // The separator suffix stops a sibling such as "/g2" from passing a check against "/g". A
        // root already ending in a separator, such as "/", is left as is.
        val prefix = if (rootDir.path.endsWith(File.separator)) rootDir.path else rootDir.path + File.separator
        if (!target.path.startsWith(prefix)) {
            throw IOException("Subpackage root is outside the game root: $child")
        }
        return target
    }

    /**
     * The Job is stored under the download id and replaces any earlier poller for that id. It runs
     * on the scope's default dispatcher.
     */
    private fun observeDownloadStatus(subpackageName: String, downloadId: Long, requestId: String) {
        pollers[downloadId] = scope.launch {

            val downloadManager = activity!!.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            var downloadStatus: DownloadStatus? = null

            // Poll the download every second and report progress until it finishes or fails
            do {
                downloadStatus = DownloadStatusQuery.query(downloadManager, downloadId)
                println("downloadStatus: $downloadStatus")
                val totalBytes = downloadStatus?.totalBytes ?: 0L

                // Progress is sent only once the total size is known. The percentage uses integer
                // division, e.g. 512 of 2048 bytes gives 25.
                if (totalBytes > 0) {
                    val downloadProgress = DownloadProgress(requestId, ((downloadStatus?.downloadedBytes ?: 0L) * 100 / totalBytes).toInt(), totalBytes, downloadStatus?.downloadedBytes ?: 0L)
                    val progressEventJson = json!!.encodeToString(DownloadProgress.serializer(), downloadProgress)
                    bridge.dispatchEventToScript("_iwiSubpackageAbility.progress", progressEventJson)
                }

                // A null status, such as for a download removed from DownloadManager, also ends
                // the loop and is reported below.
                if (downloadStatus == null || downloadStatus.status == DownloadManager.STATUS_FAILED || downloadStatus.status == DownloadManager.STATUS_SUCCESSFUL) {
                    break
                }

                delay(1000)
            } while(true)

            if (downloadStatus == null) {
                dispatchFailure(requestId, errorMessage = "Failed to get download status.")
            } else if (downloadStatus.status == DownloadManager.STATUS_SUCCESSFUL) {
                // The unpack runs inside the poller Job, so anyone joining the poller waits for
                // the unpack as well.
                unpackSubpackage(subpackageName, downloadStatus.localUri, requestId)
            } else {
                val reason = downloadStatus.reason
                // The DownloadManager reason code is passed as errorCode, with no message.
                dispatchFailure(requestId, errorCode = reason)
            }
        }
    }

    @Keep
    @JvmStatic
    fun getAbilityId(): String {
        return name
    }

    @Keep
    @JvmStatic
    fun getAbilityVersion(): String {
        return version
    }
}
