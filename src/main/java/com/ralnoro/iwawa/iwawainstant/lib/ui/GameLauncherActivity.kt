/*
 * Launches a game, after loading it first when needed. The activity hands its intent URI to the
 * view model and closes if no game package results. It locks its own orientation and draws the
 * view-model flows into the screen while it is started. A non-null launch state binds
 * IwiGameService, and that connection picks which game activity to start. Download updates go
 * through enqueueDownload, which keeps, removes or creates a DownloadManager download and feeds
 * its status back. isBound is shared by the bind call, the connection callback and unbindGame, so
 * the service is unbound at most once per binding.
 */
package com.ralnoro.iwawa.iwawainstant.lib.ui

import databinding.ActivityGameLauncherBinding
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import androidx.activity.viewModels
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import proto.DownloadProto
import coil.load
import com.ralnoro.iwawa.iwawainstant.lib.service.IwiGameService
import download.DownloadStatus
import download.DownloadStatusQuery
import game.ScreenOrientation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import y7.IwiGameInterface
import core.R

internal class GameLauncherActivity : BaseActivity() {
    private val viewModel: GameLauncherViewModel by viewModels()
    private lateinit var binding: ActivityGameLauncherBinding
    private lateinit var downloadManager: DownloadManager
    /**
     * Set from the bindService result and again on connect. Only unbindGame clears it.
     */
    private var isBound = false

