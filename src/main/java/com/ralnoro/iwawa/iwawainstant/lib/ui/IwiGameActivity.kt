/*
 * Hosts a game on top of the engine's activity. Launch extras are copied into companion fields
 * that other code in the process reads, such as the binder service. The game's manifest.json is
 * read off the main thread, and joystick games get a full-screen virtual joystick overlay whose
 * layout depends on the screen's aspect ratio. Lifecycle callbacks are forwarded to the shared
 * ability manager, and onDestroy clears the companion state and cancels the activity's coroutines.
 */
package com.ralnoro.iwawa.iwawainstant.lib.ui

import android.app.DownloadManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.annotation.Keep
import c8.UpdateService
import com.cocos.game.AppActivity
import com.cocos.lib.GlobalObject
import com.ralnoro.iwawa.iwawainstant.lib.iwiability.IwiAbilityManager
import dagger.hilt.android.EntryPointAccessors
import g8.DisplayUtils
import i8.ControlType
import i8.GameManifest
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import y7.JoystickLayouts
import z7.JoystickHandler
import z7.VirtualJoystickView

/**
 * Base activity that runs an iwawa game.
 */
@Keep
open class IwiGameActivity : AppActivity() {

    private lateinit var downloadManager: DownloadManager

    private lateinit var virtualJoystickView: VirtualJoystickView
    private lateinit var joystickHandler: JoystickHandler

    /**
     * SupervisorJob keeps a failure in one launched task from cancelling the other; Main.immediate
     * starts each task on the main thread without an extra dispatch when already there.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Id of a DownloadManager download held by this activity; -1 means none, and onDestroy removes
     * it only when it is 0 or more.
     */
    private var updateIpksDownloadId = -1L

