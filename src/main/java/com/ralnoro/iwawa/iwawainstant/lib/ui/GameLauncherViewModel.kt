/*
 * Prepares one game package for launch and reports progress to a UI through state flows.
 * onUriReceived sets the package, device id, instant flag, orientation and optional folder.
 * checkAndLaunch then tries a pending update, an installed folder, two preinstalled ipk copies and
 * a finished download, in that order, and asks the server via downloadGame only when none of them
 * exists. An ipk is unzipped into the games folder, and startGame reads its manifest before it
 * publishes launchState. Every failure sets a buttonState whose click runs checkAndLaunch again.
 */
package com.ralnoro.iwawa.iwawainstant.lib.ui

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import androidx.core.net.toFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import b8.IwiPreferencesDataSource
import com.cocos.lib.GlobalObject
import download.DownloadStatus
import g8.UriParser
import g8.defaultDevice
import g8.getDeviceId
import i8.GameManifest
import game.ScreenOrientation
import java.io.File
import k8.GameApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import proto.DownloadProto
import util.ZipUtils
import y7.StatusStrings

/**
 * If externalFilesDir is null, checkAndLaunch reports invalidGame. A null externalCacheDir makes
 * unpackGame resolve against the working directory.
 */
class GameLauncherViewModel(
    private val json: Json,
    private val gameApi: GameApi,
    private val iwiPreferencesDataSource: IwiPreferencesDataSource,
    private val externalFilesDir: File?,
    private val externalCacheDir: File?,
    private val ioDispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Stays null until the first step; each install, download or launch step replaces it with a
     * status title and sometimes a retry click.
     */
    private val _buttonState = MutableStateFlow<ButtonState?>(null)
    val buttonState: StateFlow<ButtonState?> = _buttonState
    private val _infoState = MutableStateFlow<GameInfo>(GameInfo.Empty)
    val infoState: StateFlow<GameInfo> = _infoState
    private val _launchState = MutableStateFlow<LaunchState?>(null)
    val launchState: StateFlow<LaunchState?> = _launchState
    /**
     * Set only by onUriReceived. Several methods dereference it with !!, so they rely on
     * checkAndLaunch having rejected a null or empty value first.
     */
    var gamePackage: String? = null
        private set
    private var deviceId: String = getDeviceId(defaultDevice())
    private var isInstant: Boolean = false
    /**
     * When null or empty, gameDirectory uses the package name. After an install or update it holds
     * that install folder's absolute path.
     */
    private var customGamePath: String? = null

    /**
     * Carries the url, expected size and any stored download task for the package, so whoever
     * collects it can start or resume the download.
     */
    private val _readyState = MutableStateFlow<DownloadUpdate?>(null)
    val readyState: StateFlow<DownloadUpdate?> = _readyState

    /**
     * Has no replay or buffer, so an id emitted while nothing is collecting is dropped.
     */
    private val _downloadIdFlow = MutableSharedFlow<Long>()
    val downloadIdFlow: SharedFlow<Long> = _downloadIdFlow.asSharedFlow()

    private var observeJob: Job? = null

    fun getDownloadDir(): String = "iwawainstant/.download"

    /**
     * Only the failure paths change the button again. On success the button keeps showing
     * "downloading" while readyState hands the work on.
     */
    private fun downloadGame() {
        _buttonState.value = ButtonState(StatusStrings.downloading)
        viewModelScope.launch {
            try {
                val response =
                    gameApi.fetchGame(gamePackage!!, deviceId, GlobalObject.getVersion())
                _infoState.value = GameInfo.Loaded(
                    icon = response.iconUrl,
                    banner = response.bannerUrl,
                    name = response.title,
                    version = response.version.toString()
                )
                val downloadUrl = response.downloadUrl
                if (downloadUrl.isNullOrEmpty())
                    _buttonState.value = ButtonState(
                        title = StatusStrings.downloadFailed,
                        onClickListener = { checkAndLaunch() }
                    )
                else {
                    val downloadId = iwiPreferencesDataSource.load(response.packageName)
                    _readyState.value = DownloadUpdate(
                        gameId = response.packageName,
                        url = downloadUrl,
                        totalBytes = response.size,
                        download = downloadId
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _buttonState.value = ButtonState(
                    title = StatusStrings.downloadFailed,
                    onClickListener = { checkAndLaunch() }
                )
            }
        }
    }

    /**
     * Example: customGamePath ".../iwawainstant/.games/foo/v2" gives the relative name "foo/v2",
     * which resolves back under the games folder. A path outside that folder gives a name starting
     * with "..", which packageFile rejects with an exception.
     */
    private fun gameDirectory(): File {
        return if (customGamePath.isNullOrEmpty()) {
            File(externalFilesDir, "iwawainstant/.games/${gamePackage}")
        } else {
            // a folder given by the game link is kept inside the games folder
            val games = File(externalFilesDir, "iwawainstant/.games")
            packageFile(games, File(customGamePath!!).toRelativeString(games))
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the check. The name must land strictly
     * inside directory: "" or "." (the root itself) and "../x" both throw
     * IllegalArgumentException. A null directory checks against the working directory.
     */
    private fun packageFile(directory: File?, name: String): File {
        val file = File(directory, name)
        val root = (directory ?: File("")).canonicalFile.toPath()
        val path = file.canonicalFile.toPath()
        require(path != root && path.startsWith(root)) { "Invalid game package: $name" }
        return file
    }

    /**
     * Preinstalled copies pass deleteIpk = false, so their source file is left in place. Pointing
     * customGamePath at the new folder makes gameDirectory() return that same folder.
     */
    private fun installGame(file: File, deleteIpk: Boolean = true) {
        _buttonState.value = ButtonState(StatusStrings.installing)
        viewModelScope.launch {
            try {
                val directory = packageFile(File(externalFilesDir, "iwawainstant/.games"), "${gamePackage}")
                unpackGame(
                    ipkFile = file,
                    gameDirectory = directory,
                    deleteIpk = deleteIpk
                )
                customGamePath = directory.absolutePath
                startGame(gameDirectory())
            } catch (e: Exception) {
                e.printStackTrace()
                _buttonState.value = ButtonState(
                    title = StatusStrings.installFailed,
                    onClickListener = { checkAndLaunch() }
                )
            }
        }
    }

    /**
     * The manifest is parsed on ioDispatcher. The engine version from GlobalObject.getVersion()
     * must lie inside the manifest's versionRange. If it does not, the package is fetched again
     * instead of launched.
     */
    private fun startGame(gameDirectory: File) {
        _buttonState.value = ButtonState(StatusStrings.launching)
        viewModelScope.launch {
            try {
                val manifestFile = File(gameDirectory, "manifest.json")
                withContext(ioDispatcher) {
                    manifestFile.inputStream().use {
                        json.decodeFromStream<GameManifest>(it)
                    }
                }.let {
                    val icon = it.assets.iconPath(gameDirectory.absolutePath, deviceId, json)
                    val banner = it.assets.bannerPath(gameDirectory.absolutePath, "xxhdpi")
                    _infoState.value = GameInfo.Loaded(
                        icon = icon,
                        banner = banner,
                        name = it.title,
                        version = it.versionName
                    )

                    // Both bounds are inclusive. Example: version 5 with range 1..4 calls
                    // downloadGame, and launchState stays unchanged.
                    if (GlobalObject.getVersion() < it.versionRange.min || GlobalObject.getVersion() > it.versionRange.max) {
                        downloadGame()
                        return@let
                    }
                    // The loaded name, icon and banner stay on screen for two seconds before
                    // launchState is set.
                    delay(2000)
                    // Only the first entry's orientation is used. An empty entries list throws and
                    // ends in the installFailed branch below.
                    val orientation = it.assets.entries[0].orientation
                    _launchState.value = LaunchState(
                        id = gamePackage!!,
                        directoryPath = gameDirectory.absolutePath,
                        gameTitle = it.title,
                        patchIndexManifest = it.index,
                        deviceId = deviceId,
                        emulated = isInstant,
                        orientation = orientation,
                        versionName = it.versionName,
                        versionCode = it.versionCode
                    )
                }
            } catch (e: Exception) {
                // no readable manifest, or no entry to start
                e.printStackTrace()
                _buttonState.value = ButtonState(
                    title = StatusStrings.installFailed,
                    onClickListener = { checkAndLaunch() }
                )
            }
        }
    }

    /**
     * The archive is unzipped into a cache folder first, so a failed unzip throws before the
     * existing game folder is touched. Only after that is the old folder deleted and the new one
     * moved into its place.
     */
    private suspend fun unpackGame(ipkFile: File, gameDirectory: File, deleteIpk: Boolean = true) {
        withContext(ioDispatcher) {
            ipkFile.inputStream().use {
                // The package name goes through packageFile, so it cannot resolve outside the
                // cache directory. Any leftover folder from an earlier run is cleared first.
                val ipkDirectory = packageFile(externalCacheDir, gamePackage!!)
                if (ipkDirectory.exists())
                    ipkDirectory.deleteRecursively()
                ZipUtils.unzip(it, ipkDirectory)

                if (gameDirectory.exists())
                    gameDirectory.deleteRecursively()
                if (gameDirectory.parentFile?.exists() == false)
                    gameDirectory.parentFile?.mkdirs()
                ipkDirectory.renameTo(gameDirectory)

                if (deleteIpk)
                    ipkFile.delete()
            }
        }
    }

    /**
     * Unlike installGame, a failure here falls back to starting the installed game. Because the
     * ipk is deleted only after a successful unzip, a failed update stays in the updates folder
     * and is tried again on the next checkAndLaunch.
     */
    private fun updateGame(file: File) {
        _buttonState.value = ButtonState(StatusStrings.installing)
        viewModelScope.launch {
            try {
                val directory = packageFile(File(externalFilesDir, "iwawainstant/.games"), "${gamePackage}")
                unpackGame(
                    ipkFile = file,
                    gameDirectory = directory
                )
                customGamePath = directory.absolutePath
                startGame(gameDirectory())
            } catch (e: Exception) {
                e.printStackTrace()
                startGame(gameDirectory())
            }
        }
    }

    /**
     * StateFlow skips a value equal to the current one. Resetting to null lets a later, identical
     * LaunchState be emitted again.
     */
    fun clearLaunchState() {
        _launchState.value = null
    }

    /**
     * The runCatching check validates the package name and any custom folder before any file is
     * looked at. After that, the first source found wins: pending update, installed folder,
     * external-storage ipk, system ipk, downloaded ipk, then a server download.
     */
    fun checkAndLaunch() {
        if (externalFilesDir != null && !gamePackage.isNullOrEmpty() &&
            runCatching { packageFile(File(externalFilesDir, "iwawainstant/.games"), gamePackage!!); gameDirectory() }.isSuccess
        ) {
            /*check update*/
            File(externalFilesDir, "iwawainstant/.updates/$gamePackage.ipk").run {
                if (exists()) {
                    updateGame(this)
                    return
                }
            }
            gameDirectory().run {
                if (exists()) {
                    startGame(this)
                    return
                }
            }

            // This copy and the system copy below are installed with deleteIpk = false, so the
            // source ipk is kept.
            File(
                Environment.getExternalStorageDirectory(),
                "res_senca/iwawakids/instant/app/$gamePackage.ipk"
            ).run {
                if (exists()) {
                    installGame(this, false)
                    return
                }
            }

            File(
                "/system/res_senca/iwawakids/instant/app/$gamePackage.ipk"
            ).run {
                if (exists()) {
                    installGame(this, false)
                    return
                }
            }

            File(externalFilesDir, "iwawainstant/.download/$gamePackage.ipk").run {
                if (exists()) {
                    installGame(this)
                    return
                }
            }

            downloadGame()
        } else {
            _buttonState.value = ButtonState(
                title = StatusStrings.invalidGame,
                onClickListener = { checkAndLaunch() }
            )
        }
    }

    /**
     * A null uri leaves every earlier value unchanged. A uri without a device id falls back to the
     * default device's id.
     */
    fun onUriReceived(uri: Uri?) {
        uri?.run {
            gamePackage = UriParser.packageName(this)
            deviceId = UriParser.deviceId(this) ?: getDeviceId(defaultDevice())
            isInstant = UriParser.isInstant(this)
            orientation = UriParser.orientation(this)
            customGamePath = UriParser.path(this)
        }
    }

    /**
     * Stays Landscape until a uri supplies another orientation.
     */
    var orientation: ScreenOrientation = ScreenOrientation.Landscape
        private set

    /**
     * Runs in viewModelScope, so the caller returns before the stored task is removed. The task is
     * dropped if the ViewModel is cleared first.
     */
    fun removeGameDownloadTask(packageName: String) {
        viewModelScope.launch {
            iwiPreferencesDataSource.remove(packageName)
        }
    }

    fun saveGameDownloadTask(packageName: String, task: DownloadProto.Download) {
        viewModelScope.launch {
            iwiPreferencesDataSource.save(packageName, task)
        }
    }

    /**
     * Cancelling first keeps only one polling loop alive. The id is emitted two seconds after the
     * call and every two seconds after that, until onDownloadStatus cancels the loop on success or
     * failure.
     */
    fun startObserveDownloadStatus(downloadId: Long) {
        observeJob?.cancel()
        observeJob = viewModelScope.launch {
            delay(2000)
            while (true) {
                _downloadIdFlow.emit(downloadId)
                delay(2000)
            }
        }
    }

    /**
     * Statuses other than successful or failed, such as pending, running or paused, change
     * nothing, and polling continues.
     */
    fun onDownloadStatus(downloadStatus: DownloadStatus) {
        println("downloadStatus: $downloadStatus")
        when (downloadStatus.status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                /*Install*/
                observeJob?.cancel()
                try {
                    // With a null localUri nothing happens: polling has already stopped and the
                    // button keeps its last title.
                    downloadStatus.localUri?.let {
                        val downloadFile = Uri.parse(it).toFile()
                        // Example: ".../foo.ipk.download" becomes ".../foo.ipk"; a name without
                        // that suffix stays the same.
                        val ipkFile = File(downloadFile.absolutePath.removeSuffix(".download"))
                        downloadFile.renameTo(ipkFile)
                        installGame(ipkFile)
                        // The stored download task for the package is removed once installing
                        // starts, so a later readyState carries no task for it.
                        removeGameDownloadTask(gamePackage!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    _buttonState.value = ButtonState(
                        title = StatusStrings.downloadFailed,
                        onClickListener = { checkAndLaunch() }
                    )
                }
            }
            // Polling stops here too. The ".download" file is left where it is, and checkAndLaunch
            // looks only for the ".ipk" name.
            DownloadManager.STATUS_FAILED -> {
                observeJob?.cancel()
                _buttonState.value = ButtonState(
                    title = StatusStrings.downloadFailed,
                    onClickListener = { checkAndLaunch() }
                )
            }
        }
    }

    companion object
}