    companion object
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            isBound = true
            // With no pending launch state nothing starts here, and the binding stays until
            // onDestroy.
            val params = viewModel.launchState.value ?: return
            lifecycleScope.launch {
                val info = IwiGameInterface.Stub.asInterface(service)
                // Clearing the state means a collector restarted by repeatOnLifecycle sees null
                // and does not bind a second time.
                viewModel.clearLaunchState()
                if (info != null) {
                    val pid = info.pid
                    val runningPackage = info.packageName
                    // The binder is needed only for pid and packageName, so it is released as soon
                    // as both are read.
                    unbindGame()
                    // The game process still hosts another game: stop it before starting this one.
                    if (runningPackage != null && runningPackage != params.id) {
                        Process.killProcess(pid)
                        delay(60)
                    }
                }
                // Also reached when the binder gives no interface or the same package is already
                // running. startGameActivity does nothing once the activity is finishing.
                startGameActivity(params)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The binding stays registered until unbindService, so isBound stays set.
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGameLauncherBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel.onUriReceived(intent.data)
        // Returning here skips setting downloadManager and all collectors. onDestroy stays
        // harmless because isBound is still false.
        if (viewModel.gamePackage.isNullOrEmpty()) {
            finish()
            return
        }
        downloadManager =
            applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Every value other than Portrait, Sensor included, locks this screen to sensor landscape.
        // Only startGameActivity treats Sensor separately.
        requestedOrientation = if (viewModel.orientation == ScreenOrientation.Portrait) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        binding.backButton.setOnClickListener { finish() }
        lifecycleScope.launch {
            // All five collectors are cancelled when the activity stops and started again when it
            // returns to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    // A null message hides the view. Otherwise the view takes the message's title
                    // and click handler.
                    viewModel.buttonState.collectLatest { message ->
                        if (message == null) {
                            binding.message.isVisible = false
                        } else {
                            binding.message.setText(message.title)
                            binding.message.setOnClickListener(message.onClickListener)
                            binding.message.isVisible = true
                        }
                    }
                }
                launch {
                    viewModel.infoState.collectLatest {
                        when (it) {
                            GameInfo.Empty -> {
                                binding.title.text = ""
                                binding.icon.setImageResource(R.drawable.placeholder)
                                binding.version.isGone = true
                            }
                            is GameInfo.Loaded -> {
                                binding.title.text = it.name
                                binding.version.text = it.version
                                binding.version.isVisible = true
                                // A null or empty icon sets the placeholder directly and skips
                                // Coil.
                                if (it.icon.isNullOrEmpty()) {
                                    binding.icon.setImageResource(R.drawable.placeholder)
                                } else {
                                    binding.icon.load(it.icon) {
                                        placeholder(R.drawable.placeholder)
                                    }
                                }
                            }
                        }
                    }
                }
                launch {
                    // Each non-null launch state leads to one bind. If bindService returns false,
                    // the activity closes instead of waiting.
                    viewModel.launchState.collectLatest { params ->
                        if (params != null) {
                            // A binding made is released in onDestroy, even before it connects.
                            isBound = bindService(
                                Intent(this@GameLauncherActivity, IwiGameService::class.java),
                                serviceConnection,
                                Context.BIND_AUTO_CREATE
                            )
                            if (!isBound) finish()
                        }
                    }
                }
                launch {
                    viewModel.readyState.collectLatest { update ->
                        update?.let(::enqueueDownload)
                    }
                }
                launch {
                    // collect, not collectLatest, so every emitted id is queried once. If the
                    // query finds no record, nothing is reported.
                    viewModel.downloadIdFlow.collect { id ->
                        if (id != null) {
                            val record = DownloadStatusQuery.query(downloadManager, id)
                            if (record != null) {
                                viewModel.onDownloadStatus(record)
                            }
                        }
                    }
                }
            }
        }
        // Runs before the activity reaches STARTED. The collectors above pick up whatever it sets
        // once they begin.
        viewModel.checkAndLaunch()
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindGame()
    }

    /**
     * A saved download is followed only when it is complete and has not failed. Otherwise it is
     * dropped and a new one is queued. For example, a saved progress of 500 against totalBytes
     * 1000 removes the old download and its saved task, then enqueues afresh. A saved progress of
     * 1000 whose DownloadManager record is still pending or successful is observed again, and the
     * function returns.
     */
    private fun enqueueDownload(update: DownloadUpdate) {
        update.download?.apply {
            if (progress < update.totalBytes) {
                downloadManager.remove(id)
            } else {
                // Keep following an earlier download unless it failed.
                DownloadStatusQuery.query(downloadManager, id)?.let { record ->
                    if (record.status != DownloadManager.STATUS_FAILED) {
                        viewModel.startObserveDownloadStatus(id)
                        return
                    }
                }
                // Reached when the record is missing or failed.
                downloadManager.remove(id)
            }
            // The old task is deleted before the new one is saved, so only the current id stays
            // stored for the game.
            viewModel.removeGameDownloadTask(update.gameId)
        }
        try {
            // An exception from building or enqueueing the request shows the download as failed,
            // with its retry. No state is saved and nothing is tracked.
            val request = DownloadManager.Request(Uri.parse(update.url))
                .setDestinationInExternalFilesDir(
                    this, null, "${viewModel.getDownloadDir()}/${update.gameId}.ipk.download"
                )
            val id = downloadManager.enqueue(request)
            // Storing the id with the total lets a later call compare saved progress against
            // totalBytes and find this download again.
            viewModel.saveGameDownloadTask(
                update.gameId,
                DownloadProto.Download.newBuilder()
                    .setId(id)
                    .setTotal(update.totalBytes)
                    .build()
            )
            viewModel.startObserveDownloadStatus(id)
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel.onDownloadStatus(DownloadStatus(DownloadManager.STATUS_FAILED, 0, null, null, null))
        }
    }

    private fun startGameActivity(params: LaunchState) {
        if (!isFinishing) {
            // Sensor picks IwiGameActivity and Portrait picks the portrait variant. Every other
            // value, null included, picks the landscape one.
            val intent = when (params.orientation) {
                ScreenOrientation.Sensor -> Intent(this, IwiGameActivity::class.java)
                ScreenOrientation.Portrait -> Intent(this, IwiGamePortraitActivity::class.java)
                else -> Intent(this, IwiGameLandscapeActivity::class.java)
            }.apply {
                // Assigning replaces any flags already on the intent. The game then starts in a
                // new task rather than on top of this launcher.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("iwi.intent.extra.IS_NO_ADS", params.isNoAds)
                putExtra("iwi.intent.extra.GAME_ROOT", params.directoryPath)
                putExtra("iwi.intent.extra.GAME_PACKAGE_NAME", params.id)
                putExtra("iwi.intent.extra.GAME_VERSION_NAME", params.versionName)
                putExtra("iwi.intent.extra.GAME_VERSION_CODE", params.versionCode)
            }
            startActivity(intent)
            // Closing the launcher keeps it out of the back stack behind the game.
            finish()
        }
    }

    private fun unbindGame() {
        // unbindService on a connection that is no longer registered throws. The guard lets both
        // the connect callback and onDestroy call this safely.
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
    }
}