    private suspend fun checkAndDownloadUpdateIpks() {
        val updateService = EntryPointAccessors.fromApplication(application, UpdateService::class.java)
        val repository = updateService.updateRepository()
        updateService.downloader()
        try {
            // Asks for an update matching the game package, the default locale's language and the
            // engine version; any exception is caught below and only printed, so a failed check
            // never ends the activity.
            val update = repository.fetchUpdate(
                gamePackageName, DisplayUtils.languageOf(Locale.getDefault()), GlobalObject
                    .getVersion()
            )
            if (update.versionCode() > gameVersionCode && update.notes()?.isNotEmpty() == true) {
                // A newer package is available; nothing is done with it here.
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The !! makes a missing root, package or version-name extra throw, so every launch intent
     * must carry them; the no-ads flag defaults to false and the version code to 0.
     */
    private fun parseExtras() {
        isNoAds = intent.getBooleanExtra(EXTRA_IS_NO_ADS, false)
        gameRoot = intent.getStringExtra(EXTRA_GAME_ROOT)!!
        gamePackageName = intent.getStringExtra(EXTRA_GAME_PACKAGE_NAME)!!
        gameVersionName = intent.getStringExtra(EXTRA_GAME_VERSION_NAME)!!
        gameVersionCode = intent.getIntExtra(EXTRA_GAME_VERSION_CODE, 0)
    }

    private fun removeJoystickListeners() {
        // The view exists only after setupJoystick has run, which happens only for joystick
        // manifests, so otherwise this returns quietly.
        if (!this::virtualJoystickView.isInitialized) return
        virtualJoystickView.setOnKeyListener(null)
        virtualJoystickView.setOnTouchListener(null)
        virtualJoystickView.setOnGenericMotionListener(null)
    }

    /**
     * Both view and handler must exist; the handler then receives key, touch and generic-motion
     * events, and requestFocus lets key events reach the view.
     */
    private fun setJoystickListeners() {
        if (!this::virtualJoystickView.isInitialized ||
            !this::joystickHandler.isInitialized) return
        virtualJoystickView.setOnKeyListener(joystickHandler)
        virtualJoystickView.setOnTouchListener(joystickHandler)
        virtualJoystickView.setOnGenericMotionListener(joystickHandler)
        virtualJoystickView.requestFocus()
    }

    // Picks the joystick layout by the screen's aspect ratio (long side over short side).
    private fun portraitLayout(ratio: Double): Int =
        when {
            // Ratios below 1.55 are matched first, the rest from the top down; e.g. 2400/1080 ≈
            // 2.222 gives PORTRAIT_3, 1920/1080 ≈ 1.778 gives PORTRAIT_5, and 1.6 falls through to
            // PORTRAIT_8.
            ratio < 1.4166500568389893 -> JoystickLayouts.PORTRAIT_1
            ratio < 1.5499999523162842 -> JoystickLayouts.PORTRAIT_2
            ratio > 2.1944499015808105 -> JoystickLayouts.PORTRAIT_3
            ratio > 1.972249984741211 -> JoystickLayouts.PORTRAIT_4
            ratio > 1.7422499656677246 -> JoystickLayouts.PORTRAIT_5
            ratio > 1.6866999864578247 -> JoystickLayouts.PORTRAIT_6
            ratio > 1.6333500146865845 -> JoystickLayouts.PORTRAIT_7
            else -> JoystickLayouts.PORTRAIT_8
        }

    /**
     * Same thresholds and order as portraitLayout, mapped to landscape ids; e.g. 2400/1080 ≈ 2.222
     * gives LANDSCAPE_3.
     */
    private fun landscapeLayout(ratio: Double): Int =
        when {
            ratio < 1.4166500568389893 -> JoystickLayouts.LANDSCAPE_1
            ratio < 1.5499999523162842 -> JoystickLayouts.LANDSCAPE_2
            ratio > 2.1944499015808105 -> JoystickLayouts.LANDSCAPE_3
            ratio > 1.972249984741211 -> JoystickLayouts.LANDSCAPE_4
            ratio > 1.7422499656677246 -> JoystickLayouts.LANDSCAPE_5
            ratio > 1.6866999864578247 -> JoystickLayouts.LANDSCAPE_6
            ratio > 1.6333500146865845 -> JoystickLayouts.LANDSCAPE_7
            else -> JoystickLayouts.LANDSCAPE_8
        }

    private fun setupJoystick() {
        joystickHandler = JoystickHandler(this)
        // When the configuration reports no orientation, the display bounds decide: narrower than
        // tall counts as portrait, anything else, a square included, as landscape.
        val orientation = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_UNDEFINED
        ) {
            val displayBounds = DisplayUtils.getDisplayBounds(windowManager)
            if (displayBounds.x < displayBounds.y) ORIENTATION_PORTRAIT
            else ORIENTATION_LANDSCAPE
        } else resources.configuration.orientation

        val layoutId = if (orientation == ORIENTATION_PORTRAIT) {
            val displaySize = DisplayUtils.getDisplaySize(windowManager)
            // The ratio is long side over short side for the chosen orientation; a zero divisor
            // becomes 1 so the ratio stays finite.
            displaySize.x = if (displaySize.x == 0) 1 else displaySize.x
            portraitLayout((displaySize.y.toFloat() / displaySize.x).toDouble())
        } else {
            val displaySize = DisplayUtils.getDisplaySize(windowManager)
            displaySize.y = if (displaySize.y == 0) 1 else displaySize.y
            landscapeLayout((displaySize.x.toFloat() / displaySize.y).toDouble())
        }
        joystickHandler.setLayout(layoutId)

        virtualJoystickView = VirtualJoystickView(this).apply {
            setJoystickHandler(joystickHandler)
        }
        joystickHandler.attachTo(virtualJoystickView)
        virtualJoystickView.layoutParams = ViewGroup.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
        )
        // The overlay fills the whole content frame; the !! throws if no such FrameLayout is
        // found.
        findViewById<FrameLayout>(contentViewId)!!.addView(virtualJoystickView)

        setJoystickListeners()
    }

    override fun initView() {
        super.initView()
        coroutineScope.launch {
            try {
                // The file is read on the IO dispatcher, then control returns to the main thread,
                // where setupJoystick touches views.
                manifest = withContext(Dispatchers.IO) {
                    FileInputStream(File("$gameRoot/manifest.json")).use { stream ->
                        Json.decodeFromStream<GameManifest>(stream)
                    }
                }

                if (manifest?.controlType == ControlType.Joystick) {
                    setupJoystick()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the companion fields hold this launch's values before the
        // base activity's setup starts.
        parseExtras()
        super.onCreate(savedInstanceState)
        // activate comes before start; onDestroy undoes them in reverse with onDestroy and then
        // deactivate.
        IwiAbilityManager.instance.run {
            activate(this@IwiGameActivity, Json)
            start()
        }
        downloadManager =
            applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        coroutineScope.launch {
            checkAndDownloadUpdateIpks()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        IwiAbilityManager.instance.run {
            onDestroy()
            deactivate()
        }

        // Clearing gamePackageName makes IwiGameService's binder report null for the package.
        isNoAds = false
        gameRoot = ""
        gamePackageName = ""
        manifest = null

        if (updateIpksDownloadId >= 0) {
            downloadManager.remove(updateIpksDownloadId)
            updateIpksDownloadId = -1
        }

        // Cancels any manifest read or update check still pending.
        coroutineScope.cancel()
    }

    override fun onPause() {
        super.onPause()
        IwiAbilityManager.instance.onPause()
    }

    override fun onResume() {
        super.onResume()
        IwiAbilityManager.instance.onResume()
    }

    override fun onStart() {
        super.onStart()
        IwiAbilityManager.instance.onStart()
    }

    override fun onStop() {
        super.onStop()
        IwiAbilityManager.instance.onStop()
    }

    /**
     * Only this class writes these fields, but any code in the process can read them; they hold
     * the latest launch's values until an activity is destroyed.
     */
    companion object {
        const val EXTRA_IS_NO_ADS = "iwi.intent.extra.IS_NO_ADS"
        const val EXTRA_GAME_ROOT = "iwi.intent.extra.GAME_ROOT"
        const val EXTRA_GAME_PACKAGE_NAME = "iwi.intent.extra.GAME_PACKAGE_NAME"
        const val EXTRA_GAME_VERSION_NAME = "iwi.intent.extra.GAME_VERSION_NAME"
        const val EXTRA_GAME_VERSION_CODE = "iwi.intent.extra.GAME_VERSION_CODE"

        var isNoAds = false
            private set
        var gamePackageName = ""
            private set
        /**
         * Static getter, kept from shrinking, that exposes gameRoot to Java-side callers.
         */
        @get:JvmStatic
        @get:Keep
        val runningGameRoot
            get() = gameRoot
        var gameRoot = ""
            private set
        var gameVersionName = ""
            private set
        var gameVersionCode = 0
            private set

        var manifest: GameManifest? = null
            private set
    }
}
